/*
 * Classifies request failures: any IOException counts as a network error, and OAuth exceptions or
 * 401 API or server errors count as auth errors.
 */
package util

import exception.ApiException
import exception.ServerException
import oauth.OAuthException
import java.io.IOException

object ErrorChecks {
    fun isNetworkError(t: Throwable) = t is IOException

    /** The server refused the request's credentials. */
    fun isAuthError(t: Throwable) =
        t is OAuthException || (t is ApiException && t.httpCode == 401) || (t is ServerException && t.httpCode == 401)
}
