package signature

import android.content.Context
import android.content.pm.PackageManager
import java.security.MessageDigest

object SignatureHelper {
    /** Lowercase hex MD5 of the app's first signing certificate, or null when there is none. */
    @Suppress("DEPRECATION")
    fun sign(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            .signatures?.firstOrNull()?.toByteArray()
            ?.let { cert -> MessageDigest.getInstance("MD5").digest(cert).joinToString("") { "%02x".format(it) } }
    } catch (e: Exception) {
        null
    }
}
