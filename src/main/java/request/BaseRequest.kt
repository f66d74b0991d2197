/*
 * Queries and headers sit in insertion-ordered maps where a repeated key replaces the old value;
 * toRequest joins them with the URL and a body from bodyFactory to build the OkHttp Request. The
 * URL is parsed only when requestUrl, path or toRequest run, so a malformed url throws
 * IllegalArgumentException there, not in the constructor.
 */
package request

import http.HttpClient
import okhttp3.Headers.Companion.toHeaders
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject
import tap.response.RequestBodyFactory
import tap.response.ResponseHandler

/**
 * A request being built on an HttpClient: query, headers and an optional JSON body. The chained
 * calls change this request and return it.
 */
open class BaseRequest(private val http: HttpClient, val url: String, private val method: String) {
    private val queries = LinkedHashMap<String, String>()
    private val headers = LinkedHashMap<String, String>()
    private var jsonBody: JSONObject? = null
    private var bodyFactory = RequestBodyFactory()
    private var responseHandler: ResponseHandler<Any>? = null

    fun addQuery(key: String, value: String): BaseRequest = apply { queries[key] = value }

    fun addHeader(key: String, value: String): BaseRequest = apply { headers[key] = value }

    fun header(key: String, value: String) = addHeader(key, value)

    fun jsonBody(body: JSONObject): BaseRequest = apply { jsonBody = body }

    fun setBody(body: JSONObject) {
        jsonBody = body
    }

    fun withBodyFactory(factory: RequestBodyFactory): BaseRequest = apply { bodyFactory = factory }

    fun responseHandler(handler: ResponseHandler<Any>): BaseRequest = apply { responseHandler = handler }

    fun responseHandler() = responseHandler

    fun jsonBody() = jsonBody

    fun client() = http

    fun method() = method

    fun options() = "$method $url"

    fun path(): String = url.toHttpUrl().encodedPath

    fun requestHeaders(): Map<String, String> = headers

    fun requestUrl(): String = url.toHttpUrl().newBuilder().apply {
        queries.forEach { (key, value) -> addQueryParameter(key, value) }
    }.build().toString()

    /**
     * Request.Builder.method throws if the factory gives a body for GET or none for POST, so
     * bodyFactory must match method.
     */
    open fun toRequest(): Request = Request.Builder()
        .url(requestUrl())
        .headers(headers.toHeaders())
        .method(method, bodyFactory.create(this))
        .build()

    open fun describeForm() = ""
}
