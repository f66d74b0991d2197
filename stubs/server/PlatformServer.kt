/*
 * Stand-in for the platform's servers (login, real-name, anti-addiction, gatekeeper): a JDK
 * HttpServer on 127.0.0.1 keeping its state in memory and computing each answer from the request.
 * The app reaches it through -Dtapsdk.http.baseUrl=http://127.0.0.1:<port>.
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Routes each request by its path alone, whatever the HTTP method, to a handler that reads the
 * query, a form body or a flat JSON body, and wraps every answer in one success or failure
 * envelope. Tokens are random hex ids that map to in-memory grants and players. Unlike a real
 * OAuth server, authorize asks no one to log in: each call that has a redirect_uri makes a fresh
 * numbered account and redirects straight back with a code.
 */
object PlatformServer {
    // Minors may play one hour a day; a heartbeat gap counts for at most two minutes.
    private const val MINOR_SECONDS = 3600L
    private const val MAX_BEAT_SECONDS = 120L

    // Settings: the age a player must have reached to pass the age check, and whether the real-name
    // config offers login (true sends the authorization dialog straight to manual entry).
    private val minAge = Integer.getInteger("server.minAge", 8)
    private val tapLoginEnabled = java.lang.Boolean.getBoolean("server.tapLoginEnabled")

    // An account is a number: its openid is openid-<n>, its name 玩家<n>.
    private class Grant(val clientId: String?, val scopes: List<String>, val challenge: String?, val account: Int)
    private class LoginToken(val scopes: List<String>, val account: Int)

    // birth is null for a platform account, which the platform has already verified as an adult.
    private class Player(val birth: LocalDate?) {
        var day: LocalDate = LocalDate.now()
        var playedSeconds = 0L
        var lastBeat = 0L

        fun adult() = aged(18)

        fun aged(years: Int) = birth == null || !birth.plusYears(years.toLong()).isAfter(LocalDate.now())

        fun remainingSeconds(): Long {
            if (day != LocalDate.now()) { day = LocalDate.now(); playedSeconds = 0 }
            return if (adult()) 86400L else maxOf(0L, MINOR_SECONDS - playedSeconds)
        }
    }

    private class Reply(val status: Int, val body: String, val location: String? = null)

