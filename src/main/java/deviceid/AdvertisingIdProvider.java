/*
 * Reads the Google advertising ID and the limit-ad-tracking flag in two ways. It first calls the
 * Play services client library through reflection. If that yields nothing, it binds directly to
 * the Play services identifier service and issues raw Binder transactions. resolveAdvertisingId
 * combines the two and always returns an object, which is empty when both fail.
 * requestAdvertisingId runs this once on a background thread, stores the result in a static cache
 * and hands it on the main thread to every callback queued meanwhile. getAdvertisingId reads that
 * cache or resolves on the calling thread.
 */
package deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.annotation.WorkerThread;

import com.taptap.sdk.kit.internal.TapTapKit;

import device.DeviceInfo.AdvertisingId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

import log.Logger;

import reflection.ReflectionUtils;

/**
 * 谷歌 advertisingId 读取
 */
public final class AdvertisingIdProvider {

    /**
     * Singleton. Results are cached in the static cachedAdvertisingId field shared by all callers.
     */
    public static final AdvertisingIdProvider instance = new AdvertisingIdProvider();

    private AdvertisingIdProvider() {
    }

    /**
     * 通过 Binder 调用 Google Play 服务中的广告 ID 服务
     */
    private static final class AdvertisingIdService implements IInterface {

        public static final Companion instance = new Companion(null);

        private final IBinder binder;

        public AdvertisingIdService(IBinder iBinder) {
            this.binder = iBinder;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this.binder;
        }

        /**
         * Transaction code 1 carries only the interface token. readException rethrows any
         * exception the remote side wrote before the string is read, and the finally block
         * recycles both parcels even when transact throws.
         */
        public final String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * Same pattern as getId with transaction code 2 and one int argument; any nonzero int in
         * the reply reads as true.
         */
        public final boolean isLimitAdTrackingEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(1);
                this.binder.transact(2, data, reply, 0);
                reply.readException();
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * 谷歌 advertisingId，伴生对象
         */
        public static final class Companion {

            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * 广告 ID 服务连接，连接成功后提供 IBinder
     */
    private static final class AdvertisingIdServiceConnection implements ServiceConnection {

        private final AtomicBoolean consumed;

        /**
         * Carries the binder from the connection callback to the thread blocked in takeBinder; the
         * deque is unbounded, so put does not wait.
         */
        private final BlockingQueue<IBinder> binderQueue;

        public AdvertisingIdServiceConnection() {
            this.consumed = new AtomicBoolean(false);
            this.binderQueue = new LinkedBlockingDeque();
        }

        /**
         * 等待服务连接并取出 IBinder，等待被中断时抛出 InterruptedException
         *
         * @return IBinder
         */
        public final IBinder takeBinder() throws InterruptedException {
            if (this.consumed.compareAndSet(true, true)) {
                throw new IllegalStateException("Binder already consumed");
            }
            // Blocks with no timeout until onServiceConnected queues a binder. Android delivers
            // connection callbacks on the main thread, so this must be called from another thread.
            return this.binderQueue.take();
        }

        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            if (iBinder != null) {
                try {
                    this.binderQueue.put(iBinder);
                } catch (InterruptedException e) {
                    Logger.logError("TapGAIDUtil", "onServiceConnected", e);
                }
            }
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Null until the first requestAdvertisingId finishes. From then on it is non-null because
     * resolveAdvertisingId never returns null, so later requests return at once.
     */
    private static AdvertisingId cachedAdvertisingId;

    /**
     * 通过 Google Play Services 库获取广告 ID
     *
     * @param context 上下文
     * @return 广告 ID，获取失败时为 null
     */
    private AdvertisingId queryReflective(Context context) {
        // Each missing piece returns null so that the caller falls through to the service binding.
        // This covers Play services being unavailable, a class or method not found, and a null
        // info object. Exceptions are logged and also yield null.
        try {
            if (!isPlayServicesAvailable(context)) {
                return null;
            }
            Method AdvertisingIdClient_getAdvertisingIdInfo = ReflectionUtils.findMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", Context.class);
            if (AdvertisingIdClient_getAdvertisingIdInfo == null) {
                return null;
            }
            Object advertisingIdInfo = ReflectionUtils.invoke(null, AdvertisingIdClient_getAdvertisingIdInfo, context);
            if (advertisingIdInfo == null) {
                return null;
            }
            Method AdvertisingIdClient_Info_getId = ReflectionUtils.getMethod(advertisingIdInfo.getClass(), "getId");
            Method AdvertisingIdClient_Info_isLimitAdTrackingEnabled = ReflectionUtils.getMethod(advertisingIdInfo.getClass(), "isLimitAdTrackingEnabled");
            if (AdvertisingIdClient_Info_getId == null || AdvertisingIdClient_Info_isLimitAdTrackingEnabled == null) {
                return null;
            }
            AdvertisingId advertisingId = new AdvertisingId();
            advertisingId.setId((String) ReflectionUtils.invoke(advertisingIdInfo, AdvertisingIdClient_Info_getId));
            Boolean isLimitAdTrackingEnabled = (Boolean) ReflectionUtils.invoke(advertisingIdInfo, AdvertisingIdClient_Info_isLimitAdTrackingEnabled);
            // A null flag from reflection is read as false instead of being unboxed.
            advertisingId.setLimitAdTrackingEnabled(isLimitAdTrackingEnabled == null ? false : isLimitAdTrackingEnabled);
            return advertisingId;
        } catch (Exception e) {
            Logger.logError("TapGAIDUtil", "getAndroidIdViaReflection", e);
            return null;
        }
    }

