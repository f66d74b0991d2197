/*
 * Immutable purchase record: numeric amount, nullable order and payment details, and a JSON
 * properties object.
 */
package com.taptap.sdk.core

import androidx.annotation.Keep
import org.json.JSONObject

@Keep
data class TapTapPurchasedEvent(
    val orderId: String?,
    val productName: String?,
    val amount: Double,
    val currencyType: String?,
    val paymentMethod: String?,
    val properties: JSONObject?
)
