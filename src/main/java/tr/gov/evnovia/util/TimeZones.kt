/*
 * Past periods as negative day counts, matching getStartDate's day offset.
 */
package tr.gov.evnovia.util

enum class TimeZones(val diff: Long) {
    OneDay(-1),
    OneWeek(-7),
    OneMonth(-30),
    ThreeMonths(-90),
    SixMonths(-180),
    OneYear(-365),
    TwoYears(-730),
    FiveYears(-1825)
}
