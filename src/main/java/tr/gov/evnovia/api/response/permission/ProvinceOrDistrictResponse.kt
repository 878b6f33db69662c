/*
 * Holds one province or district entry, whose code, details and name Gson fills from the
 * LocationCode, LocationDetails and LocationName keys, so that it can be passed between Android
 * components as a Parcel. writeToParcel and createFromParcel must keep the same order: code,
 * details, name.
 */
package tr.gov.evnovia.api.response.permission

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import tr.gov.evnovia.util.BaseSearchModel

data class ProvinceOrDistrictResponse(
    @SerializedName("LocationCode") var locationCode: Int?,
    @SerializedName("LocationDetails") var locationDetails: String?,
    @SerializedName("LocationName") var locationName: String?
) : BaseSearchModel(), Parcelable {
    companion object CREATOR : Parcelable.Creator<ProvinceOrDistrictResponse> {
        override fun createFromParcel(parcel: Parcel): ProvinceOrDistrictResponse {
            // The first int is the presence flag, and the next int is read as the code only when
            // that flag is nonzero. A null code therefore takes one int (0), while a code of 34
            // takes the pair 1, 34.
            return ProvinceOrDistrictResponse(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<ProvinceOrDistrictResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A presence flag precedes the nullable location code
        val code = locationCode
        if (code == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(code)
        }
        parcel.writeString(locationDetails)
        parcel.writeString(locationName)
    }

    override fun describeContents(): Int {
        return 0
    }
}
