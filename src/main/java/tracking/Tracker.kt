/*
 * Records named actions with string properties; DefaultTracker stores each one as an event.
 */
package tracking

interface Tracker {
    fun track(action: String, properties: Map<String, String>)
}
