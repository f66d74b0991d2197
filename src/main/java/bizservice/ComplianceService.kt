package bizservice

import bizlog.ComplianceLogger

/**
 * The core service as compliance reporting sees it.
 */
interface ComplianceService {
    fun createLogger(name: String, version: String): ComplianceLogger?
}
