/*
 * Three constants that tag the kind of search in use.
 */
package tr.gov.evnovia.util

enum class SearchType {
    PERSONEL,
    SEHIR,
    ULKE
}
