/*
 * Declares an empty interface with no methods for implementers to provide.
 */
package tr.gov.evnovia.data

interface UserDao {
}