    /**
     * 通过自进行绑定获取
     *
     * @param context 上下文
     * @return 广告 ID，获取失败时为 null
     */
    private AdvertisingId queryByService(Context context) {
        AdvertisingIdServiceConnection connection = new AdvertisingIdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            // BIND_AUTO_CREATE starts the service if needed. A false return or a SecurityException
            // means nothing was bound, so the method returns before the try whose finally unbinds.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return null;
            }
        } catch (SecurityException ignored) {
            return null;
        }
        try {
            // Waits for the connection here; an interrupt or a RemoteException from either
            // transaction is caught below and gives null.
            AdvertisingIdService service = new AdvertisingIdService(connection.takeBinder());
            AdvertisingId advertisingId = new AdvertisingId();
            advertisingId.setId(service.getId());
            advertisingId.setLimitAdTrackingEnabled(service.isLimitAdTrackingEnabled());
            return advertisingId;
        } catch (Exception e) {
            Logger.logError("TapGAIDUtil", "getAndroidIdViaService", e);
            return null;
        } finally {
            // Runs after every successful bind, whatever the outcome, so the connection is
            // released once both values are read or a call fails.
            context.unbindService(connection);
        }
    }

    /**
     * GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
     * 判断本地 Google Play 服务是否可用
     *
     * @return boolean
     */
    private boolean isPlayServicesAvailable(Context context) {
        // With the library absent, findMethod gives null and the check returns false; only an
        // Integer 0, the success code, counts as available.
        Method isGooglePlayServicesAvailable = ReflectionUtils.findMethod("com.google.android.gms.common.GooglePlayServicesUtil", "isGooglePlayServicesAvailable", Context.class);
        if (isGooglePlayServicesAvailable == null) {
            return false;
        }
        Object result = ReflectionUtils.invoke(null, isGooglePlayServicesAvailable, context);
        if (!(result instanceof Integer)) {
            return false;
        }
        return result.equals(0);
    }

    /**
     * Callbacks waiting for the in-flight read; changed only under the instance monitor and
     * emptied after results are dispatched.
     */
    private static List<Function1<? super AdvertisingId, Unit>> callbacks = new ArrayList<>();

    /**
     * True from the first uncached request until its result is dispatched; tested and set under
     * the monitor, so only one read thread starts.
     */
    private static AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * 优先返回已缓存的广告 ID，否则在当前线程读取
     *
     * @return 广告 ID
     */
    @WorkerThread
    public AdvertisingId getAdvertisingId() {
        // Returns the cache when present; otherwise it resolves on the caller's thread and does
        // not store the result, and may block on the service binding.
        AdvertisingId advertisingId = cachedAdvertisingId;
        if (advertisingId != null) {
            return advertisingId;
        }
        return resolveAdvertisingId(TapTapKit.INSTANCE.getContext());
    }

    /**
     * Order: reflection first, then the service binding if that returns null, then an empty
     * AdvertisingId if both fail, so callers never receive null.
     */
    private AdvertisingId resolveAdvertisingId(Context context) {
        AdvertisingId advertisingId = queryReflective(context);
        if (advertisingId == null) {
            advertisingId = queryByService(context);
            if (advertisingId == null) {
                advertisingId = new AdvertisingId();
            }
        }
        return advertisingId;
    }

    /**
     * 异步获取广告 ID，结果在主线程回调
     */
    public void requestAdvertisingId(final Function1<? super AdvertisingId, Unit> callback) {
        // A cached value reaches the callback synchronously on the caller's thread, inside the
        // lock. Otherwise the callback is queued, and only the caller that flips loading starts
        // the worker. Example: three callers before completion give one thread and three
        // invocations with the same result.
        boolean isLoading = false;
        synchronized (this) {
            AdvertisingId aId = cachedAdvertisingId;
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
            final AdvertisingId aid = resolveAdvertisingId(TapTapKit.INSTANCE.getContext());
            final Handler handler = new Handler(Looper.getMainLooper());
            // The cache write, the callback loop, the clear and the loading reset all run on the
            // main thread under the same monitor. A racing request therefore either sees the cache
            // or is queued before the list is cleared.
            handler.post(() -> {
                synchronized (this) {
                    cachedAdvertisingId = aid;
                    for (Function1<? super AdvertisingId, Unit> it : callbacks) {
                        it.invoke(aid);
                    }
                    callbacks.clear();
                    loading.set(false);
                }
            });
            return Unit.INSTANCE;
        });
    }
}
