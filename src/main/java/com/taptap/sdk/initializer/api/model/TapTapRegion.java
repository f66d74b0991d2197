/*
 * Region codes as int constants, CN 0 and GLOBAL 1, on a source-retained annotation.
 */
package com.taptap.sdk.initializer.api.model;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@Keep
public @interface TapTapRegion {
    int CN = 0;

    int GLOBAL = 1;
}
