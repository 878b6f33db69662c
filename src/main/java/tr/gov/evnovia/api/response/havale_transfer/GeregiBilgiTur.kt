/*
 * Gson maps the JSON keys Adi and GeregiBilgiTurNo onto these two fields.
 */
package tr.gov.evnovia.api.response.havale_transfer

import com.google.gson.annotations.SerializedName

data class GeregiBilgiTur(
    @SerializedName("Adi")
    var adi: String,
    @SerializedName("GeregiBilgiTurNo")
    var geregiBilgiTurNo: Int
)
