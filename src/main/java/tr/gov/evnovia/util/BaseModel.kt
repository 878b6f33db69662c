/*
 * Minimal Parcelable base. writeToParcel writes one int marker, and createFromParcel consumes that
 * int and returns a new BaseModel, so the read stays aligned with the write.
 */
package tr.gov.evnovia.util

import android.os.Parcel
import android.os.Parcelable

open class BaseModel() : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The value is never checked on read. It only keeps the read and write sizes equal.
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BaseModel> {
        override fun createFromParcel(parcel: Parcel): BaseModel {
            // The marker is discarded, but it must be read so the parcel position matches what was
            // written.
            parcel.readInt()
            return BaseModel()
        }

        override fun newArray(size: Int): Array<BaseModel?> {
            return arrayOfNulls(size)
        }
    }
}
