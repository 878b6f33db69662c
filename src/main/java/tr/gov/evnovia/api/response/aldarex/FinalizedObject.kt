/*
 * Holds one document's finalize outcome, which Gson fills from JSON and which can be passed
 * between Android components as a Parcelable. The parcel constructor must read the fields in the
 * same order that writeToParcel writes them.
 */
package tr.gov.evnovia.api.response.aldarex

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import tr.gov.evnovia.util.BaseModel

data class FinalizedObject (

    @SerializedName("EvrakKey") var evrakKey : Int,
    @SerializedName("FinalizationMessage") var finalizationMessage : String,
    @SerializedName("IsFinalized") var isFinalized : Boolean
) : BaseModel(), Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt() != 0
    ) {
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(evrakKey)
        parcel.writeString(finalizationMessage)
        // The boolean travels as int 1 or 0, and any nonzero value reads back as true.
        parcel.writeInt(if (isFinalized) 1 else 0)
    }

    /**
     * Android uses this CREATOR to rebuild single instances and arrays from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<FinalizedObject> {
        override fun createFromParcel(parcel: Parcel): FinalizedObject {
            return FinalizedObject(parcel)
        }

        override fun newArray(size: Int): Array<FinalizedObject?> {
            return arrayOfNulls(size)
        }
    }
}
