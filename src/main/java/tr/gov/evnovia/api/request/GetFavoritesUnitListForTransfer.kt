/*
 * Carries evrakKey and gizlilikTipNo between Android components as a Parcelable, and Gson maps
 * both to their annotated keys.
 */
package tr.gov.evnovia.api.request

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class GetFavoritesUnitListForTransfer(
    @SerializedName("EvrakKey")
    var evrakKey: Int,
    @SerializedName("GizlilikTipNo")
    var gizlilikTipNo: Int
) : Parcelable {
    /**
     * Writes evrakKey first, then gizlilikTipNo; createFromParcel must read in this same order or
     * the values swap.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(evrakKey)
        parcel.writeInt(gizlilikTipNo)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GetFavoritesUnitListForTransfer> {
            override fun createFromParcel(parcel: Parcel): GetFavoritesUnitListForTransfer {
                // Arguments evaluate left to right, so the first readInt fills evrakKey and the
                // second gizlilikTipNo.
                return GetFavoritesUnitListForTransfer(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<GetFavoritesUnitListForTransfer?> {
                return arrayOfNulls(size)
            }
        }
    }
}
