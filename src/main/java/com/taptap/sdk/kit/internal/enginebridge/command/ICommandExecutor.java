/*
 * Runs a Command either by delivering its result to an EngineBridgeCallback or by returning an
 * Object directly.
 */
package com.taptap.sdk.kit.internal.enginebridge.command;

import androidx.annotation.Keep;

import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback;

@Keep
public interface ICommandExecutor {

  void execute(Command command, EngineBridgeCallback callback);

  Object executeAsync(Command command);
}
