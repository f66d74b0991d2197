package com.taptap.sdk.kit.internal.enginebridge;

import androidx.annotation.Keep;

/**
 * Marks a service the engine bridge can register.
 */
@Keep
public interface IEngineBridgeService {}
