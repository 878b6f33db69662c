/*
 * Holds one document's initialize outcome, which Gson maps from JSON and which can be passed
 * between Android components as a Parcelable. writeToParcel and the parcel constructor share one
 * field order: three nullable strings, the key, the message, then the flag.
 */
package tr.gov.evnovia.api.response.aldarex

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import tr.gov.evnovia.util.BaseModel

data class InitializedObject (

    @SerializedName("CustomField") var customField : String?,
    @SerializedName("DigestToBeSigned") var digestToBeSigned : String?,
    @SerializedName("DocumentUId") var documentUId : String?,
    @SerializedName("EvrakKey") var evrakKey : Int,
    @SerializedName("InitializationMessage") var initializationMessage : String,
    @SerializedName("IsInitialized") var isInitialized : Boolean

) : BaseModel(), Parcelable {

    /**
     * The three optional strings may come back null, but a null message throws because of its
     * non-null assertion.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(customField)
        parcel.writeString(digestToBeSigned)
        parcel.writeString(documentUId)
        parcel.writeInt(evrakKey)
        parcel.writeString(initializationMessage)
        // The flag is stored as int 1 or 0, and any nonzero value reads back as true.
        parcel.writeInt(if (isInitialized) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<InitializedObject> {
        override fun createFromParcel(parcel: Parcel): InitializedObject {
            return InitializedObject(parcel)
        }

        override fun newArray(size: Int): Array<InitializedObject?> {
            return arrayOfNulls(size)
        }
    }
}
