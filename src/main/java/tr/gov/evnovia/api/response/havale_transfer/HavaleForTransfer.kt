/*
 * Gson fills this response from JSON whose capitalised keys match the lists and message below. The
 * Birimler, DisBirimler and Personeller keys all decode into the same Birimler element type.
 */
package tr.gov.evnovia.api.response.havale_transfer

import com.google.gson.annotations.SerializedName

data class HavaleForTransfer(
    @SerializedName("Birimler")
    var birimler: List<Birimler>,
    @SerializedName("DisBirimler")
    var disBirimler: List<Birimler>,
    @SerializedName("EvrakKeyList")
    var evrakKeyList: List<Int>,
    @SerializedName("GeregiBilgiTurList")
    var geregiBilgiTurList: List<GeregiBilgiTur>,
    @SerializedName("Personeller")
    var personeller: List<Birimler>,
    @SerializedName("ResultMessage")
    var resultMessage: String
)
