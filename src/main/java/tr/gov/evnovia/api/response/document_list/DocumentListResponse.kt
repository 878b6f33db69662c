/*
 * Holds a document list response that Gson fills from the JSON keys in the annotations: flags for
 * which multi-select buttons to show, the documents, an optional total count and a
 * mobile-signature flag. The object goes through an Android Parcel: writeToParcel writes each
 * field in declaration order, and the Parcel constructor reads them in exactly that order. Any
 * field that is added, removed or reordered must therefore change in both places at once.
 */
package tr.gov.evnovia.api.response.document_list

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class DocumentListResponse(
    @SerializedName("ButtonElektronikImzalaCokluVisible") var buttonElektronikImzalaCokluVisible : Boolean,
    @SerializedName("ButtonGeriCokluVisible") var buttonGeriCokluVisible : Boolean,
    @SerializedName("ButtonHavaleEtCokluVisible") var buttonHavaleEtCokluVisible : Boolean,
    @SerializedName("ButtonHavaleOnaylaCokluVisible") var buttonHavaleOnaylaCokluVisible : Boolean,
    @SerializedName("ButtonImzalaCokluVisible") var buttonImzalaCokluVisible : Boolean,
    @SerializedName("ButtonParaflaCokluVisible") var buttonParaflaCokluVisible : Boolean,
    @SerializedName("ButtonCikartCokluVisible") var buttonCikartCokluVisible : Boolean,
    @SerializedName("ButtonElektronikParaflaCokluVisible") var buttonElektronikParaflaCokluVisible : Boolean,
    @SerializedName("DocumentList")
    var documentList: List<Document>,
    @SerializedName("DocumentListCount")
    var documentListCount: Int?,
    @SerializedName("OtobandaMobilImzaAktifMi")
    var otobandaMobilImzaAktifMi : Boolean
): Parcelable {
    /**
     * Booleans come back as ints, where any non-zero value means true. The list is rebuilt from
     * its size prefix by reading that many documents one after another.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        List(parcel.readInt()) { Document.CREATOR.createFromParcel(parcel) },
        // a leading 0 marks a null count, otherwise the count follows
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if(buttonElektronikImzalaCokluVisible) 1 else 0)
        parcel.writeInt(if(buttonGeriCokluVisible) 1 else 0)
        parcel.writeInt(if(buttonHavaleEtCokluVisible) 1 else 0)
        parcel.writeInt(if(buttonHavaleOnaylaCokluVisible) 1 else 0)
        parcel.writeInt(if(buttonImzalaCokluVisible) 1 else 0)
        parcel.writeInt(if(buttonParaflaCokluVisible) 1 else 0)
        parcel.writeInt(if(buttonCikartCokluVisible) 1 else 0)
        parcel.writeInt(if(buttonElektronikParaflaCokluVisible) 1 else 0)

        // The size prefix tells the reader how many documents follow; an empty list writes only a
        // 0.
        parcel.writeInt(documentList.size)
        documentList.forEach {
            it.writeToParcel(parcel, flags)
        }

        // The block in the argument runs before the outer writeInt. A non-null count therefore
        // writes the pair 1, count (for example 1, 42), and null writes a single 0, which matches
        // the presence marker the constructor reads.
        parcel.writeInt(if (documentListCount == null) 0 else {
            parcel.writeInt(1)
            documentListCount!!
        })

        // This must stay the last value written, because the constructor reads it last.
        parcel.writeInt(if(otobandaMobilImzaAktifMi) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DocumentListResponse> {
        override fun createFromParcel(parcel: Parcel): DocumentListResponse {
            return DocumentListResponse(parcel)
        }

        override fun newArray(size: Int): Array<DocumentListResponse?> {
            return arrayOfNulls(size)
        }
    }
}
