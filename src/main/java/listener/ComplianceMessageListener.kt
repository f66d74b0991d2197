package listener

/**
 * Receives every anti-addiction outcome code, on the main thread.
 */
fun interface ComplianceMessageListener {
    fun onMessage(code: Int, extras: Map<String, Any?>?)
}
