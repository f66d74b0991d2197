package compliance

import auth.RequestSigner
import http.HttpClient

/** The HTTP client of the anti-addiction server calls. */
object ComplianceHttp {
    private val client by lazy { HttpClient.builder("TapCompliance", "4.4.2").host(host()).build() }

    fun host() = "api-cn.example"

    fun client() = client

    /** The Authorization value of a request signed with the login token's kid and MAC key. */
    fun authorization(url: String, method: String, kid: String?, macKey: String?) = RequestSigner.sign(url, method, kid, macKey)
}
