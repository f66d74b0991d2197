/*
 * Every nested level has a null default, so a response missing any object decodes with null there,
 * and readers null-check down the chain, e.g. localConfig?.uiConfig?.limitTips?.timeUpTip?.title.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-user anti-addiction config: the limit tips and the holiday dates (yyyy-MM-dd).
 */
@Serializable
class UserAntiConfig(
    @SerialName("local_config") val localConfig: LocalConfig? = null,
    val holidays: List<String> = emptyList()
) {
    @Serializable
    class LocalConfig(@SerialName("ui_config") val uiConfig: UiConfig? = null)

    @Serializable
    class UiConfig(@SerialName("limit_tips") val limitTips: LimitTips? = null)

    @Serializable
    class LimitTips(
        @SerialName("time_up_tip") val timeUpTip: Tip? = null,
        @SerialName("remaining_tip") val remainingTip: Tip? = null
    )

    /**
     * Either text may be absent and then stays null.
     */
    @Serializable
    class Tip(val title: String? = null, val description: String? = null)
}
