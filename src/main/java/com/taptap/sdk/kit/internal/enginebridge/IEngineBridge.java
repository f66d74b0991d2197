/*
 * Bridge contract: set up with an Activity, run string commands with a callback or by returning a
 * string, and register services by class.
 */
package com.taptap.sdk.kit.internal.enginebridge;

import android.app.Activity;

import androidx.annotation.Keep;

@Keep
public interface IEngineBridge {

  void init(Activity activity);

  void execCommand(String commandString, EngineBridgeCallback callback);

  String execCommandAsync(String commandString);

  void registerService(
      Class<? extends IEngineBridgeService> serviceClass, IEngineBridgeService service);
}
