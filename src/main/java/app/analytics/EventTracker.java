/*
 * Sends analytics events through a reporter that is resolved lazily on the first track call. The
 * single instance acts as a Koin component: the provider is looked up through Koin, the reporter
 * is built from that provider, and track adds a fixed prefix to each action before reporting it
 * with its properties.
 */
package app.analytics;

import kotlin.jvm.internal.Reflection;

import java.util.Map;

import org.koin.mp.KoinPlatformTools;

import kotlin.Lazy;
import kotlin.LazyKt;

import reporting.ReporterProvider;

import tracking.EventReporter;

public final class EventTracker implements org.koin.core.component.KoinComponent {
    public static final EventTracker INSTANCE = new EventTracker();

    /**
     * Resolved in Koin's default lazy mode, from the component's own scope when it is a scope
     * component and otherwise from the root scope.
     */
    private static final Lazy reporterProvider = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), () -> {
        org.koin.core.component.KoinComponent component = INSTANCE;
        return (component instanceof org.koin.core.component.KoinScopeComponent ? ((org.koin.core.component.KoinScopeComponent) component).getScope() : component.getKoin().getScopeRegistry().getRootScope())
                .get(Reflection.getOrCreateKotlinClass(ReporterProvider.class), null, null);
    });
    private static final Lazy reporter = LazyKt.lazy(() -> INSTANCE.getReporterProvider().createReporter("TapSDKCore", "4.4.2"));

    private EventTracker() {}

    private ReporterProvider getReporterProvider() {
        return (ReporterProvider) reporterProvider.getValue();
    }

    private EventReporter getReporter() {
        return (EventReporter) reporter.getValue();
    }

    @Override
    public org.koin.core.Koin getKoin() {
        return org.koin.core.component.KoinComponent.DefaultImpls.getKoin(this);
    }

    public final void track(String action, Map<String, String> properties) {
        EventReporter eventReporter = getReporter();
        if (eventReporter != null) {
            eventReporter.report("gid__" + action, properties);
        }
    }
}
