package store

import model.UserToken
import model.VerifyResult

/**
 * The session's verification result and, once the age check has passed, its user. Held in memory
 * only; the result's token is sent with the requests made before the user is saved.
 */
object UserStore {
    @Volatile
    private var user: UserToken? = null

    @Volatile
    private var result: VerifyResult? = null

    fun currentUser(): UserToken? = user

    fun save(user: UserToken) {
        this.user = user
    }

    fun saveResult(result: VerifyResult) {
        this.result = result
    }

    fun verifyResult(): VerifyResult? = result

    fun clear() {
        user = null
        result = null
    }
}
