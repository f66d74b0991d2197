/*
 * Holds the logged-in account in memory and keeps it in step with stored preferences and the
 * repository token. setCurrentAccount is the single place that updates all three. restoreAccount
 * rebuilds that state at startup from the combined JSON entry, or else from the older token and
 * profile pair. clearAccount deletes every stored key and then passes null through
 * setCurrentAccount.
 */
package login

import account.LoginUser
import core.AccountRepository
import json.JsonProvider
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import log.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import parser.AccountParser
import storage.KeyValueStore

internal object UserSession : KoinComponent {
    private val accountRepository: AccountRepository by inject()
    private var currentAccount: LoginUser? = null

    /**
     * A null account leaves the stored JSON untouched and only clears the in-memory value and the
     * repository token, so clearAccount removes the stored keys itself.
     */
    fun setCurrentAccount(account: LoginUser?) {
        this.currentAccount = account
        var token: String? = null
        if (account is LoginUser) {
            val accountJson = try {
                JsonProvider.json.encodeToString<LoginUser>(account)
            } catch (e: Exception) {
                Logger.error("TapJson", throwable = e)
                null
            }
            KeyValueStore.putString("taptap_account", accountJson, "taptap_sharepreference")
        }
        val repository = this.accountRepository
        if (account is LoginUser) {
            token = account.accessToken.token
        }
        // This runs for null too, so after this call the repository token always matches the
        // current account.
        repository.updateToken(token)
    }

    fun getCurrentAccount(): LoginUser? {
        return this.currentAccount
    }

    fun restoreAccount() {
        val accountJson = KeyValueStore.getString("taptap_account", "taptap_sharepreference")
        if (accountJson == null) {
            // Fall back to the separately stored token and profile
            val tokenData = KeyValueStore.getString("token_data", "taptap_sharepreference")
            val profile = KeyValueStore.getString("profile", "taptap_sharepreference")
            // Both legacy keys must be present. Restoring through setCurrentAccount also writes
            // the combined entry.
            if (tokenData != null && profile != null) {
                val legacyAccount = AccountParser.parse(tokenData, profile)
                if (legacyAccount is LoginUser) {
                    setCurrentAccount(legacyAccount)
                }
            }
        } else {
            var account: LoginUser? = null
            // An empty or undecodable stored string leaves the account null, which clears the
            // token.
            if (accountJson.isNotEmpty()) {
                account = try {
                    JsonProvider.json.decodeFromString<LoginUser>(accountJson)
                } catch (e: Exception) {
                    Logger.error("TapJson", throwable = e)
                    null
                }
            }
            setCurrentAccount(account)
        }
    }

    fun clearAccount() {
        KeyValueStore.remove("taptap_account", "taptap_sharepreference")
        KeyValueStore.remove("token_data", "taptap_sharepreference")
        KeyValueStore.remove("profile", "taptap_sharepreference")
        setCurrentAccount(null)
    }
}
