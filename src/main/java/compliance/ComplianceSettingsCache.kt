package compliance

import android.text.TextUtils
import ui.system.runAsync
import config.ComplianceConfigProvider
import kotlinx.serialization.serializer
import log.Logger
import model.UserAntiConfig
import model.VerifyConfig
import storage.KeyValueStore
import json.JsonProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Keeps compliance data in KeyValueStore, mostly under the current user's scope, and builds limit
 * tips and night-window countdowns from ComplianceConfigProvider.
 */
object ComplianceSettingsCache {

    fun cacheAccessTokenV2(accessToken: String) = runAsync {
        // An empty token returns early, so it never overwrites a stored one.
        if (accessToken.isEmpty()) return@runAsync
        KeyValueStore.putString("access_token_v2", accessToken, UserScope.current())
    }

    fun cacheRealNameConfig(realNameConfig: VerifyConfig) = runAsync {
        val jsonString = try {
            val json = JsonProvider.json
            json.encodeToString(json.serializersModule.serializer<VerifyConfig>(), realNameConfig)
        } catch (e: Exception) {
            Logger.error("TapJson", throwable = e)
            null
        }

        // If encoding fails, nothing is saved and the previously stored value under realNameTipKey
        // stays. This key goes through save/load with no user scope.
        jsonString?.let {
            KeyValueStore.save("realNameTipKey", it)
        }
    }

    fun cacheUserAntiConfig(config: UserAntiConfig) = runAsync {
        val jsonString = try {
            val json = JsonProvider.json
            json.encodeToString(json.serializersModule.serializer<UserAntiConfig>(), config)
        } catch (e: Exception) {
            Logger.error("TapJson", throwable = e)
            null
        } ?: ""
        KeyValueStore.putString("userAntiConfigKey", jsonString, UserScope.current())
    }

    fun clearUserCache(userId: String) {
        KeyValueStore.apply {
            putString("access_token", "", UserScope.of(userId))
            putString("access_token_v2", "", UserScope.of(userId))
            putString("userAntiConfigKey", "", UserScope.of(userId))
            // -1 is the same default that getAccessTokenAndAgeLimit reads, so a cleared user looks
            // like one who never stored an age limit.
            putInt("age_limit", -1, UserScope.of(userId))
        }
    }

    /**
     * Clears only the first token and the age limit. access_token_v2 and userAntiConfigKey stay.
     */
    fun clearAccessToken(userId: String) {
        KeyValueStore.apply {
            putString("access_token", "", UserScope.of(userId))
            putInt("age_limit", -1, UserScope.of(userId))
        }
    }

    fun buildLimitTips(remaining: Int, defaultTitle: String?, defaultContent: String?): Map<String, Any> {
        var title: String? = defaultTitle
        var content: String? = defaultContent

        // The caller's texts are used only when both are non-empty. If either is empty, both are
        // replaced from the anti config, and a missing config or tip gives empty strings.
        if (TextUtils.isEmpty(defaultTitle) || TextUtils.isEmpty(defaultContent)) {
            val antiConfig = ComplianceConfigProvider.currentAntiConfig()

            val tips = antiConfig?.localConfig?.uiConfig?.limitTips
            if (remaining <= 0) {
                title = tips?.timeUpTip?.title
                content = tips?.timeUpTip?.description
            } else {
                // With time left, the remaining tip's title becomes the title, and its description
                // is formatted with the seconds left to become the content.
                content = tips?.remainingTip?.title

                val remainingTimeFormat = tips?.remainingTip?.description ?: ""

                var formattedContent = formatRemainingTime(remainingTimeFormat, remaining)
                title = content
                content = formattedContent
            }
        }
        return HashMap<String, Any>().apply {
            put("title", title ?: "")
            put("description", content ?: "")
        }
    }

    fun getAccessTokenV2(): String? {
        return KeyValueStore.getString("access_token_v2", "", UserScope.current())
    }

    fun getAccessTokenAndAgeLimit(): Pair<String?, Int> {
        val ageLimit = KeyValueStore.getInt("age_limit", -1, UserScope.current())
        val accessToken = KeyValueStore.getString("access_token", "", UserScope.current())
        return Pair(accessToken, ageLimit)
    }

