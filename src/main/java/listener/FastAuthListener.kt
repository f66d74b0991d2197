package listener

import model.VerifyResult

/**
 * Outcomes of the authorization dialog.
 */
interface FastAuthListener {
    fun onSuccess(identifyState: VerifyResult)

    fun onRealName(realNameRequired: Boolean)

    fun onSkip()

    fun onUnderReview()
}
