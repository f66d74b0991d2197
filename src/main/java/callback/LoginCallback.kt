/*
 * Receives the outcome of a login or authorization request.
 */
package callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface LoginCallback<in T> {
    fun onSuccess(result: T)

    fun onFailure(exception: TapTapException)

    fun onCancel() {}
}
