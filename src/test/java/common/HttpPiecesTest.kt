/*
 * Checks the HTTP pieces against hand-built OkHttp responses. It covers how JsonResponseParser
 * maps success, error and non-JSON bodies to values and exception types, and that a handler's own
 * result replaces the parsed one. It also covers how HttpClient encodes and describes a form POST.
 */
package common

import exception.ApiException
import exception.ParseException
import exception.ResponseMonitor
import exception.ServerException
import http.HttpClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import model.ApiResponse
import kotlinx.serialization.json.JsonObject
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tap.response.JsonResponseParser
import tap.response.ResponseHandler

@RunWith(RobolectricTestRunner::class)
class HttpPiecesTest {
    private val parser = JsonResponseParser { e: JsonElement? -> e?.jsonObject?.get("name")?.jsonPrimitive?.content }

    private fun response(code: Int, body: String) = Response.Builder()
        .request(Request.Builder().url("https://api.example/x").build())
        .protocol(Protocol.HTTP_1_1).code(code).message("m").body(body.toResponseBody()).build()

    private fun failure(code: Int, body: String) = parser.parse(response(code, body)).exceptionOrNull()

    @Test
    fun parseMapsEachEnvelope() {
        // The server clock is set 100 s ahead; accepting 99 as well allows for the local second
        // ticking over between the two reads.
        val now = System.currentTimeMillis() / 1000 + 100
        assertEquals("a", parser.parse(response(200, """{"success":true,"data":{"name":"a"},"meta":{"now":$now}}""")).getOrThrow())
        assertTrue(ResponseMonitor.serverTimeOffsetSec in 99..100)
        assertTrue(failure(200, """{"success":true,"data":{}}""") is ParseException)

        // The same error envelope fails as an ApiException with status 200, but with status 400 it
        // fails as a ServerException that carries the raw body.
        val denied = """{"success":false,"data":{"error":"invalid_grant","msg":""}}"""
        assertEquals("invalid_grant", (failure(200, denied) as ApiException).error.error)
        assertEquals(denied, (failure(400, denied) as ServerException).payload)
        // A 401 error envelope still gives an ApiException, keeping the status and using msg as
        // the message.
        val withMessage = failure(401, """{"success":false,"data":{"error":"invalid_time","msg":"late"}}""") as ApiException
        assertEquals(401 to "late", withMessage.httpCode to withMessage.message)
        // A body that is not JSON gives a ServerException with the raw text, whether the status is
        // 200 or 500.
        assertEquals("oops", (failure(200, "oops") as ServerException).payload)
        assertEquals("oops", (failure(500, "oops") as ServerException).payload)
    }

    @Test
    fun handlerResultWins() {
        val handler = object : ResponseHandler<String>() {
            override fun handle(resp: ApiResponse<JsonObject>?) = Result.success("handled ${resp?.success}")
        }
        val own = JsonResponseParser(handler) { _: JsonElement? -> "parsed" }
        // The envelope alone would fail, so the returned "handled false" shows that handle's
        // result is used instead of the mapper's.
        assertEquals("handled false", own.parse(response(200, """{"success":false}""")).getOrThrow())
    }

    @Test
    fun formPostIsEncodedAndDescribed() {
        val client = HttpClient.builder("TapLogin", "4.4.2").host("auth.example").build()
        // linkedMapOf keeps the insertion order, so the encoded body order can be asserted
        // exactly.
        val request = client.post("/oauth2/v1/token", linkedMapOf("code" to "x y&z", "a+b" to "1")).addHeader("X-Req", "r")
        val sent = request.toRequest()
        assertEquals("POST https://auth.example/oauth2/v1/token r", "${sent.method} ${sent.url} ${sent.header("X-Req")}")
        assertEquals("application/x-www-form-urlencoded", sent.body!!.contentType().toString())
        // In the value, the space becomes %20 and & becomes %26, while the key a+b is written
        // unchanged.
        assertEquals("code=x%20y%26z&a+b=1", Buffer().also { sent.body!!.writeTo(it) }.readUtf8())
        // describeForm logs the unencoded values as JSON.
        assertEquals("""form={"code":"x y&z","a+b":"1"}""", request.describeForm())
    }
}
