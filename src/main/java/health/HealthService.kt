package health

/**
 * Sets the user that later tracked events belong to.
 */
interface HealthService {
    fun setUserId(userId: String)
}
