/*
 * Holds the person list response: a nullable description, a list of DocumentPerson entries and a
 * first-signer flag, all mapped from JSON by Gson. Parceling writes the description, then the list
 * size, then each entry through DocumentPerson's own writeToParcel, then the flag as an int.
 * createFromParcel reads back in that same order.
 */
package tr.gov.evnovia.api.response.route

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class GetPersonListResponse(

        @SerializedName("Description")
        var description: String?,

        @SerializedName("DocumentPersonList")
        var documentPersonList: MutableList<DocumentPerson>,

        @SerializedName("IsDocumentToFirstSignerSending")
        var isDocumentToFirstSignerSending: Boolean
        ): Parcelable{

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(description)
        parcel.writeInt(documentPersonList.size)
        for(v in documentPersonList){
            v.writeToParcel(parcel, flags)
        }
        // The flag is stored as an int, 1 for true and 0 for false; the reader treats any nonzero
        // value as true.
        parcel.writeInt(if(isDocumentToFirstSignerSending) 1 else 0)

    }

    companion object CREATOR : Parcelable.Creator<GetPersonListResponse> {
        override fun createFromParcel(parcel: Parcel): GetPersonListResponse {
            val description = parcel.readString()
            // list is written as its size followed by each element
            val count = parcel.readInt()
            // count presizes the list; a count of 0 adds nothing and gives an empty list.
            val documentPersonList = ArrayList<DocumentPerson>(count)
            repeat(count) {
                documentPersonList.add(DocumentPerson.CREATOR.createFromParcel(parcel))
            }
            return GetPersonListResponse(
                    description,
                    documentPersonList,
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<GetPersonListResponse?> {
            return arrayOfNulls(size)
        }
    }
}
