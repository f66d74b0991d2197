/*
 * TrackerClient is another name for EventReporter, not a separate type.
 */
package tracker

typealias TrackerClient = tracking.EventReporter
