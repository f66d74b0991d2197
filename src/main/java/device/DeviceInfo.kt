package device

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

object DeviceInfo {
    /** A random id made on first use and kept for the life of the installation. */
    @Synchronized
    fun getUuid(): String {
        val prefs = TapTapKit.context.getSharedPreferences("tap_device_info", Context.MODE_PRIVATE)
        return prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("uuid", it).apply()
        }
    }

    class AdvertisingId {
        var id: String? = null
        var isLimitAdTrackingEnabled = false
    }
}
