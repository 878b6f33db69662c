/*
 * Holds one record of a JSON response, with Gson mapping each capitalized key named in
 * @SerializedName onto its Kotlin property.
 */
package tr.gov.evnovia.api.response.autobahn

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so callers must handle a key missing from the JSON arriving as null.
 */
data class Autobahn(
    @SerializedName("AktifMi")
    var aktifMi: Boolean?,
    @SerializedName("BagliOtobanDisKurumKey")
    var bagliOtobanDisKurumKey: Int?,
    @SerializedName("BirimAdi")
    var birimAdi: String?,
    @SerializedName("BirimKey")
    var birimKey: Int?,
    @SerializedName("KurumKimlikKodu")
    var kurumKimlikKodu: String?,
    @SerializedName("KurumKisaltma")
    var kurumKisaltma: String?,
    @SerializedName("OtobanDisKurumKey")
    var otobanDisKurumKey: Int?,
    @SerializedName("OtobanGelenGidenEntegrasyonTuru")
    var otobanGelenGidenEntegrasyonTuru: Int?
)
