/*
 * Holds one person entry, a name and an integer key, mapped from JSON by Gson, and flattens it to
 * an Android Parcel and back so it can be passed in an Intent or Bundle.
 */
package tr.gov.evnovia.api.response.route

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class DocumentPerson(

        @SerializedName("PersonelAdSoyad")
        var personelAdSoyad: String,

        @SerializedName("PersonelKisiKey")
        var personelKisiKey: Int
): Parcelable{

    /**
     * The write order, string then int, must match the reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(personelAdSoyad)
        parcel.writeInt(personelKisiKey)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DocumentPerson> {
        override fun createFromParcel(parcel: Parcel): DocumentPerson {
            return DocumentPerson(
                    parcel.readString()!!,
                    parcel.readInt())
        }

        override fun newArray(size: Int): Array<DocumentPerson?> {
            return arrayOfNulls(size)
        }
    }
}
