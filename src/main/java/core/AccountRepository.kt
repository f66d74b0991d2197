package core

import tracker.TrackerClient

/**
 * The core service as login sees it.
 */
interface AccountRepository {
    fun createTracker(name: String, version: String): TrackerClient?

    fun updateToken(token: String?)
}
