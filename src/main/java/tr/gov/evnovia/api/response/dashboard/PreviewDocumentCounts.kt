package tr.gov.evnovia.api.response.dashboard

import android.os.Parcel
import android.os.Parcelable

data class PreviewDocumentCounts(
    var CountOfDocumentsToBeProcessed: Int,
    var EImzaBekleyenIB: Int,
    var GelenIslemiSurenIB: Int,
    var HavaleOnayiBekleyenIB: Int,
    var HavaleOnayiBekleyenOIB: Int,
    var ImzaBekleyenIB: Int,
    var ImzaBekleyenOIB: Int,
    var ParafBekleyenIB: Int,
    var ParafBekleyenOIB: Int
) : Parcelable {
    /**
     * The nine ints are read back in declaration order, which must match the write order below.
     * Swapping two lines silently swaps their counts instead of failing.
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

    /**
     * Every field is a non-null Int, so no null flags are needed. Each field is always exactly one
     * int in the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(CountOfDocumentsToBeProcessed)
        parcel.writeInt(EImzaBekleyenIB)
        parcel.writeInt(GelenIslemiSurenIB)
        parcel.writeInt(HavaleOnayiBekleyenIB)
        parcel.writeInt(HavaleOnayiBekleyenOIB)
        parcel.writeInt(ImzaBekleyenIB)
        parcel.writeInt(ImzaBekleyenOIB)
        parcel.writeInt(ParafBekleyenIB)
        parcel.writeInt(ParafBekleyenOIB)
    }

    /**
     * 0 means no file descriptors are carried.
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
