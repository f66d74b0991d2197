package dbevent

import android.content.Context
import app.store.DataStore
import com.taptap.sdk.db.event.model.TapEventBean
import options.MergedSdkOptions
import sdk.ModuleInitializer
import java.util.concurrent.Executors

/**
 * Opens the event store at start-up. The store is used on one worker thread only, so events are
 * added in the order they come.
 */
class DBEventStore : ModuleInitializer {

    override fun initialize(context: Context, options: MergedSdkOptions) {
        worker.execute { store = DataStore(context, FILE_NAME, CAPACITY, SIZE) }
    }

    companion object {
        private const val FILE_NAME = "TapDBEventStore"
        private const val CAPACITY = 1000
        private const val SIZE = 1024L * 1024
        private val worker = Executors.newSingleThreadExecutor()

        @Volatile
        private var store: DataStore<TapEventBean>? = null

        /**
         * When the store is full, the oldest event makes room.
         */
        fun add(event: TapEventBean) {
            worker.execute { store?.add(event) }
        }
    }
}
