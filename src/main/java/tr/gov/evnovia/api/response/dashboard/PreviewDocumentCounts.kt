/*
 * Carries nine document counts that Gson parses from JSON, each keyed by its SerializedName, and
 * passes them between Android components as a Parcel. Every property is a non-null Int, so
 * writeToParcel writes nine plain Ints with no presence flags. The Parcel constructor, reached
 * through CREATOR, reads them back by position.
 */
package tr.gov.evnovia.api.response.dashboard

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PreviewDocumentCounts(
    @SerializedName("CountOfDocumentsToBeProcessed") var countOfDocumentsToBeProcessed: Int,
    @SerializedName("EImzaBekleyenIB") var eImzaBekleyenIB: Int,
    @SerializedName("GelenIslemiSurenIB") var gelenIslemiSurenIB: Int,
    @SerializedName("HavaleOnayiBekleyenIB") var havaleOnayiBekleyenIB: Int,
    @SerializedName("HavaleOnayiBekleyenOIB") var havaleOnayiBekleyenOIB: Int,
    @SerializedName("ImzaBekleyenIB") var imzaBekleyenIB: Int,
    @SerializedName("ImzaBekleyenOIB") var imzaBekleyenOIB: Int,
    @SerializedName("ParafBekleyenIB") var parafBekleyenIB: Int,
    @SerializedName("ParafBekleyenOIB") var parafBekleyenOIB: Int
) : Parcelable {
    /**
     * Values are matched by position only, so the read order must equal the write order in
     * writeToParcel. Swapping two lines would silently put, for example, the imzaBekleyenIB count
     * into imzaBekleyenOIB.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(countOfDocumentsToBeProcessed)
        parcel.writeInt(eImzaBekleyenIB)
        parcel.writeInt(gelenIslemiSurenIB)
        parcel.writeInt(havaleOnayiBekleyenIB)
        parcel.writeInt(havaleOnayiBekleyenOIB)
        parcel.writeInt(imzaBekleyenIB)
        parcel.writeInt(imzaBekleyenOIB)
        parcel.writeInt(parafBekleyenIB)
        parcel.writeInt(parafBekleyenOIB)
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PreviewDocumentCounts> {
        override fun createFromParcel(parcel: Parcel): PreviewDocumentCounts {
            return PreviewDocumentCounts(parcel)
        }

        override fun newArray(size: Int): Array<PreviewDocumentCounts?> {
            return arrayOfNulls(size)
        }
    }
}
