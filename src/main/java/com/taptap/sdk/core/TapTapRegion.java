package com.taptap.sdk.core;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 区域
 */
@Retention(RetentionPolicy.SOURCE)
@Keep
public @interface TapTapRegion {
    // 中国区
    int CN = 0;
    // 国际区
    int GLOBAL= 1;
}
