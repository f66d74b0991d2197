package config

import compliance.ComplianceSettingsCache
import model.UserAntiConfig
import token.TokenHolder

/**
 * The user's anti-addiction config: the one fetched this session, else the cached one.
 */
object ComplianceConfigProvider {
    fun currentAntiConfig(): UserAntiConfig? =
        TokenHolder.userAntiConfig() ?: ComplianceSettingsCache.loadUserAntiConfig()

    fun specialDates(): List<String> = currentAntiConfig()?.holidays ?: emptyList()
}
