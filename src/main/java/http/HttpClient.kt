/*
 * Builds requests against one host and exposes per-client values: the client id and token from
 * Bootstrap, settings, the interceptor and the body encoder. Builder collects the name, version,
 * host and an optional OkHttp configurer. build makes the client, and its OkHttpClient is derived
 * lazily from the shared one.
 */
package http

import event.HttpEvent
import log.Logger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import request.BaseRequest
import request.FormRequest
import startup.Bootstrap

/**
 * One named client of the SDK's server API on one host. All clients share one OkHttpClient. When
 * the system property tapsdk.http.baseUrl is set (e.g. http://127.0.0.1:8080), every request goes
 * to that scheme, host and port instead, keeping its path, query, headers and body.
 */
class HttpClient private constructor(
    private val name: String,
    private val version: String,
    private val host: String,
    private val configurer: ((OkHttpClient.Builder) -> Unit)?,
) {
    /**
     * With a configurer, newBuilder copies the shared client's settings and interceptors,
     * including the base-URL rewrite, and shares its connection pool. Without one, the shared
     * instance is used as is.
     */
    private val okHttp by lazy {
        configurer?.let { shared.newBuilder().apply(it).build() } ?: shared
    }

    fun okHttp(): OkHttpClient = okHttp

    fun clientId(): String? = Bootstrap.current?.clientId

    fun clientToken(): String? = Bootstrap.current?.clientToken

    fun settings(): Map<String, String> = mapOf("name" to name, "version" to version, "host" to host)

    fun interceptor() = Interceptor

    fun bodyEncoder() = BodyEncoder

    /**
     * Takes a full URL as given, unlike get and post, which join a path to this client's host.
     */
    fun newRequest(url: String) = BaseRequest(this, url, "GET")

    fun createRequest(path: String) = get(path)

    fun get(path: String) = BaseRequest(this, url(path), "GET")

    fun post(path: String) = BaseRequest(this, url(path), "POST")

    fun post(path: String, form: Map<String, String>): BaseRequest = FormRequest(this, url(path), form)

    /**
     * request is a plain POST, while createRequest is a GET.
     */
    fun request(path: String) = post(path)

    private fun url(path: String) = "https://$host/" + path.trimStart('/')

    object Interceptor {
        // Only the client id becomes a header. The token and method do not change the result, and
        // a null or empty id gives no headers.
        fun createHeaders(clientId: String?, clientToken: String?, method: String): Map<String, String> =
            if (clientId.isNullOrEmpty()) emptyMap() else mapOf("X-Tap-Client-Id" to clientId)

        fun onRequest(event: HttpEvent) = Logger.d("TapHttp", event)
    }

    object BodyEncoder {
        fun encode(bytes: ByteArray) = bytes
    }

    class Builder internal constructor(private val name: String, private val version: String) {
        /**
         * Used unless host() is called.
         */
        private var host = "api-cn.example"
        private var configurer: ((OkHttpClient.Builder) -> Unit)? = null

        fun host(host: String) = apply { this.host = host }

        fun configure(block: (OkHttpClient.Builder) -> Unit) = apply { configurer = block }

        fun build() = HttpClient(name, version, host, configurer)
    }

    companion object {
        private val shared: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // The property is read on every request, so setting or clearing it takes effect
                // without rebuilding any client. A value that does not parse as a URL leaves the
                // request untouched.
                val base = System.getProperty("tapsdk.http.baseUrl")?.toHttpUrlOrNull()
                    ?: return@addInterceptor chain.proceed(request)
                val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()

        fun builder(name: String, version: String) = Builder(name, version)
    }
}
