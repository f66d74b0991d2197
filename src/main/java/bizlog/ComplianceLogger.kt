/*
 * Lets compliance reporting use the tracking Tracker under its own name.
 */
package bizlog

typealias ComplianceLogger = tracking.Tracker
