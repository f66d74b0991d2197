package identity

import android.app.DialogFragment
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ui.system.hideDialogDivider
import ui.system.hideNavBar
import util.ViewUtils

/**
 * Base of the anti-addiction dialogs: the arguments are read in onCreate, the content comes from
 * the layout (or createView) and is bound in initView. The window has no title, a transparent
 * background and no navigation bar.
 */
abstract class BaseDialog : DialogFragment() {
    open fun getLayoutId(): Int = 0

    open fun readArguments(bundle: Bundle) {}

    open fun initView(contentView: View?) {}

    open fun createView(inflater: LayoutInflater, container: ViewGroup?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
        arguments?.let { readArguments(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        createView(inflater, container).also { initView(it) }

    override fun onStart() {
        super.onStart()
        val dialog = dialog ?: return
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.hideDialogDivider()
        dialog.window?.hideNavBar()
    }

    /**
     * A white panel with a bold title, the message, an optional small note and one button per
     * entry, for the dialogs that have no layout.
     */
    protected fun buildPanel(context: Context, title: String, message: String, note: String, vararg buttons: Pair<String, () -> Unit>): View {
        val panel = LinearLayout(context)
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(Color.WHITE)
        panel.minimumWidth = ViewUtils.dp(280f)
        val padding = ViewUtils.dp(20f)
        panel.setPadding(padding, padding, padding, padding)
        panel.addView(TextView(context).apply {
            text = title
            textSize = 18f
            setTextColor(Color.BLACK)
            setTypeface(typeface, Typeface.BOLD)
        })
        panel.addView(TextView(context).apply {
            text = message
            textSize = 14f
            setTextColor(Color.DKGRAY)
            setPadding(0, padding / 2, 0, padding / 2)
        })
        if (note.isNotEmpty()) {
            panel.addView(TextView(context).apply {
                text = note
                textSize = 12f
                setTextColor(Color.GRAY)
            })
        }
        for ((label, action) in buttons) {
            panel.addView(Button(context).apply {
                text = label
                setOnClickListener { action() }
            })
        }
        return panel
    }
}
