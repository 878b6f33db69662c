/*
 * Carries a name and a HeaderModelType through a Parcel. writeToParcel stores the name and then
 * the enum constant's name, and createFromParcel reads both back in that same order.
 */
package tr.gov.evnovia.util

import android.os.Parcel
import android.os.Parcelable

data class AldaRexHeaderModel(
    var name:String,
    var id: HeaderModelType
) : BaseModel(), Parcelable{

    /**
     * The BaseModel marker int is not written here, so the parcel holds only the two strings that
     * createFromParcel expects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id.name)
    }

    companion object CREATOR : Parcelable.Creator<AldaRexHeaderModel> {
        override fun createFromParcel(parcel: Parcel): AldaRexHeaderModel {
            // Either non-null assertion throws if a string is missing, and valueOf throws
            // IllegalArgumentException when the stored name matches no HeaderModelType constant.
            return AldaRexHeaderModel(
                parcel.readString()!!,
                HeaderModelType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<AldaRexHeaderModel?> {
            return arrayOfNulls(size)
        }
    }
}
