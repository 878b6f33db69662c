/*
 * Holds one entry of a JSON response, with Gson filling each property from the key in its
 * SerializedName annotation, and carries that entry between Android components as a Parcel.
 * writeToParcel puts the two strings first, then each nullable Int as a presence flag and a value.
 * The Parcel constructor, called through CREATOR, reads them back in that exact order.
 */
package tr.gov.evnovia.api.response.dashboard

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Notification(
    @SerializedName("BildirimMetni")
    var bildirimMetni: String?,

    @SerializedName("BildirimTarihi")
    var bildirimTarihi: String?,

    @SerializedName("EvrakKey")
    var evrakKey: Int?,

    @SerializedName("OtobanMi")
    var otobanMi: Int?
) : BaseEntity(), Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt()
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            parcel.readInt()
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bildirimMetni)
        parcel.writeString(bildirimTarihi)

        // A null becomes a lone 0, while a value of 7 becomes 1 then 7, so the reader takes a
        // second Int only when the flag is nonzero.
        if (evrakKey == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(evrakKey!!)
        }

        if (otobanMi == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(otobanMi!!)
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Notification> {
        override fun createFromParcel(parcel: Parcel): Notification {
            return Notification(parcel)
        }

        override fun newArray(size: Int): Array<Notification?> {
            return arrayOfNulls(size)
        }
    }
}
