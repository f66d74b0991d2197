/*
 * findMethod loads the class and delegates to getMethod, which finds public methods only,
 * inherited ones included. invoke returns null for failures, void methods and null results alike.
 */
package reflection

import java.lang.reflect.Method

/** Reflection lookups and calls that give null instead of throwing. */
object ReflectionUtils {
    @JvmStatic
    fun findMethod(className: String, name: String, vararg types: Class<*>): Method? =
        runCatching { getMethod(Class.forName(className), name, *types) }.getOrNull()

    @JvmStatic
    fun getMethod(cls: Class<*>, name: String, vararg types: Class<*>): Method? =
        runCatching { cls.getMethod(name, *types) }.getOrNull()

    @JvmStatic
    fun invoke(target: Any?, method: Method, vararg args: Any?): Any? =
        runCatching { method.invoke(target, *args) }.getOrNull()
}
