package app.analytics;

import d3.b0_2;

import java.util.Map;

import m4.b_2;

import q2.i_2;
import q2.j_2;

import reporting.ReporterProvider;

import tracking.EventReporter;

public final class EventTracker implements z3.a_2 {
    public static final EventTracker INSTANCE = new EventTracker();

    private static final i_2 tracker = j_2.b(b_2.a.b(), () -> {
        z3.a_2 component = INSTANCE;
        return (component instanceof z3.b_2 ? ((z3.b_2) component).c() : component.b().d().b())
                .b(b0_2.b(ReporterProvider.class), null, null);
    });
    /**
     * Every reporter is created under a fixed name and version.
     */
    private static final i_2 reporter = j_2.a(() -> INSTANCE.getTracker().createReporter("TapSDKCore", "4.4.2"));

    private EventTracker() {}

    private ReporterProvider getTracker() {
        return (ReporterProvider) tracker.getValue();
    }

    private EventReporter getReporter() {
        return (EventReporter) reporter.getValue();
    }

    @Override
    public y3.a_2 b() {
        return z3.a_2.a_3.a(this);
    }

    public final void track(String action, Map<String, String> properties) {
        EventReporter eventReporter = getReporter();
        // Events are dropped silently when no reporter is available.
        if (eventReporter != null) {
            // Every action gets the gid__ prefix, so login is reported as gid__login.
            eventReporter.report("gid__" + action, properties);
        }
    }
}
