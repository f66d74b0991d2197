/*
 * Abstract main coroutine dispatcher with delay support, built only through the Kotlin
 * default-constructor marker overload.
 */
package app.crash;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class PluginBase extends MainCoroutineDispatcher implements Delay {

    private PluginBase() {
    }

    public PluginBase(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }
}
