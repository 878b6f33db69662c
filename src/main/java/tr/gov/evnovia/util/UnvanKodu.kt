/*
 * Holds one constant paired with its numeric code.
 */
package tr.gov.evnovia.util

enum class UnvanKodu(val code: Int) {
    KaymakamAdayi(422500)
}
