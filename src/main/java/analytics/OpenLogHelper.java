/*
 * Sends analytics events to a Tracker that is built on first use from a CoreService looked up in
 * Koin. logEvent evaluates the caller's property supplier and falls back to an empty map when the
 * supplier is absent, returns null or throws. It then passes the action and map to the tracker,
 * and drops the event if no tracker was created. The service and the tracker sit in static lazies,
 * so each is resolved once, and the tracker only after the service.
 */
package analytics;

import core.CoreService;

import java.util.HashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import log.Logger;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.mp.KoinPlatformTools;

import tracking.Tracker;

/**
 * openlog 上报提供方
 */
public final class OpenLogHelper implements KoinComponent {

    public static final OpenLogHelper instance = new OpenLogHelper();

    /**
     * Must stay below instance: static fields initialize top to bottom, so the resolver gets the
     * built singleton as its Koin owner rather than null.
     */
    private static final Lazy serviceLazy = LazyKt.lazy(KoinPlatformTools.INSTANCE.defaultLazyMode(), new OpenLogServiceResolver(instance, null, null));

    private static final Lazy trackerLazy = LazyKt.lazy(TrackerFactory.instance);

    private OpenLogHelper() {
    }

    public static CoreService accessService(OpenLogHelper helper) {
        return helper.getService();
    }

    private CoreService getService() {
        return (CoreService) serviceLazy.getValue();
    }

    private Tracker getTracker() {
        return (Tracker) trackerLazy.getValue();
    }

    @Override
    public Koin getKoin() {
        return KoinComponent.DefaultImpls.getKoin(this);
    }

    /**
     * Default-argument bridge: bit 2 of mask marks properties as omitted, so a mask of 2 calls
     * logEvent(action, null) and the event carries an empty map.
     */
    public static void logEvent$default(OpenLogHelper helper, String action, Function0 properties, int mask, Object unused) {
        if ((mask & 2) != 0) {
            properties = null;
        }
        helper.logEvent(action, properties);
    }

    /**
     * log 上报入口
     *
     * @param action     事件名称
     * @param properties 属性的 Map 获取
     */
    public final void logEvent(final String action, Function0<? extends Map<String, String>> properties) {
        Map map;
        try {
            map = properties == null ? null : properties.invoke();
            if (map == null) {
                map = MapsKt.emptyMap();
            }
        } catch (Exception e) {
            Logger.logException("TapOpenlogHelper-core", e);
            map = new HashMap();
        }
        Tracker tracker = getTracker();
        if (tracker != null) {
            tracker.track(action, map);
        }
    }
}
