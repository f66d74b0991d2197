/*
 * Initializer of the tracker lazy: it asks the resolved CoreService for a tracker under a fixed
 * name and version, reaching the private getService through the static accessService bridge.
 */
package analytics;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import tracking.Tracker;

final class TrackerFactory extends Lambda<Tracker> implements Function0<Tracker> {
    public static final TrackerFactory instance = new TrackerFactory();

    TrackerFactory() {
        super(0);
    }

    @Override
    public final Tracker invoke() {
        return OpenLogHelper.accessService(OpenLogHelper.instance).createTracker("TapSDKCore", "4.4.2");
    }
}
