/*
 * Header row kinds; HeaderModel parcels these by constant name.
 */
package tr.gov.evnovia.util

enum class HeaderModelType {
    HAVALE_IC_BIRIM,
    HAVALE_DIS_BIRIM,
    HAVALE_PERSONEL,
    ARK_SIGNER_RESULT,
    ARK_SIGNER_ERROR
}
