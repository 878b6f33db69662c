/*
 * Data holder for a header row made of a name, a count and a HeaderModelType, written to and read
 * from a Parcel. writeToParcel and CREATOR must handle the fields in the same order: name, count,
 * then the enum's name.
 */
package tr.gov.evnovia.util

import android.os.Parcel
import android.os.Parcelable

data class HeaderModel (var name: String,
                        var count: Int,
                        var id: HeaderModelType): BaseModel() {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeInt(count)
        out.writeString(id.name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HeaderModel> = object : Parcelable.Creator<HeaderModel> {
            override fun createFromParcel(parcel: Parcel): HeaderModel {
                // readString()!! throws on a null string, and valueOf throws
                // IllegalArgumentException for a name that no HeaderModelType constant has.
                return HeaderModel(parcel.readString()!!,parcel.readInt(),HeaderModelType.valueOf(parcel.readString()!!))
            }
            override fun newArray(size: Int): Array<HeaderModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
