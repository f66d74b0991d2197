/*
 * Reads the device OAID through an OAID SDK that is reached only by reflection. initCert runs once
 * per process when given a context: it loads the native library, finds the helper, listener and
 * supplier classes for whichever of three class layouts is present, and registers a certificate if
 * InitCert exists. getOaid then calls InitSdk with a dynamic proxy as listener. It blocks on a
 * one-count latch until the listener, a 5-second timer or exhausted retries release it. The OAID
 * is kept in a static field, and once non-empty it is returned without another SDK call.
 */
package deviceid;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;

import log.Logger;

/**
 * 通过反射调用 MSA OAID SDK 读取 oaid
 */
class OaidHelper {
    /**
     * 获取 oaid
     * @param context 上下文
     * @return oaid
     */
    public static String getOaid(Context context) {
        try {
            // initialized becomes true whenever initCert runs with a context, even when classes
            // are missing, so loading is tried once; a null context leaves it false and the next
            // call tries again.
            if (!initialized) {
                initCert(context);
            }

            // Missing SDK classes give an empty string on every call, since initCert does not run
            // again.
            if (sdkHelperClass == null || listenerClass == null || supplierClass == null) {
                Logger.log("OaidHelper", "OAID \u8bfb\u53d6\u7c7b\u521b\u5efa\u5931\u8d25");
                return "";
            }

            final CountDownLatch latch = new CountDownLatch(1);

            // oaid 为空时才去读取
            if (TextUtils.isEmpty(oaid)) {
                initSdkWithRetry(context, 2, latch);
                // The await has no timeout. The wait ends when the 5-second timer, the last failed
                // retry or the listener counts the latch down, and extra countDown calls on a zero
                // latch do nothing.
                try {
                    // wait for listener to release the latch.
                    latch.await();
                } catch (InterruptedException e) {
                    Logger.log("OaidHelper", "CountDownLatch await exception: " + e.getMessage());
                }
                Logger.log("OaidHelper", "CountDownLatch await");
            }
            // Returns what the listener stored, which stays empty when the SDK reported no support
            // or the timer fired first.
            return oaid;
        } catch (Throwable e) {
            Logger.log("OaidHelper", "getOAID exception: " + e.getMessage());
            return "";
        }
    }

