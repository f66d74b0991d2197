package coreapi

import com.taptap.sdk.db.event.model.TapEventBean

/**
 * The DB module's entry for storing events.
 */
interface DBHelper {
    fun addEvent(event: TapEventBean)
}
