package com.taptap.sdk.kit.internal.enginebridge.command;

import androidx.annotation.Keep;

/**
 * A command handed to an ICommandExecutor.
 */
@Keep
public final class Command {}
