/*
 * Three constants naming ways a version update may be handled.
 */
package tr.gov.evnovia.util

enum class VersionUpdate {
    FORCE,
    DO_NOT_FORCE,
    DO_NOTHING
}
