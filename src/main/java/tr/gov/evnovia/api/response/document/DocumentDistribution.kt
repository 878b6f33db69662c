/*
 * Holds two nullable strings that Gson fills from the JSON keys in the annotations, and lets
 * Android send them through a Parcel. writeToParcel writes both in declaration order, and the
 * Parcel constructor reads them back in that same order, so the two must always change together.
 */
package tr.gov.evnovia.api.response.document

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class DocumentDistribution(
    @SerializedName("GeregiBilgiTipNoUzunAd")
    var geregiBilgiTipNoUzunAd: String?,
    @SerializedName("GonderilenYerUzunAd")
    var gonderilenYerUzunAd: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    ) {
    }

    /**
     * The write order must match the reads in the Parcel constructor; a null field is written as a
     * null string.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(geregiBilgiTipNoUzunAd)
        parcel.writeString(gonderilenYerUzunAd)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DocumentDistribution> {
        override fun createFromParcel(parcel: Parcel): DocumentDistribution {
            return DocumentDistribution(parcel)
        }

        override fun newArray(size: Int): Array<DocumentDistribution?> {
            return arrayOfNulls(size)
        }
    }
}
