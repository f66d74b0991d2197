/*
 * Holds one recorded event: a type, an optional name, a random UUID, a creation time and a JSON
 * object of properties. The public constructor stamps the UUID and the current time. On Java
 * serialization, writeReplace swaps in a SerializationProxy, and its readResolve rebuilds the bean
 * through the private constructor by reparsing the JSON text. Equality and hashing use the four
 * identity fields but ignore the properties.
 */
package com.taptap.sdk.db.event.model

import androidx.annotation.Keep
import androidx.annotation.RestrictTo
import app.store.StoreItem
import log.Logger
import java.io.Serializable
import java.util.Objects
import java.util.UUID
import org.json.JSONObject

@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class TapEventBean : StoreItem<TapEventBean> {

  val eventType: String
  val eventName: String?
  val eventUUID: String
  val timeMillis: Long
  var properties: JSONObject

  private constructor(eventType: String, eventName: String?,
      eventUUID: String, timeMillis: Long, jsonString: String) {
    this.eventType = eventType
    this.eventName = eventName
    this.eventUUID = eventUUID
    this.timeMillis = timeMillis
    // A string that fails to parse gives an empty properties object instead of failing
    // deserialization, and the error is only logged.
    try {
      this.properties = JSONObject(jsonString)
    } catch (e: Exception) {
      this.properties = JSONObject()
      Logger.e(TAG, e)
    }
  }

  constructor(eventType: String, eventName: String?, properties: JSONObject?) {
    this.eventType = eventType
    this.eventName = eventName
    this.eventUUID = UUID.randomUUID().toString()
    this.timeMillis = System.currentTimeMillis()
    // A null argument becomes an empty object, so properties is never null.
    this.properties = properties ?: JSONObject()
  }

  // Serialized through a proxy that keeps the properties as a JSON string
  private fun writeReplace(): Any {
    return SerializationProxy(eventType, eventName, eventUUID, timeMillis,
        properties.toString())
  }

  /**
   * Sorts by creation time alone, so two distinct events from the same millisecond compare as 0
   * while equals stays false.
   */
  override fun compareTo(other: TapEventBean): Int {
    return timeMillis.compareTo(other.timeMillis)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is TapEventBean) return false

    if (eventType != other.eventType) return false
    if (eventName != other.eventName) return false
    if (eventUUID != other.eventUUID) return false
    if (timeMillis != other.timeMillis) return false

    return true
  }

  override fun hashCode(): Int {
    return Objects.hash(eventType, eventName, eventUUID, timeMillis)
  }

  override fun toString(): String {
    // Shows only the properties, so events with equal properties print alike.
    return properties.toString()
  }

  @Keep
  class SerializationProxy(val eventType: String, val eventName: String?,
      val eventUUID: String, val timeMillis: Long, val jsonString: String) : Serializable {

    private fun readResolve(): Any {
      return TapEventBean(
          eventType, eventName, eventUUID, timeMillis, jsonString
      )
    }

    companion object {
      private const val serialVersionUID = 20230323002L
    }
  }

  companion object {
    private const val TAG = "TapEventBean"
  }
}
