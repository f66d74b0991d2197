/*
 * Receives the string result of a command passed to IEngineBridge.execCommand.
 */
package com.taptap.sdk.kit.internal.enginebridge;

import androidx.annotation.Keep;

@Keep
public interface EngineBridgeCallback {

  void onResult(String result);
}
