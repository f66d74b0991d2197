package gatekeeper

import kotlinx.serialization.Serializable

/**
 * The gatekeeper answer; with no feature flags both flags read false.
 */
@Serializable
data class GatekeeperConfig(val featureFlags: FeatureFlags? = null)

@Serializable
data class FeatureFlags(val flagA: Boolean? = null, val flagB: Boolean? = null)
