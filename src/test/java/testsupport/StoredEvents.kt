package testsupport

import android.content.Context
import com.taptap.sdk.db.event.model.TapEventBean
import java.io.File
import java.io.ObjectInputStream

/** The events in the event store's file, oldest first; none while it is missing or half written. */
@Suppress("UNCHECKED_CAST")
fun eventsInStore(context: Context): List<TapEventBean> = try {
    ObjectInputStream(File(context.filesDir, "TapDBEventStore").inputStream()).use { it.readObject() as List<TapEventBean> }
} catch (e: Exception) {
    emptyList()
}
