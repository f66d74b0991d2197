/*
 * Hands out the OAID asynchronously with the same scheme as the advertising ID. The first uncached
 * request starts one background read through OaidHelper. On the main thread the result is cached
 * in a static field and delivered to every callback queued in the meantime. fetchOaid reads
 * synchronously without touching the cache, and storeOaidCert forwards the certificate that
 * OaidHelper uses on its first read.
 */
package deviceid;

import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.kit.internal.TapTapKit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function1;

/**
 * OAID 提供方
 */
public final class OaidProvider {

    public static final OaidProvider instance = new OaidProvider();

    /**
     * Null means not yet read. getOaid returns an empty string on failure, so a finished request
     * always leaves this non-null, and later requests receive the stored value, possibly empty, at
     * once; setOaid can also preset it.
     */
    private static String cachedOaid;

    private OaidProvider() {
    }

    public static void setOaid(String oaid) {
        cachedOaid = oaid;
    }

    /**
     * Bypasses the cache and may block on the SDK latch for up to about 5 seconds, so call it off
     * the main thread.
     */
    public String fetchOaid() {
        return OaidHelper.getOaid(TapTapKit.INSTANCE.getContext());
    }

    /**
     * 异步获取 oaid，结果在主线程回调
     */
    public void requestOaid(final Function1<? super String, Unit> callback) {
        boolean isLoading = false;
        synchronized (this) {
            String aId = cachedOaid;
            if (aId != null) {
                callback.invoke(aId);
                return;
            }
            // 只有第一次请求会开始读取，其余请求等待回调
            callbacks.add(callback);
            if (loading.get()) {
                isLoading = true;
            } else {
                loading.set(true);
            }
        }
        if (isLoading) {
            return;
        }
        // 在子线程读取，再回到主线程分发结果
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            final String aid = OaidHelper.getOaid(TapTapKit.INSTANCE.getContext());
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                synchronized (this) {
                    setOaid(aid);
                    for (Function1<? super String, Unit> it : callbacks) {
                        it.invoke(aid);
                    }
                    callbacks.clear();
                    loading.set(false);
                }
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * 设置 oaid 证书
     */
    public void storeOaidCert(String value) {
        OaidHelper.setCertInfo(value);
    }

    private static List<Function1<? super String, Unit>> callbacks = new ArrayList<>();
    private static AtomicBoolean loading = new AtomicBoolean(false);
}
