/*
 * Reads and writes strings and ints in SharedPreferences through the kit's context. The scoped
 * calls prefix the key with the user id and use the compliance file, save and load use that file
 * without a prefix, and the fileName overloads address any file. Every write uses apply, so a read
 * right after sees the value, but the disk write happens later.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import com.taptap.sdk.kit.internal.TapTapKit
import compliance.UserScope

/**
 * Key-values in SharedPreferences: per-user and plain values in the compliance file, and values in
 * a named file.
 */
object KeyValueStore {
    private const val FILE = "tap_compliance_store"

    private fun prefs(fileName: String = FILE): SharedPreferences =
        TapTapKit.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    /**
     * For userId 42 and key limit, the stored key is 42_limit, so each user has separate values.
     */
    private fun UserScope.key(key: String) = "${userId}_$key"

    fun putString(key: String, value: String, scope: UserScope) = prefs().edit().putString(scope.key(key), value).apply()

    fun putInt(key: String, value: Int, scope: UserScope) = prefs().edit().putInt(scope.key(key), value).apply()

    fun getString(key: String, default: String, scope: UserScope): String? = prefs().getString(scope.key(key), default)

    fun getInt(key: String, default: Int, scope: UserScope) = prefs().getInt(scope.key(key), default)

    fun save(key: String, value: String) = prefs().edit().putString(key, value).apply()

    /**
     * Returns null when the key was never saved.
     */
    fun load(key: String): String? = prefs().getString(key, null)

    /** A null value removes the key. */
    fun putString(key: String, value: String?, fileName: String) = prefs(fileName).edit().putString(key, value).apply()

    fun getString(key: String, fileName: String): String? = prefs(fileName).getString(key, null)

    fun remove(key: String, fileName: String) = prefs(fileName).edit().remove(key).apply()
}
