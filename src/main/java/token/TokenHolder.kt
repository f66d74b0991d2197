package token

import model.UserAntiConfig
import model.VerifyResult
import store.UserStore

/**
 * The anti-addiction token of the session and the user config last fetched with it.
 */
object TokenHolder {
    @Volatile
    private var userAntiConfig: UserAntiConfig? = null

    fun getToken(): VerifyResult? = UserStore.verifyResult()

    fun updateUserAntiConfig(config: UserAntiConfig) {
        userAntiConfig = config
    }

    fun userAntiConfig(): UserAntiConfig? = userAntiConfig
}
