package response

import http.HttpClient
import okhttp3.Call
import okhttp3.Request

/** Creates the OkHttp calls of one HttpClient. */
class CallFactory(private val client: HttpClient) {
    fun newCall(request: Request): Call = client.okHttp().newCall(request)
}
