/*
 * Minimal Parcelable base for search models. It writes one int marker, and createFromParcel reads
 * that int back before returning a new instance, so the write and read consume the same number of
 * bytes.
 */
package tr.gov.evnovia.util

import android.os.Parcel
import android.os.Parcelable

open class BaseSearchModel() : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BaseSearchModel> {
        override fun createFromParcel(parcel: Parcel): BaseSearchModel {
            // The marker is read and ignored, which keeps the parcel position aligned with
            // writeToParcel.
            parcel.readInt()
            return BaseSearchModel()
        }

        override fun newArray(size: Int): Array<BaseSearchModel?> {
            return arrayOfNulls(size)
        }
    }
}
