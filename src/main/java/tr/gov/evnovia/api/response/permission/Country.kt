/*
 * Holds one country, a numeric code and a name, which Gson fills from the CountryCode and
 * CountryName JSON keys. It can travel between Android components as a Parcelable, so
 * writeToParcel and the CREATOR's createFromParcel must keep the same field order: int first, then
 * string.
 */
package tr.gov.evnovia.api.response.permission

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import tr.gov.evnovia.util.BaseSearchModel

data class Country(
    @SerializedName("CountryCode")
    var countryCode: Int,
    @SerializedName("CountryName")
    var countryName: String
) : BaseSearchModel(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(countryCode)
        parcel.writeString(countryName)
    }

    companion object CREATOR : Parcelable.Creator<Country> {
        override fun createFromParcel(parcel: Parcel): Country {
            return Country(
                parcel.readInt(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Country?> {
            return arrayOfNulls(size)
        }
    }

}
