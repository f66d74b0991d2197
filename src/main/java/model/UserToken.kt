package model

/**
 * The verified user of the current session, kept in memory. Code 110 is an adult, who plays
 * without limits.
 */
class UserToken(val userIdentity: String, val code: Int, accessToken: String) {
    val valid: Boolean
        get() = code == 110
}
