package compliance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import log.Logger

/** The scope of the anti-addiction work; each launch names its dispatcher. */
val complianceScope = CoroutineScope(SupervisorJob())

fun complianceLog(message: String) = Logger.logd("TapComplianceLog", message)
