package compliance.identity

/**
 * Names the compliance scope a login adds, or null for none.
 */
interface ComplianceProvider {
    fun getComplianceName(): String?
}
