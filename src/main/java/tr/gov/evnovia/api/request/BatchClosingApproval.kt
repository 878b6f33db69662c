/*
 * Identifies one routing entry to close in a batch: the document, its routing record, the routed
 * staff member and the status type number, all as Int keys. It is Parcelable, so it can move
 * between Android components. writeToParcel and createFromParcel depend on the same field order.
 */
package tr.gov.evnovia.api.request

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BatchClosingApproval (
        @SerializedName("EvrakKey")
        var evrakKey: Int,

        @SerializedName("EvrakHavaleKey")
        var evrakHavaleKey: Int,

        @SerializedName("EvrakHavalePersonelKey")
        var evrakHavalePersonelKey: Int,

        @SerializedName("HavaleDurumTipNo")
        var havaleDurumTipNo: Int
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The four Ints are written in constructor order. createFromParcel reads them back
     * positionally into the constructor, so swapping two lines here without matching the reader
     * would silently mix up the keys.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(evrakKey)
        out.writeInt(evrakHavaleKey)
        out.writeInt(evrakHavalePersonelKey)
        out.writeInt(havaleDurumTipNo)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BatchClosingApproval> = object : Parcelable.Creator<BatchClosingApproval> {
            override fun createFromParcel(parcel: Parcel): BatchClosingApproval {
                return BatchClosingApproval(
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<BatchClosingApproval?> {
                return arrayOfNulls(size)
            }
        }
    }
}
