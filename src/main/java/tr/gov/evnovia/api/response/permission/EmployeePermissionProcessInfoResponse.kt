/*
 * Gson fills one record from the JSON keys named in @SerializedName, and Android can pass it
 * between components as a Parcelable. writeToParcel and the Parcel constructor must agree on field
 * order: three strings, an int flag that may be followed by an int, then a final string. Any
 * change to one side must be mirrored in the other. CREATOR rebuilds instances through that
 * constructor.
 */
package tr.gov.evnovia.api.response.permission

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EmployeePermissionProcessInfoResponse(
        @SerializedName("AdiSoyadi") var adiSoyadi: String?,
        @SerializedName("AmirIslemTarihi") var amirIslemTarihi: String?,
        @SerializedName("AmirOnayDurumu") var amirOnayDurumu: String?,
        @SerializedName("AmirTipNo") var amirTipNo: Int?,
        @SerializedName("AmirUnvan") var amirUnvan: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            // presence flag precedes the nullable value
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adiSoyadi)
        parcel.writeString(amirIslemTarihi)
        parcel.writeString(amirOnayDurumu)
        // The nullable var is copied to a local so the null check below can smart-cast it.
        val tipNo = amirTipNo
        // Example: amirTipNo of 7 writes 1 then 7, while null writes only 0, which the constructor
        // reads back as null.
        if (tipNo == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(tipNo)
        }
        parcel.writeString(amirUnvan)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EmployeePermissionProcessInfoResponse> {
        override fun createFromParcel(parcel: Parcel): EmployeePermissionProcessInfoResponse {
            return EmployeePermissionProcessInfoResponse(parcel)
        }

        override fun newArray(size: Int): Array<EmployeePermissionProcessInfoResponse?> {
            return arrayOfNulls(size)
        }
    }
}
