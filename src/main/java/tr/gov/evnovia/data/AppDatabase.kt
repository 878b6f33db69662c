/*
 * Declares an empty abstract class with no members or state.
 */
package tr.gov.evnovia.data

abstract class AppDatabase  {
}
