/*
 * A parameter annotation carrying a string name that reflection can read at runtime from each
 * annotated method parameter.
 */
package com.taptap.sdk.kit.internal.enginebridge.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.PARAMETER })
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Keep
public @interface EngineBridgeParams {

  String value();
}
