/*
 * Builds a signed form POST. The form is URL-encoded into bytes, passed through the client's body
 * encoder, and the encoder's output becomes the request body. Headers are merged and the sent
 * event is reported to the interceptor before the OkHttp request is built.
 */
package request

import android.net.Uri
import event.HttpEvent
import http.HttpClient
import json.JsonProvider
import kotlinx.serialization.serializer
import log.Logger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FormRequest(
    http: HttpClient,
    url: String,
    private val form: Map<String, String>
) : BaseRequest(http, url, "POST") {
    override fun toRequest(): Request {
        // Interceptor headers are added second, so they replace any request header with the same
        // name.
        val headers = mutableMapOf<String, String>().apply {
            putAll(requestHeaders())
            putAll(client().interceptor().createHeaders(client().clientId(), client().clientToken(), method()))
        }
        val url = requestUrl()
        val payload = encodeForm()
        // The raw payload is only reported in the event; these encoded bytes are what is actually
        // sent.
        val signature = client().bodyEncoder().encode(payload)
        client().interceptor().onRequest(HttpEvent.RequestSent(url, method(), client().settings(), payload, signature, headers))

        val body = "application/x-www-form-urlencoded".toMediaType().run {
            signature.toRequestBody(this)
        }
        return Request.Builder()
            .url(url)
            .let {
                var requestBuilder = it
                headers.forEach { (key, value) ->
                    requestBuilder = requestBuilder.addHeader(key, value)
                }
                requestBuilder
            }
            .post(body)
            .build()
    }

    override fun describeForm(): String {
        val formJson = try {
            val format = JsonProvider.json
            format.encodeToString(format.serializersModule.serializer<Map<String, String>>(), form)
        } catch (e: Exception) {
            Logger.e("TapJson", throwable = e)
            null
        }
        // If serialization fails, the error is logged and the result reads form=null.
        return "form=$formJson"
    }

    /**
     * Only values are escaped, and pairs follow the map's order: {a="b c", d="e"} gives
     * a=b%20c&d=e, and an empty form gives zero bytes.
     */
    fun encodeForm() = form.map {
        "${it.key}=${Uri.encode(it.value)}"
    }.joinToString(separator = "&").toByteArray()
}
