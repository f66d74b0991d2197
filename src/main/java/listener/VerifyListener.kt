package listener

import model.VerifyResult

/**
 * Outcomes of the real-name dialog: a passed check, or the dialog closed without one.
 */
interface VerifyListener {
    fun onSuccess(result: VerifyResult)

    fun onFallback()
}
