/*
 * Gson-mapped reply record whose three String fields may be null, while the two Int fields and the
 * Boolean may not.
 */
package tr.gov.evnovia.api.response

import com.google.gson.annotations.SerializedName

data class EmployeeReport(
    @SerializedName("Aciklama")
    var aciklama: String?,
    @SerializedName("AdiSoyadi")
    var adiSoyadi: String?,
    @SerializedName("AktifMi")
    var aktifMi: Boolean,
    @SerializedName("KisiKey")
    var kisiKey: Int,
    @SerializedName("UnvanKoduNo")
    var unvanKoduNo: Int,
        @SerializedName("TelefonNo")
    var telefonNo: String?
)
