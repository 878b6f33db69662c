/*
 * Holds one attachment of a document: link type, list type, document key, title and URL. Gson maps
 * these to JSON names, and the Parcel form lets it pass between Android components. writeToParcel
 * and createFromParcel must handle the fields in the same sequence.
 */
package tr.gov.evnovia.api.request

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Attachment(
        @SerializedName("ContentLinkType")
        var contentLinkType: String?,

        @SerializedName("DocumentListType")
        var documentListType: String?,

        @SerializedName("EvrakKey")
        var evrakKey: Int,

        @SerializedName("Title")
        var title: String?,

        @SerializedName("URL")
        var url: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written as two strings, the Int key, then two more strings. createFromParcel
     * reads them back positionally in this same order, so adding or reordering a field must change
     * both methods.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(contentLinkType)
        out.writeString(documentListType)
        out.writeInt(evrakKey)
        out.writeString(title)
        out.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Attachment> = object : Parcelable.Creator<Attachment> {
            override fun createFromParcel(parcel: Parcel): Attachment {
                return Attachment(
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readInt(),
                        parcel.readString(),
                        parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Attachment?> {
                return arrayOfNulls(size)
            }
        }
    }
}
