package com.taptap.sdk.core

import androidx.annotation.Keep
import json.JsonObjectSerializer
import kotlinx.serialization.Serializable
import options.SdkOptions
import org.json.JSONObject

/**
 * SDK 启动参数
 */
@Serializable
@Keep
public data class TapTapSdkOptions @JvmOverloads constructor(
    val clientId: String,
    val clientToken: String,
    val region: Int,
    /**
     *  渠道
     */
    var channel: String? = null,
    /**
     * 游戏版本
     */
    var gameVersion: String? = null,
    /**
     * 是否开启支付提交事件，默认为 false
     */
    var autoIAPEventEnabled: Boolean = false,
    /**
     * 用户自定义的支付提交事件信息是否覆盖内置参数，默认为 false
     */
    var overrideBuiltInParameters: Boolean = false,
    /**
     * 游戏的自定义属性
     */
    @Serializable(with = JsonObjectSerializer::class)
    var properties: JSONObject? = null,
    /**
     * OAID证书
     */
    var oaidCert: String? = null,
    /**
     * 是否开启Log
     */
    var enableLog: Boolean = false,
    /**
     * 首选语言
     */
    var preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO
) : SdkOptions {
}