    private val accountCount = AtomicInteger()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val loginTokens = ConcurrentHashMap<String, LoginToken>()
    private val players = ConcurrentHashMap<String, Player>()
    private val accountPlayers = ConcurrentHashMap<Int, String>()

    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args.firstOrNull()?.toInt() ?: 18080)
        println("PlatformServer on http://127.0.0.1:${server.address.port}")
    }

    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { reply(it, answer(it)) } }
        start()
    }

    private fun reply(exchange: HttpExchange, reply: Reply) {
        println("[server] ${exchange.requestMethod} ${exchange.requestURI.path} -> ${reply.status}")
        if (reply.location != null) {
            exchange.responseHeaders.add("Location", reply.location)
            exchange.sendResponseHeaders(reply.status, -1)
            return
        }
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        reply.body.toByteArray().let { exchange.sendResponseHeaders(reply.status, it.size.toLong()); exchange.responseBody.write(it) }
    }

    private fun answer(exchange: HttpExchange): Reply {
        val query = form(exchange.requestURI.rawQuery)
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.trimStart().startsWith("{")) {
            Json.parseToJsonElement(text).jsonObject.mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }
        } else {
            form(text)
        }
        val antiToken = exchange.requestHeaders.getFirst("X-TAP-Anti-Addiction-Token").orEmpty()
        // Only the id inside the Authorization header is read, and the MAC signature that the
        // issued mac_key would produce is never checked, unlike MAC token authentication, where
        // the server verifies it.
        val kid = Regex("id=\"([^\"]*)\"").find(exchange.requestHeaders.getFirst("Authorization").orEmpty())?.groupValues?.get(1)
        val path = exchange.requestURI.path
        return when (path) {
            "/oauth2/v1/authorize" -> authorize(query)
            "/oauth2/v1/token" -> token(body)
            "/account/profile/v1", "/account/basic-info/v1" -> profile(kid)
            "/sdk-core/v1/gatekeeper" -> gatekeeper(body)
            "/real-name/v1/get-global-config" -> ok(verifyConfig())
            "/real-name/v1/anti-addiction-token-manual" -> manual(body["name"].orEmpty(), body["id_card"].orEmpty())
            "/real-name/v1/anti-addiction-token" ->
                if (players.containsKey(antiToken)) ok(verifyResult("pass", antiToken)) else fail(400, "not_verified", "未实名认证")
            "/real-name/v1/anti-addiction-token-upgrade" -> players.remove(body["token"].orEmpty())
                ?.let { ok(verifyResult("pass", issue(it))) } ?: fail(400, "invalid_token", "旧版实名信息已失效")
            "/real-name/v1/anti-addiction-token-taptap" -> loginTokens[kid]
                ?.let { ok(verifyResult("pass", accountPlayers.getOrPut(it.account) { issue(Player(null)) })) }
                ?: fail(401, "invalid_token", "登录信息已失效")
            else -> players[antiToken]?.let { antiAddiction(path, it) } ?: fail(401, "invalid_token", "实名信息已失效")
        }
    }

    private fun antiAddiction(path: String, player: Player): Reply = when (path) {
        "/anti-addiction/v1/get-config-by-token" -> ok(buildJsonObject {
            putJsonObject("local_config") {
                putJsonObject("ui_config") {
                    putJsonObject("limit_tips") {
                        putJsonObject("time_up_tip") { put("title", "健康游戏提示"); put("description", "您今日游戏时间已用完，请注意休息") }
                        putJsonObject("remaining_tip") { put("title", "健康游戏提示"); put("description", "还剩 # \${remaining} # 分钟") }
                    }
                }
            }
            putJsonArray("holidays") { listOf("01-01", "05-01", "10-01").forEach { add(JsonPrimitive("${LocalDate.now().year}-$it")) } }
        })
        "/anti-addiction/v1/check-age" -> ok(buildJsonObject {
            putJsonObject("age_info") { put("code", -1); put("adult", player.adult()) }
            putJsonObject("time_limit") { put("minutes", if (player.adult()) 1440 else (MINOR_SECONDS / 60).toInt()) }
            putJsonObject("adult_check") { put("passed", player.aged(minAge)) }
        })
        "/anti-addiction/v1/compliance-result" -> ok(playTime(player) { put("restricted", !player.adult()) })
        "/anti-addiction/v1/heartbeat" -> {
            val now = System.currentTimeMillis() / 1000
            if (player.lastBeat > 0) player.playedSeconds += minOf(now - player.lastBeat, MAX_BEAT_SECONDS)
            player.lastBeat = now
            ok(playTime(player) {})
        }
        else -> fail(404, "not_found", "未知接口 $path")
    }

    private fun playTime(player: Player, extra: JsonObjectBuilder.() -> Unit): JsonObject {
        val remaining = player.remainingSeconds()
        return buildJsonObject {
            extra()
            put("remaining_seconds", remaining)
            put("title", "健康游戏提示")
            put("content", if (remaining > 0) "您今日游戏时间还剩 ${remaining / 60} 分钟" else "您今日游戏时间已用完，请注意休息")
        }
    }

    private fun manual(name: String, idCard: String): Reply {
        // The check reads only the length and the birth date in characters 6 to 13, so it ignores
        // the final check digit that the national ID number standard defines.
        val birth = runCatching { LocalDate.parse(idCard.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
        if (name.isBlank() || idCard.length != 18 || birth == null || birth.isAfter(LocalDate.now())) {
            return ok(verifyResult("fail", ""))
        }
        return ok(verifyResult("pass", issue(Player(birth))))
    }

    private fun authorize(query: Map<String, String>): Reply {
        val redirect = query["redirect_uri"] ?: return fail(400, "invalid_request", "no redirect_uri")
        val account = accountCount.incrementAndGet()
        val code = newId()
        val scopes = query["scopes"].orEmpty().split(",").filter { it.isNotEmpty() }
        codes[code] = Grant(query["client_id"], scopes, query["code_challenge"], account)
        val location = redirect + "?code=" + code + "&state=" + encode(query["state"].orEmpty()) + "&name=" + encode("玩家$account")
        return Reply(302, "", location)
    }

    private fun token(body: Map<String, String>): Reply {
        val granted = when (body["grant_type"]) {
            "authorization_code" -> codes.remove(body["code"].orEmpty())?.takeIf {
                (it.clientId == null || it.clientId == body["client_id"]) &&
                    (it.challenge == null || it.challenge == challenge(body["code_verifier"].orEmpty()))
            }?.let { LoginToken(it.scopes, it.account) }
            "refresh_token" -> loginTokens.remove(body["token"].orEmpty())
            else -> null
        } ?: return fail(400, "invalid_grant", "授权已失效，请重新登录")
        val kid = newId()
        loginTokens[kid] = granted
        return ok(buildJsonObject {
            put("kid", kid)
            put("access_token", kid)
            put("token_type", "mac")
            put("mac_key", newId())
            put("mac_algorithm", "hmac-sha-1")
            putJsonArray("scope") { granted.scopes.forEach { add(JsonPrimitive(it)) } }
        })
    }

    private fun profile(kid: String?): Reply {
        val account = loginTokens[kid]?.account ?: return fail(401, "invalid_token", "登录信息已失效")
        return ok(buildJsonObject {
            put("openid", "openid-$account")
            put("name", "玩家$account")
        })
    }

    private fun gatekeeper(body: Map<String, String>): Reply {
        if (body["platform"] != "android" || body["package_name"].isNullOrEmpty()) {
            return fail(400, "invalid_client", "未知的应用")
        }
        return ok(buildJsonObject { putJsonObject("featureFlags") { put("flagA", true); put("flagB", true) } })
    }

    private fun verifyConfig() = buildJsonObject {
        put("tap_login_enabled", tapLoginEnabled)
        putJsonObject("status") {
            listOf(
                Triple("authed", "您已完成实名认证", "确定"),
                Triple("unauthed", "游戏用户需要实名认证", "提交"),
                Triple("waiting", "您的实名信息正在审核中", "我知道了"),
            ).forEach { (key, text, button) ->
                putJsonObject(key) { put("title", "实名认证"); put("html_content", "<p>$text</p>"); put("content", button) }
            }
        }
    }

    private fun verifyResult(status: String, token: String) = buildJsonObject {
        put("status", status)
        put("anti_addiction_token", token)
    }

    private fun issue(player: Player): String = newId().also { players[it] = player }

    private fun ok(data: JsonElement) = Reply(200, buildJsonObject {
        put("success", true)
        put("data", data)
        putJsonObject("meta") { put("now", System.currentTimeMillis() / 1000) }
    }.toString())

    private fun fail(status: Int, error: String, message: String) = Reply(status, buildJsonObject {
        put("success", false)
        putJsonObject("data") { put("error", error); put("error_description", message); put("msg", message) }
    }.toString())

    private fun challenge(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun newId(): String = UUID.randomUUID().toString().replace("-", "")
}
