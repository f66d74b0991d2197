/*
 * Region constants, CN as 0 and GLOBAL as 1, with the annotation kept only in source.
 */
package com.taptap.sdk.kit;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
@Retention(value = RetentionPolicy.SOURCE)
public @interface TapTapRegionInternal {

  int CN = 0;
  int GLOBAL = 1;
}
