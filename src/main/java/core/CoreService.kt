/*
 * The core service as tracking and device identification see it.
 */
package core

import androidx.annotation.WorkerThread
import tracking.Tracker

interface CoreService {
    fun createTracker(name: String, version: String): Tracker

    @WorkerThread
    fun getIdentifier(): String
}
