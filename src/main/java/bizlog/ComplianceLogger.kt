package bizlog

interface ComplianceLogger {
    fun track(action: String, properties: Map<String, String>)
}
