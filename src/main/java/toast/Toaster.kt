package toast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object Toaster {
    /** Shows a short toast from any thread. */
    fun show(context: Context, text: CharSequence) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, text, Toast.LENGTH_SHORT).show() }
    }
}
