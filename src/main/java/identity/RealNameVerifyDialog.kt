/*
 * Shows a real-name verification dialog that lets the user enter a name and an ID and submits them
 * for checking. readArguments must set hasAuthRecord before initView runs, because initView uses
 * it to choose the authed or unauthed texts from the cached config. Clicks then move through three
 * states. First the detail view, whose text may be shortened. Next, a tap on it opens the input
 * panel. Confirm submits the input, and a "waiting" reply switches to a mode where confirm only
 * closes the dialog. The submission callback reports the outcome to the listener or shows a toast.
 */
package identity

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.exception.TapTapException
import log.Logger
import compliance.ComplianceSettingsCache
import callback.LoginCallback
import compliance.identity.IdentityVerifyApi
import listener.VerifyListener
import compliance.model.IdentityInfo
import model.VerifyResult
import util.ViewUtils
import compliance.widget.ComplianceUIHelper
import ui.system.runOnMain

@SuppressLint("ValidFragment")
internal class RealNameVerifyDialog : BaseDialog(), View.OnClickListener {

    private var tvTitle: TextView? = null
    private var ivClose: ImageView? = null
    private var tvDetail: TextView? = null
    private var etName: EditText? = null
    private var etID: EditText? = null
    private var tvConfirm: TextView? = null
    private var tvWaitingTip: TextView? = null
    private var llInput: LinearLayout? = null
    private var tvTip: TextView? = null
    /**
     * Set only by newInstance and not stored in the bundle. When it is null, the fallback and
     * success callbacks are skipped.
     */
    private var listener: VerifyListener? = null
    private var userIdentifier: String? = null
    /**
     * When true, the authed texts are used, the detail text is never shortened, and tapping it
     * does not open the input panel.
     */
    private var hasAuthRecord = false
    /**
     * Set true by a "waiting" reply. While it is true, confirm dismisses the dialog without
     * calling the listener.
     */
    private var isWaitingResult = false
    /**
     * Written by checkInputValid and read by submitInputInfo. A new valid input overwrites it.
     */
    private val identityInfo = IdentityInfo()

    override fun getLayoutId(): Int {
        return com.taptap.sdk.compilance.R.layout.b
    }

    override fun readArguments(bundle: Bundle) {
        userIdentifier = bundle.getString("user_identifier")
        hasAuthRecord = bundle.getBoolean("key_has_auth_record")
    }

