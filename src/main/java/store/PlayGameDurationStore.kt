/*
 * Keeps play durations for the device and for each user in one in-memory bean, loaded lazily from
 * private SharedPreferences as JSON. The add methods change only memory. sync writes the bean back
 * at most once per 30 seconds, and the reset methods clear data and then force a write.
 * Constructing the store loads the bean right away.
 */
package store

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit
import json.JsonProvider
import kotlinx.serialization.serializer
import log.Logger
import model.PlayDurationBean
import model.UserPlayDuration

/**
 * Help for storage and reset user playing duration.
 */
class PlayGameDurationStore {
    private val sp: SharedPreferences by lazy {
        TapTapKit.context
            .getSharedPreferences("com.taptap.sdk.PlayGameDurationStore", Context.MODE_PRIVATE)
    }

    // 上次执行 sync (持久化操作)的时间
    private var lastSyncTime: Long = 0L

    /**
     * A missing key, an empty string or JSON that cannot be decoded all fall back to a new default
     * bean, which every method then shares.
     */
    val bean: PlayDurationBean by lazy {
        val json = sp.getString(KEY, "") ?: ""
        val decoded: PlayDurationBean? = if (json.isEmpty()) {
            null
        } else {
            try {
                val format = JsonProvider.json
                format.decodeFromString(format.serializersModule.serializer<PlayDurationBean>(), json)
            } catch (e: Exception) {
                Logger.e("TapJson", throwable = e)
                null
            }
        }
        decoded?.let { return@lazy it }
        PlayDurationBean() // 都读不出来符合预期的 bean ，就默认新建一个
    }

    /**
     * 给设备累积时长
     */
    fun addPlayDuration(playDuration: Long) {
        // The total is not saved until sync writes it.
        bean.deviceDuration = bean.deviceDuration + playDuration
    }

    /**
     * 给用户累积时长
     */
    fun addUserDuration(userId: String, playDuration: Long) {
        // Matches the first entry with this id; a new entry is added only when none matches.
        val userDuration =
            bean.userDurations.find { durationBean -> durationBean.userId == userId }
        if (userDuration != null) {
            userDuration.duration = userDuration.duration + playDuration
        } else {
            bean.userDurations.add(UserPlayDuration(userId, playDuration))
        }
    }

    /**
     * 重置设备时长
     */
    fun resetDeviceStore() {
        Logger.d(PLAY_GAME_DURATION_STORE_LOG_TAG, "resetDeviceStore")
        bean.deviceDuration = 0L

        // 重置设备存储时强制 sync
        sync(true)
    }

    /**
     * 重置用户时长
     */
    fun resetUserStore() {
        Logger.d(PLAY_GAME_DURATION_STORE_LOG_TAG, "resetUserStore")
        bean.userDurations.clear()

        // 重置用户存储时强制 sync
        sync(true)
    }

    /**
     * 持久化播放登录态游玩数据
     * @param force 是否是强制 sync ，一般是强制 sync 才会带 true ，用于重置播放数据后立即写入 bean
     */
    fun sync(force: Boolean = false) {
        val currentTime = System.currentTimeMillis()
        // 限制写入，最长 30 秒写入一次,如果是强制 sync 就立即写入
        if (force || currentTime - lastSyncTime > UPDATE_PLAY_DURATION_SYNC_INTERVAL) {
            sp.edit()
                .putString(
                    KEY,
                    try {
                        val format = JsonProvider.json
                        format.encodeToString(format.serializersModule.serializer<PlayDurationBean>(), bean)
                    } catch (e: Exception) {
                        Logger.e("TapJson", throwable = e)
                        null
                    }
                )
                .apply()
            // The time moves only when a write happens, so skipped calls do not push the window
            // forward.
            lastSyncTime = currentTime
            Logger.d(PLAY_GAME_DURATION_STORE_LOG_TAG, "syncBean = $bean")
        }
    }

    companion object {
        private const val KEY = "sp_key_play_game_duration_bean"
        private const val PLAY_GAME_DURATION_STORE_LOG_TAG = "TapPlayGameDurationStore"
        private const val UPDATE_PLAY_DURATION_SYNC_INTERVAL = 30000L
    }

    /**
     * Reading bean here makes the lazy load run while the store is being constructed.
     */
    init {
        Logger.d(PLAY_GAME_DURATION_STORE_LOG_TAG, "playGameDurationBean = $bean")
    }
}
