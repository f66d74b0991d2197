/*
 * Drives the real-name choice. Each button ends in finish, which dismisses the dialog on the main
 * thread and then reports one FastAuthListener outcome. Fast authorization reaches
 * IdentityVerifyApi either after a fresh LoginManager authorization or directly with the stored
 * token, and both paths share the same status mapping and failure outcome.
 */
package identity

import account.AccessToken
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import callback.LoginCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import compliance.identity.IdentityVerifyApi
import compliance.identity.ComplianceProvider
import listener.FastAuthListener
import login.LoginManager
import model.VerifyResult
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import store.OAuthStore
import ui.system.runOnMain

/**
 * Offers fast authorization with the TapTap login or a manual real-name entry. Fast authorization
 * signs in first when needAuthorize is set, else uses the local login token, and exchanges the
 * token for an anti-addiction token: pass -> onSuccess, waiting -> onUnderReview, anything else or
 * a failure -> onRealName(false). With showDirectlyRealName the manual entry opens at once.
 */
internal class TapAuthorizationDialog : BaseDialog(), KoinComponent {
    private var needAuthorize = false
    private var showDirectlyRealName = false
    /**
     * Kept only in memory, so after recreation it is null and finish only dismisses the dialog.
     */
    private var listener: FastAuthListener? = null

    override fun readArguments(bundle: Bundle) {
        needAuthorize = bundle.getBoolean("need_authorize")
        showDirectlyRealName = bundle.getBoolean("show_directly_real_name")
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View = buildPanel(
        inflater.context, "实名认证", "根据国家相关规定，进入游戏前需完成实名认证。", "",
        "TapTap 快速认证" to { fastAuth() },
        "手动输入实名信息" to { finish { it.onRealName(true) } },
        "暂不认证" to { finish { it.onSkip() } }
    )

    override fun onStart() {
        super.onStart()
        // The panel is built but closed at once, reporting onRealName(true) just as the
        // manual-entry button would.
        if (showDirectlyRealName) {
            finish { it.onRealName(true) }
        }
    }

    private fun fastAuth() {
        if (needAuthorize) {
            // The compliance name from Koin becomes the only requested scope; a null name requests
            // none.
            val scopes = listOfNotNull(get<ComplianceProvider>().getComplianceName()).toTypedArray()
            // A cancelled login reaches LoginCallback's empty onCancel, so the dialog stays open
            // for another choice.
            LoginManager.instance.requestAuthorization(activity, scopes, false, object : LoginCallback<AccessToken> {
                override fun onSuccess(result: AccessToken) {
                    exchangeToken(result)
                }

                override fun onFailure(exception: TapTapException) {
                    finish { it.onRealName(false) }
                }
            })
        } else {
            // The stored token is nullable and is passed on as is; a failed exchange reports
            // onRealName(false).
            exchangeToken(OAuthStore.localAccessToken())
        }
    }

    private fun exchangeToken(token: AccessToken?) {
        IdentityVerifyApi.getTokenWithTapToken(token, object : LoginCallback<VerifyResult> {
            override fun onSuccess(result: VerifyResult) {
                finish {
                    // For example, status "waiting" gives onUnderReview, and any value other than
                    // "pass" or "waiting" gives onRealName(false).
                    when (result.status) {
                        "pass" -> it.onSuccess(result)
                        "waiting" -> it.onUnderReview()
                        else -> it.onRealName(false)
                    }
                }
            }

            override fun onFailure(exception: TapTapException) {
                finish { it.onRealName(false) }
            }
        })
    }

    /**
     * runOnMain keeps the dismissal and the listener call on the main thread, whatever thread the
     * network callback used; the dialog closes before the listener runs.
     */
    private fun finish(outcome: (FastAuthListener) -> Unit) = runOnMain {
        dismissAllowingStateLoss()
        listener?.let(outcome)
    }

    companion object {
        /**
         * The flags go into the arguments and survive recreation; the listener does not.
         */
        fun newInstance(needAuthorize: Boolean, showDirectlyRealName: Boolean, listener: FastAuthListener): TapAuthorizationDialog {
            val fragment = TapAuthorizationDialog()
            val bundle = Bundle()
            bundle.putBoolean("need_authorize", needAuthorize)
            bundle.putBoolean("show_directly_real_name", showDirectlyRealName)
            fragment.arguments = bundle
            fragment.listener = listener
            return fragment
        }
    }
}
