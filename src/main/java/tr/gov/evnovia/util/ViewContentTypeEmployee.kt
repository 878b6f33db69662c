/*
 * Five constants distinguishing the kinds of employee reports viewed.
 */
package tr.gov.evnovia.util

enum class ViewContentTypeEmployee {
    PermissionReport,
    SeniorityReport,
    BiographyReport,
    PlainBiographyReport,
    KaymakamAdayiTanitimKartiReport
}
