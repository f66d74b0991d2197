/*
 * Turns one OkHttp response into a success value or a failure.
 */
package tap.response

import okhttp3.Response

interface ResponseParser<out T : Any> {
    fun parse(response: Response): Result<T>
}
