/*
 * A type annotation carrying a string name, readable at runtime; @Inherited lets subclasses of an
 * annotated class report it too.
 */
package com.taptap.sdk.kit.internal.enginebridge.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.TYPE })
@Inherited
@Retention(value = RetentionPolicy.RUNTIME)
@Keep
public @interface EngineBridgeService {

  String value();
}
