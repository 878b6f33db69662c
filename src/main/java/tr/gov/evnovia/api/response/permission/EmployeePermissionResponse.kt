/*
 * Gson fills these properties from JSON using the @SerializedName keys. Every field is nullable
 * except izinKey. altIzinTuruAdi is typed Any?, so it accepts whatever JSON value arrives under
 * that key.
 */
package tr.gov.evnovia.api.response.permission

import com.google.gson.annotations.SerializedName

data class EmployeePermissionResponse(
        @SerializedName("AltIzinTuruAdi") var altIzinTuruAdi: Any?,
        @SerializedName("BaslamaTarihi") var baslamaTarihi: String?,
        @SerializedName("BitisTarihi") var bitisTarihi: String?,
        @SerializedName("IzinDurumTipAdi") var izinDurumTipAdi: String?,
        @SerializedName("IzinDurumTipNo") var izinDurumTipNo: Int?,
        @SerializedName("IzinKey") var izinKey: Int,
        @SerializedName("IzinOnayDurumTipAdi") var izinOnayDurumTipAdi: String?,
        @SerializedName("IzinOnayDurumTipNo") var izinOnayDurumTipNo: Int?,
        @SerializedName("IzinTipAdi") var izinTipAdi: String?,
        @SerializedName("KisiKey") var kisiKey: Int?
)
