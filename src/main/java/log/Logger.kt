/*
 * Every name is an alias routed to one of four Log levels: d, logd, both debug forms and both log
 * forms write Log.d; info writes Log.i; w and warn write Log.w; e, error, logE, logError,
 * logThrowable and logException write Log.e. @JvmStatic lets Java call them as static methods, and
 * @JvmOverloads gives Java the shorter argument lists.
 */
package log

import android.util.Log

/**
 * The one logger of the SDK pieces; every form writes to android.util.Log. A null tag becomes
 * "TapLog", and the forms without a tag log under "TapComplianceLog".
 */
object Logger {
    private const val DEFAULT_TAG = "TapLog"
    private const val COMPLIANCE_TAG = "TapComplianceLog"

    @JvmStatic
    fun d(tag: String?, msg: Any?) {
        // msg.toString() on null gives the text "null", so a null message still logs.
        Log.d(tag ?: DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun logd(tag: String?, msg: String?) = d(tag, msg)

    @JvmStatic
    fun debug(tag: String?, msg: String?) = d(tag, msg)

    @JvmStatic
    fun debug(msg: String?) = d(COMPLIANCE_TAG, msg)

    @JvmStatic
    fun log(tag: String?, msg: String?) = d(tag, msg)

    @JvmStatic
    fun log(msg: String?) = d(COMPLIANCE_TAG, msg)

    @JvmStatic
    fun info(tag: String?, msg: String?) {
        Log.i(tag ?: DEFAULT_TAG, msg.toString())
    }

    @JvmStatic
    fun w(tag: String?, msg: String?) = warn(tag, msg)

    @JvmStatic
    @JvmOverloads
    fun warn(tag: String?, msg: String?, throwable: Throwable? = null) {
        // A null throwable logs just the message.
        Log.w(tag ?: DEFAULT_TAG, msg.toString(), throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, message: String? = null, throwable: Throwable? = null) {
        // With no message, the throwable's toString() becomes the message; if both are null, the
        // text is "null".
        Log.e(tag ?: DEFAULT_TAG, message ?: throwable.toString(), throwable)
    }

    @JvmStatic
    fun e(tag: String?, throwable: Throwable?) = e(tag, null, throwable)

    @JvmStatic
    @JvmOverloads
    fun error(tag: String?, message: String? = null, throwable: Throwable? = null) = e(tag, message, throwable)

    @JvmStatic
    fun error(tag: String?, cause: Throwable?) = e(tag, null, cause)

    @JvmStatic
    @JvmOverloads
    fun logE(tag: String?, message: String? = null, throwable: Throwable? = null) = e(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun logError(tag: String?, message: String? = null, throwable: Throwable? = null) = e(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun logThrowable(tag: String?, message: String? = null, throwable: Throwable? = null) = e(tag, message, throwable)

    @JvmStatic
    fun logException(tag: String?, throwable: Throwable?) = e(tag, null, throwable)
}
