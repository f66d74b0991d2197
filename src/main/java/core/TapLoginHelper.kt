package core

import account.AccessToken

object TapLoginHelper {
    /**
     * A login token can sign a request only with both its kid and mac key.
     */
    fun isValid(token: AccessToken?): Boolean =
        token != null && token.kid.isNotBlank() && token.macKey.isNotBlank()
}