    override fun initView(contentView: View?) {
        // With no content view, every view field stays null. The later safe calls then do nothing,
        // so clicks have no effect.
        if (contentView == null) {
            return
        }
        tvTitle = contentView.findViewById(com.taptap.sdk.compilance.R.id.n)
        ivClose = contentView.findViewById(com.taptap.sdk.compilance.R.id.d)
        tvDetail = contentView.findViewById(com.taptap.sdk.compilance.R.id.l)
        etName = contentView.findViewById(com.taptap.sdk.compilance.R.id.b)
        etID = contentView.findViewById(com.taptap.sdk.compilance.R.id.a)
        tvConfirm = contentView.findViewById(com.taptap.sdk.compilance.R.id.j)
        tvWaitingTip = contentView.findViewById(com.taptap.sdk.compilance.R.id.p)
        llInput = contentView.findViewById(com.taptap.sdk.compilance.R.id.f)
        tvTip = contentView.findViewById(com.taptap.sdk.compilance.R.id.h)
        tvTip?.movementMethod = ScrollingMovementMethod.getInstance()

        val realNameConfig = ComplianceSettingsCache.getCachedRealNameConfig()
        val status = if (hasAuthRecord) realNameConfig?.status?.authed else realNameConfig?.status?.unauthed
        // When no config is cached, the views keep the text from the layout.
        status?.let { data ->
            tvTitle?.text = data.title
            tvDetail?.text = Html.fromHtml(data.htmlContent)
            tvTip?.text = Html.fromHtml(data.htmlContent)
            tvConfirm?.text = data.content
        }
        // Shorten the detail text to three lines and append a highlighted "详细内容" marker
        runOnMain {
            // This work is posted because lineCount is 0 until the text view has a layout. If it
            // runs before layout, no shortening happens.
            if (!hasAuthRecord) {
                if (tvDetail?.lineCount ?: 0 > 3) {
                    // Example: if the third line ends at index 120, targetPosition is 115 and the
                    // first 112 characters are kept, followed by "... " and the marker.
                    val lastCharIndex = tvDetail?.layout?.getLineEnd(2) ?: 0
                    val targetPosition = lastCharIndex - 5
                    val text = tvDetail?.text.toString().substring(0, targetPosition - 3)
                    val showTips = "$text... 详细内容"
                    val showInfo = SpannableString(showTips)
                    // The span starts at the space before the marker. If the kept text already
                    // contains that sequence, the first occurrence is used.
                    val startIndex = showTips.indexOf(" 详细内容")
                    val endIndex = startIndex + " 详细内容".length
                    showInfo.setSpan(ForegroundColorSpan(Color.parseColor("#00D9C5")), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    showInfo.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    tvDetail?.text = showInfo
                }
            }
        }
        ViewUtils.show(ivClose)
        ivClose?.setOnClickListener(this)
        // Tapping the detail opens the input panel, as long as there is no auth record.
        tvDetail?.setOnClickListener(this)
        tvConfirm?.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // While the input panel is open, any click only closes it. Closing the dialog or
        // submitting takes a second click.
        if (hideInputIfVisible()) {
            return
        }
        when (view) {
            ivClose -> {
                // The listener is told about the fallback before the dialog is removed.
                listener?.onFallback()
                dismissAllowingStateLoss()
            }

            tvDetail -> {
                if (!hasAuthRecord) {
                    ViewUtils.show(llInput)
                }
                return
            }

            tvConfirm -> {
                // In waiting mode, confirm skips validation and submission entirely.
                if (isWaitingResult) {
                    dismissAllowingStateLoss()
                    return
                }
                if (checkInputValid()) {
                    submitInputInfo()
                }
            }
        }
    }

    private fun checkInputValid(): Boolean {
        val name = etName?.editableText?.toString()
        // Only null or empty counts as missing, so a name of only spaces passes.
        if (name.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.context, "姓名不能为空")
            return false
        }
        val id = etID?.editableText?.toString()
        if (id.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.context, "身份信息不能为空")
            return false
        }
        // Both values are stored only after both checks pass, so a failed check leaves the
        // previous values in place.
        identityInfo.name = name
        identityInfo.id = id
        return true
    }

    /**
     * Returns true when it hid the panel, telling onClick that the click has been used up.
     */
    private fun hideInputIfVisible(): Boolean {
        return if (llInput?.visibility == View.VISIBLE) {
            ViewUtils.hide(llInput)
            true
        } else {
            false
        }
    }

    private fun submitInputInfo() {
        val id = identityInfo.id
        val name = identityInfo.name
        if (!id.isNullOrEmpty() && !name.isNullOrEmpty()) {
            // The outcome arrives through the callback. The dialog stays open until a "pass"
            // reply.
            IdentityVerifyApi.requestIdentityVerifyInfoManually(name, id,
                object : LoginCallback<VerifyResult> {
                    override fun onSuccess(result: VerifyResult) {
                        Logger.log("requestIdentityVerifyInfoManually success: result=$result")
                        val status = result.status
                        when {
                            // A pass shows a toast, hands the result to the listener, and then
                            // dismisses the dialog.
                            status == "pass" -> {
                                ComplianceUIHelper.showToast(TapTapKit.context, "提交成功")
                                listener?.onSuccess(result)
                                this@RealNameVerifyDialog.dismissAllowingStateLoss()
                            }

                            status == "waiting" -> {
                                // After this, the next confirm click closes the dialog. The input
                                // fields are hidden so the waiting tip replaces them.
                                isWaitingResult = true
                                ViewUtils.show(tvWaitingTip)
                                ViewUtils.hide(tvDetail)
                                ViewUtils.hide(etName)
                                ViewUtils.hide(etID)
                                val waiting = ComplianceSettingsCache.getCachedRealNameConfig()?.status?.waiting
                                // Without a waiting config, the tip is shown with its layout text
                                // and confirm keeps its old label.
                                if (waiting != null) {
                                    tvWaitingTip?.text = Html.fromHtml(waiting.htmlContent)
                                    tvConfirm?.text = waiting.content
                                }
                            }

                            else -> {
                                // Any other status is treated as a rejection. The dialog stays
                                // open with the inputs visible so the user can try again.
                                isWaitingResult = false
                                ComplianceUIHelper.showToast(TapTapKit.context, "认证未通过，请提交真实信息")
                            }
                        }
                    }

                    // A failed request shows the same toast as a rejection and leaves
                    // isWaitingResult and the views as they were.
                    override fun onFailure(e: TapTapException) {
                        Logger.log("requestIdentityVerifyInfoManually failed: cause=${e.message}")
                        ComplianceUIHelper.showToast(TapTapKit.context, "认证未通过，请提交真实信息")
                    }
                })
        }
    }

    companion object {
        /**
         * The identifier and flag travel in the arguments bundle. The listener is set directly on
         * the field, so a dialog recreated from its arguments has none.
         */
        fun newInstance(
            userIdentity: String = "",
            hasAuthRecord: Boolean = false,
            listener: VerifyListener? = null,
        ): RealNameVerifyDialog {
            val fragment = RealNameVerifyDialog()
            val bundle = Bundle()
            bundle.putString("user_identifier", userIdentity)
            bundle.putBoolean("key_has_auth_record", hasAuthRecord)
            fragment.arguments = bundle
            fragment.listener = listener
            return fragment
        }
    }
}
