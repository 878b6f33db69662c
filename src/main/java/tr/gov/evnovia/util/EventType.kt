/*
 * Defines the two event kinds as plain enum constants without extra data.
 */
package tr.gov.evnovia.util

enum class EventType {
    GeriGonder,
    ParaflaGonder
}
