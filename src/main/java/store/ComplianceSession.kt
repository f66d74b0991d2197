package store

import callback.LoginCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import compliance.identity.ConfigApi
import model.RealNameResult
import model.UserAntiConfig

/**
 * The anti-addiction session of the verified user: its id, sent with the user info, and its
 * compliance result.
 */
object ComplianceSession {
    @Volatile
    private var sessionId = ""

    fun saveSessionId(id: String) {
        sessionId = id
    }

    fun sessionId(): String = sessionId

    /**
     * Fetches the user's anti-addiction config (limit tips, holidays) and then the compliance
     * result, unless that fetch found the token rejected (9001). The callback gets
     * (restricted, result) on the main thread.
     */
    fun requestComplianceResult(callback: LoginCallback<Pair<Boolean, RealNameResult>>) {
        val resultCallback = object : LoginCallback<RealNameResult> {
            override fun onSuccess(result: RealNameResult) = callback.onSuccess(result.restricted to result)

            override fun onFailure(exception: TapTapException) = callback.onFailure(exception)
        }
        ConfigApi.fetchUserAntiConfig(object : LoginCallback<UserAntiConfig> {
            override fun onSuccess(result: UserAntiConfig) {
                ConfigApi.fetchComplianceResult(resultCallback)
            }

            override fun onFailure(exception: TapTapException) {
                ConfigApi.fetchComplianceResult(resultCallback)
            }
        })
    }
}
