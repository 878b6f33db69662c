/*
 * Describes one alert entry that Gson reads from a dashboard response, passed between Android
 * components as a Parcelable.
 */
package tr.gov.evnovia.api.response.dashboard

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Alert(
    @SerializedName("EvrakKey")
    var evrakKey: Int?,
    @SerializedName("EvrakNo")
    var evrakNo: Int?,
    @SerializedName("EvrakUyariKey")
    var evrakUyariKey: Int?,
    @SerializedName("Konu")
    var konu: String?,
    @SerializedName("SonUyariTarihi")
    var sonUyariTarihi: String?,
    @SerializedName("UyariTarihi")
    var uyariTarihi: String?
) : BaseEntity(), Parcelable
