/*
 * Receives named actions with string properties; DefaultTracker stores each one as an event.
 */
package tracking

interface EventReporter {
    fun report(action: String, properties: Map<String, String>)
}
