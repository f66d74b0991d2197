/*
 * An unchecked exception for bridge errors; its message must be non-null, is kept in its own field
 * and is returned by getMessage.
 */
package com.taptap.sdk.kit.internal.enginebridge.exception;

import androidx.annotation.Keep;

import kotlin.jvm.internal.Intrinsics;

@Keep
public final class EngineBridgeException extends RuntimeException {

  private final String message;

  public EngineBridgeException(String message) {
    super(message);
    Intrinsics.checkNotNullParameter(message, "message");
    this.message = message;
  }

  @Override
  public String getMessage() {
    return this.message;
  }
}
