package login.net

import okhttp3.OkHttpClient

/** The login clients' hook into their OkHttp builder; they add nothing to the shared client. */
class ClientConfigurer : (OkHttpClient.Builder) -> Unit {
    override fun invoke(builder: OkHttpClient.Builder) {}
}
