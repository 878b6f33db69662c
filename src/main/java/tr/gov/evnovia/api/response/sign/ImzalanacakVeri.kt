/*
 * Carries two nullable strings from the signing response, mapped from JSON by Gson, and parcels
 * them as two strings in field order.
 */
package tr.gov.evnovia.api.response.sign

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ImzalanacakVeri (

        @SerializedName("FingerPrintMofN")
        var fingerPrintMofN: String?,

        @SerializedName("ParmakIzi")
        var parmakIzi: String?
): Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fingerPrintMofN)
        parcel.writeString(parmakIzi)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImzalanacakVeri> {
        /**
         * Reads in the order writeToParcel wrote; swapping either side would exchange the two
         * values, and a null written comes back as null.
         */
        override fun createFromParcel(parcel: Parcel): ImzalanacakVeri {
            return ImzalanacakVeri(
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<ImzalanacakVeri?> {
            return arrayOfNulls(size)
        }
    }

}
