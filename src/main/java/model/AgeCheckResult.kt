package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of the age check: the age code (-1 when unknown), the daily time limit and whether the
 * user passed the adult check.
 */
@Serializable
class AgeCheckResult(
    @SerialName("age_info") val ageInfo: AgeInfo? = null,
    @SerialName("time_limit") val timeLimit: TimeLimit? = null,
    @SerialName("adult_check") val adultCheck: AdultCheck? = null
) {
    @Serializable
    class AgeInfo(val code: Int? = null, val adult: Boolean? = null)

    @Serializable
    class TimeLimit(val minutes: Int? = null)
}
