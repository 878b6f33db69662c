/*
 * Wraps one status value whose type must be Boolean; as a data class it compares by that value.
 */
package tr.gov.evnovia.util

data class Event<T : Boolean>(
    var status: T
)
