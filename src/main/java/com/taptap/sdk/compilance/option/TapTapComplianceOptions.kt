/*
 * Holds compliance settings as a serializable SdkOptions whose toString returns the object's JSON
 * encoding through the shared JsonProvider.
 */
package com.taptap.sdk.compilance.option

import androidx.annotation.Keep
import json.JsonProvider
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import log.Logger
import options.SdkOptions

@Keep
@Serializable
class TapTapComplianceOptions(
    /**
     * 实名注册时是否显示切换账号按钮
     * 默认false
     */
    val showSwitchAccount: Boolean = false,

    /**
     * 是否使用年龄范围进行用户行为判断,默认为true
     */
    val useAgeRange: Boolean = true
) : SdkOptions {
    override fun toString(): String {
        val result: String? = try {
            JsonProvider.json.encodeToString(this)
        } catch (e: Exception) {
            Logger.logE("TapJson", throwable = e)
            null
        }
        // If encoding throws, the exception is logged under "TapJson", leaving result null, so
        // checkNotNull then throws IllegalStateException instead of returning null.
        return checkNotNull(result)
    }
}
