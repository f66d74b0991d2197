/*
 * Languages the SDK can prefer; AUTO is the only entry.
 */
package com.taptap.sdk.core

import androidx.annotation.Keep

/**
 * SDK 首选语言
 */
@Keep
enum class TapTapLanguage(val language: String) {
    AUTO("auto")
}
