package compliance

/**
 * Compliance options of the SDK start-up, set by ComplianceInitializer.
 */
object ComplianceSettings {
    var showSwitchAccount: Boolean = false

    var withUserAgeInfo: Boolean = true

    var clientId: String = ""

    var regionType: Int = 0
}
