/*
 * Holds one entry of a JSON response with the same four keys and the same Parcel layout as
 * Notification, and Gson fills it by the SerializedName keys. writeToParcel and the Parcel
 * constructor, which CREATOR calls, must keep the same field order: text, date, then evrakKey and
 * otobanMi, each as a flag plus an optional value.
 */
package tr.gov.evnovia.api.response.dashboard

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Task(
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

    companion object CREATOR : Parcelable.Creator<Task> {
        override fun createFromParcel(parcel: Parcel): Task {
            return Task(parcel)
        }

        override fun newArray(size: Int): Array<Task?> {
            return arrayOfNulls(size)
        }
    }
}
