/*
 * Holds one optional BirimAdi string, made Parcelable by @Parcelize so it can travel in a Bundle.
 */
package tr.gov.evnovia.api.response.login

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class BagliBirim(
    @SerializedName("BirimAdi")
    var birimAdi: String? = null,
) : Parcelable
