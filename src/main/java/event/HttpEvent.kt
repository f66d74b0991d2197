/*
 * Describes HTTP activity for logging; RequestSent holds what was sent.
 */
package event

/** What an HttpClient reports to its interceptor. */
sealed class HttpEvent {
    class RequestSent(
        val url: String,
        val method: String,
        val settings: Map<String, String>,
        val payload: ByteArray,
        val signature: ByteArray,
        val headers: Map<String, String>,
    ) : HttpEvent() {
        /**
         * Lists only header names and the payload size, so header values and body bytes stay out
         * of logs.
         */
        override fun toString() = "RequestSent($method $url, settings=$settings, headers=${headers.keys}, ${payload.size} bytes)"
    }
}
