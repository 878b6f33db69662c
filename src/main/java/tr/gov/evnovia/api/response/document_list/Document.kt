/*
 * Maps one row of a document list from JSON, with Gson matching each property to its
 * SerializedName key, and lets the row travel between Android components as a Parcelable. A Parcel
 * stores no field names, so writeToParcel and the Parcel constructor must handle all twenty
 * properties in the same order and with matching read and write calls. The platform rebuilds a
 * Document through CREATOR, which calls that constructor.
 */
package tr.gov.evnovia.api.response.document_list

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * One row of a document list. Nullable numbers and flags travel with writeValue, which marks null.
 */
data class Document(
    @SerializedName("EvrakKey") var evrakKey: Int?,
    @SerializedName("Konu") var konu: String?,
    @SerializedName("EvrakTar") var evrakTar: String,
    @SerializedName("GeldigiGittigiYer") var geldigiGittigiYer: String?,
    @SerializedName("GonderilecekBirim") var gonderilecekBirim: String?,
    @SerializedName("Imzalimi") var imzalimi: Int?,
    @SerializedName("EvrakNo") var evrakNo: Int?,
    @SerializedName("ButtonGeriVisible") var buttonGeriVisible: Boolean,
    @SerializedName("ButtonMobilImzalaVisible") var buttonMobilImzalaVisible: Boolean,
    @SerializedName("OtobanMi") var otobanMi: Boolean?,
    @SerializedName("OtobanEvrakKey") var otobanEvrakKey: Int?,
    @SerializedName("EvrakHavaleKey") var evrakHavaleKey: Int?,
    @SerializedName("GonderenTeskilatKey") var gonderenTeskilatKey: Int?,
    @SerializedName("GelenGidenTipNo") var gelenGidenTipNo: String?,
    @SerializedName("GizlilikTipNo") var gizlilikTipNo: Int?,
    @SerializedName("EImzaZorunluMu") var eImzaZorunluMu: Int?,
    @SerializedName("EntegreMi") var entegreMi: Int?,
    @SerializedName("EvrakHavalePersonelKey") var evrakHavalePersonelKey: Int?,
    @SerializedName("HavaleDurumTipNo") var havaleDurumTipNo: Int?,
    @SerializedName("GelenEvrakKey") var gelenEvrakKey: String
) : Parcelable {

    /**
     * Reads in writeToParcel's order.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readValue(null) as Boolean?,
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readString(),
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readValue(null) as Int?,
        parcel.readString()!!
    )

    /**
     * Each write here matches the read at the same position in the constructor. If a property is
     * added, removed or moved on only one side, every later read lands on the wrong bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(evrakKey)
        parcel.writeString(konu)
        // evrakTar is non-null, so the string written here is never null, and the constructor can
        // read it back with !!.
        parcel.writeString(evrakTar)
        parcel.writeString(geldigiGittigiYer)
        parcel.writeString(gonderilecekBirim)
        // imzalimi is a nullable Int, so it goes through writeValue, which also writes a type tag.
        // A null therefore comes back as null rather than as 0.
        parcel.writeValue(imzalimi)
        parcel.writeValue(evrakNo)
        // The two non-null flags are written as plain ints, 1 for true and 0 for false. The
        // constructor turns any non-zero int back into true.
        parcel.writeInt(if (buttonGeriVisible) 1 else 0)
        parcel.writeInt(if (buttonMobilImzalaVisible) 1 else 0)
        // otobanMi is a nullable Boolean, so writeValue keeps three states: null, false and true.
        // A plain int would turn null into false.
        parcel.writeValue(otobanMi)
        parcel.writeValue(otobanEvrakKey)
        parcel.writeValue(evrakHavaleKey)
        parcel.writeValue(gonderenTeskilatKey)
        parcel.writeString(gelenGidenTipNo)
        parcel.writeValue(gizlilikTipNo)
        parcel.writeValue(eImzaZorunluMu)
        parcel.writeValue(entegreMi)
        parcel.writeValue(evrakHavalePersonelKey)
        parcel.writeValue(havaleDurumTipNo)
        // gelenEvrakKey is non-null, like evrakTar, which is what makes the final !! read in the
        // constructor hold.
        parcel.writeString(gelenEvrakKey)
    }

    /**
     * Returning 0 tells the platform that the Parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR, so Kotlin exposes it as a static field called CREATOR on
     * Document. That is the field the Parcelable contract looks for.
     */
    companion object CREATOR : Parcelable.Creator<Document> {
        override fun createFromParcel(parcel: Parcel): Document {
            return Document(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null. Its entries are filled in
         * afterwards, one Document at a time, by createFromParcel.
         */
        override fun newArray(size: Int): Array<Document?> {
            return arrayOfNulls(size)
        }
    }
}
