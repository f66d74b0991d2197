/*
 * Forwards uncaught coroutine exceptions to the platform's uncaught-exception pre-handler, but
 * only on API 26 and 27. The pre-handler getter on Thread is found by reflection once and cached.
 * On other API levels, or when no handler is found, the exception is dropped here.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

/** 在 Android 8.x（API 26、27）上把未捕获异常转交给系统的 pre-handler。 */
public final class PreHandlerUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    /**
     * Holds `this` until the first lookup and then the lookup result, so a null means "looked up
     * and not found" and is not retried.
     */
    private volatile Object preHandler = this;

    public PreHandlerUncaughtHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    private Method findPreHandler() {
        Object cached = preHandler;
        if (cached != this) return (Method) cached;
        Method found = null;
        Method method;
        try {
            method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static method is kept, because handleException invokes it with a null
            // receiver.
            if (Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())) {
                found = method;
            }
        } catch (Throwable ignore) {
        }
        preHandler = found;
        return found;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // True for API 26 and 27 only. On 25 or 28 and above the method returns without doing
        // anything.
        boolean isTargetPlatform = 26 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < 28;
        if (isTargetPlatform) {
            Method preHandler = findPreHandler();
            // Reflection failures are rethrown unchecked. A missing method gives ret = null, and
            // no handler is called.
            Object ret; try { ret = preHandler != null ? preHandler.invoke(null) : null; } catch (IllegalAccessException | InvocationTargetException e) { throw new RuntimeException(e); }
            Thread.UncaughtExceptionHandler handler = ret instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) ret : null;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
