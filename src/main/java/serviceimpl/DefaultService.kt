package serviceimpl

import antiaddict.AntiAddictService
import bizservice.ComplianceService
import core.AccountRepository
import core.CoreService
import deviceid.AdvertisingIdProvider
import deviceid.OaidProvider
import health.HealthService
import org.json.JSONObject
import reporting.ReporterProvider
import service.Service
import java.util.concurrent.ConcurrentHashMap

/**
 * The one core service. Every tracker it creates stores its events locally, marked with the user
 * id and the user properties set here.
 */
class DefaultService : Service, CoreService, ReporterProvider, AccountRepository, ComplianceService,
    HealthService, AntiAddictService {

    @Volatile
    private var userId: String? = null
    private val userInfo = ConcurrentHashMap<String, String>()

    override fun createTracker(name: String, version: String) = DefaultTracker(name, version, this)

    override fun createReporter(name: String, version: String) = createTracker(name, version)

    override fun createLogger(name: String, version: String) = createTracker(name, version)

    override fun updateToken(token: String?) {
        // The token would only authorise an upload, and events are kept on the device.
    }

    override fun setUserId(userId: String) {
        this.userId = userId
    }

    override fun updateUserInfo(info: Map<String, String>) {
        userInfo.putAll(info)
    }

    /**
     * The OAID when there is one, else the advertising id, else "".
     */
    override fun getIdentifier(): String {
        val oaid = OaidProvider.instance.fetchOaid()
        if (!oaid.isNullOrEmpty()) return oaid
        return AdvertisingIdProvider.instance.advertisingId.id ?: ""
    }

    internal fun eventProperties(properties: Map<String, String>, version: String): JSONObject {
        val json = JSONObject(properties)
        userInfo.forEach { (key, value) -> json.put(key, value) }
        json.put("user_id", userId)
        json.put("sdk_version", version)
        return json
    }
}
