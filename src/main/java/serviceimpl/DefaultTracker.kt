/*
 * Turns each track or report call into a locally stored event. The tracker's name becomes the
 * event type, the action becomes the event name, and DefaultService merges the properties with the
 * user info, user id and sdk version.
 */
package serviceimpl

import com.taptap.sdk.db.event.model.TapEventBean
import coreapi.DBHelper
import log.Logger
import org.koin.core.context.GlobalContext
import tracking.EventReporter
import tracking.Tracker

/**
 * Stores each event as a TapEventBean through the DB module; nothing is uploaded.
 */
class DefaultTracker(
    private val name: String,
    private val version: String,
    private val service: DefaultService
) : Tracker, EventReporter {

    override fun track(action: String, properties: Map<String, String>) = store(action, properties)

    override fun report(action: String, properties: Map<String, String>) = store(action, properties)

    private fun store(action: String, properties: Map<String, String>) {
        val event = TapEventBean(name, action, service.eventProperties(properties, version))
        // getOrNull is null before Koin starts and also when no module binds a DBHelper, so events
        // sent that early are logged and dropped rather than kept.
        val helper = GlobalContext.getOrNull()?.getOrNull<DBHelper>()
        if (helper == null) {
            Logger.debug("TapTracker", "no event store, dropped $name $action")
            return
        }
        helper.addEvent(event)
    }
}
