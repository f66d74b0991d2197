/*
 * Runs at most one heartbeat coroutine. Each loop adds the whole seconds since the last tick to
 * the local counter and the duration store, asks the server to check play, then waits a minute.
 * stop cancels the loop, counts the remaining seconds and forces a store sync. Time runs out on a
 * heartbeat answer with no seconds left, or on a failed heartbeat once playedSeconds reaches the
 * limit; either one stops timing on the main thread and sends 1050.
 */
package store

import callback.LoginCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import compliance.ComplianceSettingsCache
import compliance.TapComplianceInternal
import compliance.identity.IdentityVerifyApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import model.PlayCheckResult
import ui.system.runAsync
import ui.system.runOnMain

/**
 * Times the verified user's play: a heartbeat at start and then every minute, each adding the
 * seconds played to PlayGameDurationStore. When the server reports no time left, or, with the
 * server unreachable, the daily limit is used up, the timer stops and 1050 is notified.
 */
object PlayTimer {
    private const val HEARTBEAT_INTERVAL = 60_000L

    private val durationStore by lazy { PlayGameDurationStore() }

    private var job: Job? = null

    private var limitMinutes = 120

    private var playedSeconds = 0L

    private var lastTick = 0L

    fun isTiming(): Boolean = job?.isActive == true

    /**
     * Also resets playedSeconds, so the offline limit counts from this call.
     */
    fun setLimit(minutes: Int) {
        limitMinutes = minutes
        playedSeconds = 0L
    }

    @Synchronized
    fun start() {
        // A running loop is kept, so repeated start calls never add a second heartbeat.
        if (isTiming()) return
        lastTick = System.currentTimeMillis()
        job = runAsync {
            while (true) {
                addPlayedTime()
                IdentityVerifyApi.checkPlay(heartbeatCallback)
                delay(HEARTBEAT_INTERVAL)
            }
        }
    }

    @Synchronized
    fun stop() {
        // Calling stop when nothing runs does nothing.
        val running = job ?: return
        job = null
        running.cancel()
        addPlayedTime()
        durationStore.sync(true)
    }

    @Synchronized
    private fun addPlayedTime() {
        val now = System.currentTimeMillis()
        val seconds = (now - lastTick) / 1000
        // lastTick moves by the counted whole seconds, not to now, so fractions carry over: 2.7 s
        // after the tick counts 2 s and leaves 0.7 s for the next tick.
        lastTick += seconds * 1000
        playedSeconds += seconds
        durationStore.addPlayDuration(seconds)
        UserStore.currentUser()?.let { durationStore.addUserDuration(it.userIdentity, seconds) }
        durationStore.sync()
    }

    private fun timeUp(title: String?, content: String?) = runOnMain {
        // After the first timeUp stops the timer, any later one returns here, so 1050 is sent once
        // per run.
        if (!isTiming()) return@runOnMain
        stop()
        TapComplianceInternal.notifyMessageInternal(1050, ComplianceSettingsCache.buildLimitTips(0, title, content))
    }

    private val heartbeatCallback = object : LoginCallback<PlayCheckResult> {
        override fun onSuccess(result: PlayCheckResult) {
            if (result.remainingSeconds <= 0) {
                timeUp(result.title, result.content)
            }
        }

        override fun onFailure(exception: TapTapException) {
            // With the default limit of 120 minutes, a failed heartbeat ends play once 7200
            // seconds are counted.
            if (playedSeconds >= limitMinutes * 60L) {
                timeUp(null, null)
            }
        }
    }
}
