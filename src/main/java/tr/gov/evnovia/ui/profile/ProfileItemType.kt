/*
 * Row kinds that choose each profile row's layout and styling.
 */
package tr.gov.evnovia.ui.profile

enum class ProfileItemType {
    BIRIM, E_IMZA, BILDIRIM, OTHER, HEADER
}
