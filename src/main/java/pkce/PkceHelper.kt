package pkce

import java.security.MessageDigest
import java.util.Base64

object PkceHelper {
    /** The S256 code challenge of RFC 7636: base64url of SHA-256(verifier), without padding. */
    fun codeChallenge(codeVerifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))
}
