/*
 * Each constant carries a position equal to its declaration index, starting at 0.
 */
package tr.gov.evnovia.util

enum class SegmentTypes(val position: Int) {
    Gorev(0),
    Bildirim(1),
    Uyari(2)
}
