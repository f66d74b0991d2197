package com.taptap.sdk.initializer.api.model

enum class Language(val code: String) {
    AUTO("auto");

    companion object {
        /**
         * An unknown or null code gives AUTO.
         */
        fun fromCode(code: String?): Language = entries.firstOrNull { it.code == code } ?: AUTO
    }
}