    fun loadRealNameConfig(): VerifyConfig? {
        val jsonString = KeyValueStore.load("realNameTipKey")
        return if (!jsonString.isNullOrEmpty()) {
            try {
                val json = JsonProvider.json
                json.decodeFromString(json.serializersModule.serializer<VerifyConfig>(), jsonString)
            } catch (e: Exception) {
                Logger.error("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
    }

    fun loadUserAntiConfig(): UserAntiConfig? {
        val jsonString = KeyValueStore.getString("userAntiConfigKey", "", UserScope.current())
        return if (!jsonString.isNullOrEmpty()) {
            try {
                val json = JsonProvider.json
                json.decodeFromString(json.serializersModule.serializer<UserAntiConfig>(), jsonString)
            } catch (e: Exception) {
                Logger.error("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
    }

    fun isInSpecialDateList(millis: Long): Boolean {
        // Formats with the default locale and time zone and compares strings exactly, so entries
        // from specialDates() must use the same yyyy-MM-dd form.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(millis)
        return ComplianceConfigProvider.specialDates().contains(date)
    }

    /**
     * Held only in memory and separate from the persisted realNameTipKey value. setRealNameConfig
     * does not save it.
     */
    private var realNameConfig: VerifyConfig? = null

    fun setRealNameConfig(config: VerifyConfig?) {
        realNameConfig = config
    }

    fun getCachedRealNameConfig(): VerifyConfig? {
        return realNameConfig
    }

    fun formatRemainingTime(description: String, remaining: Int): String {
        var content: String = description
        if (remaining < 60) {
            // Under a minute: show seconds instead of minutes
            val index = description.indexOf("# \${remaining} #")
            if (index >= 0) {
                // Only the text from the first placeholder onward is rewritten, so a minute word
                // before the placeholder stays unchanged. For example, remaining = 45 puts "45" in
                // place of the placeholder. If there is no placeholder, the text comes back as it
                // is.
                content = description.substring(0, index) + description.substring(index).replace(
                    "# \${remaining} #",
                    remaining.toString()
                ).replace("分钟", "秒")
            }
        } else {
            // Rounds up to whole minutes: 61 seconds shows 2 and 120 shows 2.
            val minutes = ceil(remaining * 1.0 / 60).toInt()
            content = description.replace("# \${remaining} #", minutes.toString())
        }
        return content
    }

    @Suppress("ComplexCondition")
    fun getNightStrictRemainingSeconds(nightStrictStartTime: String, nightStrictEndTime: String, now: Long): Int {
        return runCatching {
            val date = Date(now)

            val dateStyle = SimpleDateFormat("yyyy-MM-dd")
            val datetimeStyle = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val day = dateStyle.format(date)
            val startTimeStr = "$day $nightStrictStartTime"
            val endTimeStr = "$day $nightStrictEndTime"
            // A time that parses to null becomes 0L. A time that fails to parse throws, and
            // runCatching turns that into 0.
            var startTimeMillis = datetimeStyle.parse(startTimeStr)?.time ?: 0L
            var endTimeMillis = datetimeStyle.parse(endTimeStr)?.time ?: 0L
            // A window that ends before it starts crosses midnight: it began the day before or
            // ends the day after.
            if (endTimeMillis < startTimeMillis) {
                val oneDay = TimeUnit.DAYS.toMillis(1)
                // Example: a window from 22:00 to 08:00. At 23:00, the end moves to 08:00
                // tomorrow, which leaves 32400 seconds. At 07:00, the start moves to 22:00
                // yesterday, which leaves 3600 seconds.
                if (now >= startTimeMillis) endTimeMillis += oneDay else startTimeMillis -= oneDay
            }
            // Both ends are included. Outside the window the result is 0, and the division
            // truncates partial seconds.
            now.takeIf { it >= startTimeMillis && it <= endTimeMillis }?.let {
                ((endTimeMillis - it) / 1000).toInt()
            } ?: 0
        }.getOrDefault(0)
    }
}
