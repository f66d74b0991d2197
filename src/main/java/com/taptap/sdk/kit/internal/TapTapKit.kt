package com.taptap.sdk.kit.internal

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the application context, set by TapTapKitInitProvider at start, and the scope of the
 * kit's application-wide work (its callbacks run on the main thread).
 */
object TapTapKit {
    lateinit var context: Context
        private set

    val tapApplicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun isRND() = false

    fun startInitialize(ctx: Context) {
        context = ctx.applicationContext ?: ctx
    }
}
