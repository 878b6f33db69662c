/*
 * Wraps one HavaleBilgisi under the JSON key HavaleBilgisi as a parameter object.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.SerializedName

data class Havale(
    @SerializedName("HavaleBilgisi")
    var havaleBilgisi: HavaleBilgisi
) : BaseParamObject()
