/*
 * Decodes the token, then the profile, with the shared lenient Json, and copies the profile fields
 * into a LoginUser. Any failure, such as malformed JSON or a profile without openid, is logged
 * under TapJson and yields null.
 */
package parser

import account.AccessToken
import account.LoginUser
import json.JsonProvider
import kotlinx.serialization.decodeFromString
import log.Logger
import login.bean.UserProfile

/**
 * Builds a LoginUser from the older separately stored token and profile JSON.
 */
object AccountParser {
    fun parse(tokenData: String, profile: String): LoginUser? {
        return try {
            val token = JsonProvider.json.decodeFromString<AccessToken>(tokenData)
            val user = JsonProvider.json.decodeFromString<UserProfile>(profile)
            LoginUser(token, user.openId, user.name, user.avatar, user.nickname, user.email)
        } catch (e: Exception) {
            Logger.error("TapJson", throwable = e)
            null
        }
    }
}
