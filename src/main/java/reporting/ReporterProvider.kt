/*
 * Factory building an EventReporter for a given name and version.
 */
package reporting

import tracking.EventReporter

interface ReporterProvider {
    fun createReporter(name: String, version: String): EventReporter
}
