package identity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

/**
 * A spinner shown while the anti-addiction config loads; the user cannot dismiss it.
 */
internal class LoadingDialog : BaseDialog() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
    }

    override fun createView(inflater: LayoutInflater, container: ViewGroup?): View = ProgressBar(inflater.context)
}
