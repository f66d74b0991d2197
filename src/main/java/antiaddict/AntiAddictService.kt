package antiaddict

/**
 * Adds user properties to every later tracked event.
 */
interface AntiAddictService {
    fun updateUserInfo(info: Map<String, String>)
}
