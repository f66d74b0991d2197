/*
 * Fulfils DBHelper by queuing each event on DBEventStore's single worker.
 */
package dbhelper

import com.taptap.sdk.db.event.model.TapEventBean
import coreapi.DBHelper
import dbevent.DBEventStore

class DBHelperImpl : DBHelper {
    override fun addEvent(event: TapEventBean) = DBEventStore.add(event)
}
