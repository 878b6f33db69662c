/*
 * Three operation constants: Rejection, SendBack and Delete.
 */
package tr.gov.evnovia.util

enum class PermissionOperationType {
    Rejection,
    SendBack,
    Delete
}
