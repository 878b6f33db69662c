/*
 * Wraps one PublicKey string that Gson can write as JSON and that can also travel in an Android
 * Parcel.
 */
package tr.gov.evnovia.api.request

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import tr.gov.evnovia.util.BaseModel

data class KeyExchangeRequest(
    @SerializedName("PublicKey")
    var publicKey: String
): BaseModel() {
    /**
     * Reads the string that writeToParcel writes; the !! throws if the parcel holds null there.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!
    )

    /**
     * The only field written, so this must stay in step with the Parcel constructor if fields are
     * added.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(publicKey)
    }

    /**
     * Android looks up this CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<KeyExchangeRequest> {
        override fun createFromParcel(parcel: Parcel): KeyExchangeRequest {
            return KeyExchangeRequest(parcel)
        }

        override fun newArray(size: Int): Array<KeyExchangeRequest?> {
            return arrayOfNulls(size)
        }
    }
}
