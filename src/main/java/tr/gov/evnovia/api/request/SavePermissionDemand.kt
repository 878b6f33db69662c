/*
 * Data holder whose properties are all nullable; Gson writes each one under its @SerializedName
 * key, so unset values are left out of the JSON by default.
 */
package tr.gov.evnovia.api.request

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SavePermissionDemand(

    @SerializedName("IzinTipNo")
    var izinTipNo: Int?,
    @SerializedName("AltIzinTuru")
    var altIzinTuru: Int?,
    @SerializedName("BaslamaTarih")
    var baslamaTarih: String?,
    @SerializedName("IzinSure")
    var izinSure: Int?,
    @SerializedName("TelefonNo")
    var telefonNo: String?,
    @SerializedName("YolIzni")
    var yolIzni: Int?,
    @SerializedName("Aciklama")
    var aciklama: String?,
    @SerializedName("Adres")
    var adres: String?,
    @Expose
    @SerializedName("UlkeKey")
    var ulkeKey: Int?,
    @Expose
    @SerializedName("CografiKey")
    var cografiKey: Int?,
    @Expose
    @SerializedName("YerineBakacakKisiKey")
    var yerineBakacakKisiKey: Int?

) : BaseParamObject()
