/*
 * Reports the SDK version, the same string ComplianceHttp gives HttpClient.
 */
package core

object SdkInfo {
    fun sdkVersionName(): String = "4.4.2"
}