    /**
     * Recursive retry sharing one latch. With retry 2 and two failures, call 2 fails, drops to 1
     * and recurses. Call 1 fails, drops to 0, recurses into a call that returns at once, and then
     * counts down. Back in call 2, retry is 1, so there is no second countDown. A callback result
     * code on either attempt starts the timer instead.
     */
    private static void initSdkWithRetry(final Context context, int retry, final CountDownLatch latch) {
        if (retry == 0) {
            return;
        }
        try {
            // libraryClass is set only by the older layouts, and its entry hook runs before each
            // InitSdk attempt.
            if (libraryClass != null) {
                Method initEntryMethod = libraryClass.getDeclaredMethod("InitEntry", Context.class);
                initEntryMethod.invoke(null, context);
            }

            IdentifierListenerHandler identifierListenerHandler = new IdentifierListenerHandler(latch);

            Method initMethod = sdkHelperClass.getDeclaredMethod("InitSdk", Context.class, boolean.class, listenerClass);
            // The proxy implements the SDK listener interface with the context's class loader and
            // routes its callback to IdentifierListenerHandler. The int cast unboxes the returned
            // code.
            int result = (int) initMethod.invoke(null, context, true, Proxy.newProxyInstance(context.getClassLoader(), new Class[]{listenerClass}, identifierListenerHandler));
            Logger.log("OaidHelper", "MdidSdkHelper ResultCode : " + result);
            // For these two codes the thread below caps the wait in getOaid at about 5 seconds if
            // the listener never fires.
            if (result == 1008614 || result == 1008610) {
                // 表示结果会在 callback 回调中返回
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException ignored) {
                        }
                        // countDown to release the await()
                        latch.countDown();
                    }
                }).start();
            } else {
                // Any other code counts as a failed attempt; the countDown happens only in the
                // frame whose decremented count reaches 0.
                retry--;
                initSdkWithRetry(context, retry, latch);
                if (retry == 0) {
                    latch.countDown();
                }
            }
        } catch (Throwable e) {
            Logger.log("OaidHelper", "getOAIDReflect exception: " + e.getMessage());
            // Exceptions follow the same retry path, including a missing InitSdk and the
            // NullPointerException from casting a null return to int.
            retry--;
            initSdkWithRetry(context, retry, latch);
            if (retry == 0) {
                latch.countDown();
            }
        }
    }

    /**
     * 加载 OAID SDK 并初始化证书信息
     * @param context 上下文
     */
    public static void initCert(Context context) {
        // Returns before initialized is set, so getOaid calls initCert again next time.
        if (context == null) {
            return;
        }

        loadLibraries();
        if (sdkHelperClass == null || listenerClass == null || supplierClass == null) {
            Logger.log("OaidHelper", "OAID read class create failed");
            // Marked initialized even on failure, so the library and class lookups are not
            // repeated on every getOaid call.
            initialized = true;
            return;
        }

        if (initCertMethod != null) {
            // A certificate set through setCertInfo takes precedence. When it is null or empty the
            // asset file is read, and even an empty result is still passed to InitCert, whose
            // exceptions are only logged.
            try {
                String certInfo = OaidHelper.certInfo;
                if (TextUtils.isEmpty(certInfo)) {
                    Logger.log("OaidHelper", "not set OAID certInfo before init, so try to load assets certInfo");
                    certInfo = loadPemFromAssets(context);
                    if (TextUtils.isEmpty(certInfo)) {
                        Logger.log("OaidHelper", "load OAID certInfo from asset is fail");
                    }
                }
                initCertMethod.invoke(null, context, certInfo);
            } catch (Exception e) {
                Logger.log("OaidHelper", "InitCert exception: " + e.getMessage());
            }
        }
        initialized = true;
    }

    private static volatile boolean initialized;

    /**
     * Empty until a listener callback stores a value; getOaid checks this emptiness to decide
     * whether to call the SDK.
     */
    private static volatile String oaid = "";

    /**
     * Filled by loadLibraries; libraryClass stays null for the first layout tried, and
     * initCertMethod stays null when the helper has no InitCert.
     */
    private static Class<?> sdkHelperClass;
    private static Class<?> libraryClass;
    private static Class<?> listenerClass;
    private static Class<?> supplierClass;
    private static Method initCertMethod;

    /**
     * 加载 msaoaidsec，并反射查找当前引入的 OAID SDK 版本对应的类
     */
    private static void loadLibraries() {
        try {
            Logger.log("OaidHelper", "start load msaoaidsec");
            // A failed native load is only logged; class lookup still goes ahead.
            System.loadLibrary("msaoaidsec");
        } catch (Throwable t) {
            Logger.log("OaidHelper", "Load msaoaidsec failed, error: " + t.getMessage());
        }
        try {
            Logger.log("OaidHelper", "start reflection MdidSdkHelper");
            // Without the helper class nothing else is looked up, so listener and supplier stay
            // null and getOaid returns an empty string.
            sdkHelperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
        } catch (Throwable t) {
            Logger.log("OaidHelper", "reflection MdidSdkHelper failed, error: " + t.getMessage());
            return;
        }
        try {
            initCertMethod = sdkHelperClass.getMethod("InitCert", Context.class, String.class);
        } catch (NoSuchMethodException notFound) {
            Logger.log("OaidHelper", "not found InitCert method, so not need load cert");
        }
        // Layouts are tried in the order shown, and the next is tried only when a class of the
        // previous one fails to load.
        try {
            /*
             * oaid sdk 1.0.22/23
             */
            listenerClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            supplierClass = Class.forName("com.bun.miitmdid.interfaces.IdSupplier");
        } catch (Exception e25) {
            Logger.log("OaidHelper", "1.0.22/23 version not found");
            try {
                /*
                 * oaid sdk 1.0.13 - 1.0.21
                 */
                listenerClass = Class.forName("com.bun.supplier.IIdentifierListener");
                supplierClass = Class.forName("com.bun.supplier.IdSupplier");
                libraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            } catch (Exception e15) {
                Logger.log("OaidHelper", "1.0.13 - 1.0.21 version not found");
                try {
                    /*
                     * oaid sdk 1.0.5 - 1.0.13
                     */
                    listenerClass = Class.forName("com.bun.miitmdid.core.IIdentifierListener");
                    supplierClass = Class.forName("com.bun.miitmdid.supplier.IdSupplier");
                    libraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
                } catch (Exception e5) {
                    Logger.log("OaidHelper", "1.0.5 - 1.0.13 version not found");
                }
            }
        }
    }

    /**
     * load oaid cert file from assets.
     * @param context Context
     * @return certificate.pem corresponding to x509 pem format, a string
     */
    public static String loadPemFromAssets(Context context) {
        try {
            Logger.log("OaidHelper", "start loadPemFromAssetFile");
            // The asset is named after the app package, so package a.b expects a.b.cert.pem in
            // assets.
            String filename = context.getPackageName() + ".cert.pem";
            try (InputStream is = context.getAssets().open(filename);
                 BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                StringBuilder builder = new StringBuilder();
                String line;
                // Each line is re-terminated with a newline, so a three-line file yields three
                // newlines; any failure, including a missing asset, returns an empty string.
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                    builder.append('\n');
                }
                return builder.toString();
            }
        } catch (Exception e) {
            Logger.log("OaidHelper", "loadPemFromAssetFile failed, error: " + e.getMessage());
            return "";
        }
    }

    /**
     * Read only inside initCert, which runs once, so it must be set before the first getOaid to
     * reach the SDK.
     */
    private static volatile String certInfo;

    /**
     * 设置 oaid SDK 提供方证书信息
     * Set Oaid certificate.pem, with x509 pem format
     * @param value string
     */
    public static void setCertInfo(String value) {
        certInfo = value;
    }

    /**
     * InvocationHandler behind the proxy listener. It answers two callback spellings. OnSupport
     * carries a support flag and a supplier, and the OAID is read only when the flag is true;
     * onSupport carries the supplier alone. Both paths, and any exception while reading, count the
     * latch down so getOaid stops waiting. Other methods return null.
     */
    static class IdentifierListenerHandler implements InvocationHandler {

        private final CountDownLatch latch;

        public IdentifierListenerHandler(final CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                if ("OnSupport".equals(method.getName())) {
                    if (((Boolean) args[0]).booleanValue()) {
                        Method getOAID = supplierClass.getDeclaredMethod("getOAID");
                        // getOAID is looked up on the supplier interface and invoked on the
                        // supplier instance the SDK passed.
                        oaid = (String) getOAID.invoke(args[1]);
                        Logger.log("OaidHelper", "oaid:" + oaid);
                    }
                    // countDown to release the await()
                    latch.countDown();
                } else if ("onSupport".equals(method.getName())) {
                    Method getOAID = supplierClass.getDeclaredMethod("getOAID");
                    oaid = (String) getOAID.invoke(args[0]);
                    Logger.log("OaidHelper", "oaid:" + oaid);
                    // countDown to release the await()
                    latch.countDown();
                }
            } catch (Throwable t) {
                Logger.log("OaidHelper", "IdentifyListenerHandler invoke exception: " + t.getMessage());
                // countDown to release the await()
                latch.countDown();
            }
            return null;
        }
    }
}
