package auth

import exception.ResponseMonitor
import okhttp3.HttpUrl.Companion.toHttpUrl
import ui.system.randomAlphanumeric
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signs a request for an OAuth 2.0 MAC token (hmac-sha-1) and gives the Authorization value, or
 * null when the key id or the MAC key is missing. The timestamp follows the server clock.
 */
object RequestSigner {
    fun sign(url: String, method: String, kid: String?, macKey: String?): String? {
        if (kid.isNullOrEmpty() || macKey.isNullOrEmpty()) return null
        return try {
            val httpUrl = url.toHttpUrl()
            val ts = System.currentTimeMillis() / 1000 + ResponseMonitor.serverTimeOffsetSec
            val nonce = randomAlphanumeric(16)
            val pathAndQuery = httpUrl.encodedPath + (httpUrl.encodedQuery?.let { "?$it" } ?: "")
            val normalized = "$ts\n$nonce\n${method.uppercase()}\n$pathAndQuery\n${httpUrl.host}\n${httpUrl.port}\n\n"
            val hmac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(macKey.toByteArray(), "HmacSHA1")) }
            val mac = Base64.getEncoder().encodeToString(hmac.doFinal(normalized.toByteArray()))
            "MAC id=\"$kid\",ts=\"$ts\",nonce=\"$nonce\",mac=\"$mac\""
        } catch (e: Exception) {
            null
        }
    }
}
