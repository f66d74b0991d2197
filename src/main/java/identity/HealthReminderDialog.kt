/*
 * Shows a reminder panel that cannot be cancelled. Its texts come from the arguments or, where
 * those are empty, from a per-style default table. newInstance writes the bundle that
 * readArguments later reads and sets the callback directly on the fragment.
 */
package identity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import listener.DialogCallback

/**
 * Health reminder of a given style: 1001 play time used up, 1002 real name under review, 1003 no
 * play time left, 1004 play time left. Empty texts take the style's defaults. The button of 1002
 * calls onCancel, the others onConfirm; then the dialog closes.
 */
internal class HealthReminderDialog : BaseDialog() {
    private var style = 1001
    private var title = ""
    private var description = ""
    private var buttonText = ""
    private var extraText = ""
    /**
     * Held only in memory, not in the arguments, so a dialog recreated by the system has no
     * listener and its button only dismisses it.
     */
    private var listener: DialogCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close it; only the button does.
        isCancelable = false
    }

    override fun readArguments(bundle: Bundle) {
        // A missing style reads 0, which has no defaults and so falls back to the 1001 texts.
        style = bundle.getInt("style")
        title = bundle.getString("title", "")
        description = bundle.getString("description", "")
        buttonText = bundle.getString("button_text", "")
        extraText = bundle.getString("extra_text", "")
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View {
        // For example, style 1005 with empty arguments shows the 1001 title, message and button
        // label.
        val defaults = DEFAULT_TEXTS[style] ?: DEFAULT_TEXTS.getValue(1001)
        return buildPanel(
            inflater.context, title.ifEmpty { defaults[0] }, description.ifEmpty { defaults[1] }, extraText,
            buttonText.ifEmpty { defaults[2] } to {
                // Style 1002 reports cancel and every other style reports confirm; with a null
                // listener the tap only closes the dialog.
                if (style == 1002) listener?.onCancel() else listener?.onConfirm()
                // Allowing state loss lets the tap close the dialog even after the host has saved
                // its state.
                dismissAllowingStateLoss()
            })
    }

    companion object {
        /**
         * Each entry holds the title, message and button label, read by createView at indexes 0, 1
         * and 2.
         */
        private val DEFAULT_TEXTS = mapOf(
            1001 to arrayOf("健康游戏提示", "您今日的游戏时间已用完，请注意休息。", "退出游戏"),
            1002 to arrayOf("实名认证审核中", "您的实名信息正在审核中，审核通过后即可进入游戏。", "我知道了"),
            1003 to arrayOf("健康游戏提示", "当前已没有可用的游戏时间，请注意休息。", "退出游戏"),
            1004 to arrayOf("健康游戏提示", "您今日的游戏时间有限，请合理安排。", "进入游戏")
        )

        fun newInstance(
            style: Int,
            title: String = "",
            description: String = "",
            buttonText: String = "",
            extraText: String = "",
            listener: DialogCallback? = null
        ): HealthReminderDialog {
            val fragment = HealthReminderDialog()
            val bundle = Bundle()
            bundle.putInt("style", style)
            bundle.putString("title", title)
            bundle.putString("description", description)
            bundle.putString("button_text", buttonText)
            bundle.putString("extra_text", extraText)
            fragment.arguments = bundle
            fragment.listener = listener
            return fragment
        }
    }
}
