/*
 * Holds one record that Gson reads from JSON through its SerializedName keys and that can also
 * pass through an Android Parcel. writeToParcel writes the thirteen fields in one fixed order.
 * CREATOR.createFromParcel reads them back in that same order, so any field added, removed or
 * moved must change in both places. headerModelType has no SerializedName key.
 */
package tr.gov.evnovia.api.response.havale_transfer

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import tr.gov.evnovia.util.BaseModel
import tr.gov.evnovia.util.HeaderModelType

data class Birimler(
        @SerializedName("Aciklama")
        var aciklama: String,

        @SerializedName("BirimAdiArama")
        var birimAdiArama: String,

        @SerializedName("FavoriTipNo")
        var favoriTipNo: Int,

        @SerializedName("GeregiBilgiTipNo")
        var geregiBilgiTipNo: Int,

        @SerializedName("GizliEvrakOkuyabilirMi")
        var gizliEvrakOkuyabilirMi: Boolean,

        @SerializedName("HavaleTabloTuru")
        var havaleTabloTuru: Int,

        @SerializedName("OnayaGonderilenPersonelKey")
        var onayaGonderilenPersonelKey: Int,

        @SerializedName("Secili")
        var secili: Boolean,

        @SerializedName("TabloKey")
        var tabloKey: Int,

        @SerializedName("UzunAd")
        var uzunAd: String,

        @SerializedName("HavaleNotu")
        var havaleNotu: String,

        @SerializedName("HaveleTuru")
        var haveleTuru: String,

        @Expose
        var headerModelType: HeaderModelType

) : BaseModel() {

    /**
     * Android looks up this companion by the name CREATOR to rebuild Birimler instances from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Birimler> {
        override fun createFromParcel(parcel: Parcel): Birimler {
            // Arguments follow the exact writeToParcel order. Each !! throws NullPointerException
            // if a string slot held null, and valueOf throws IllegalArgumentException for an
            // unknown constant name.
            return Birimler(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    HeaderModelType.valueOf(parcel.readString()!!)
            )
        }

        /**
         * Returns a null-filled array of the requested size for the Parcel framework to fill.
         */
        override fun newArray(size: Int): Array<Birimler?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.aciklama)
        out.writeString(this.birimAdiArama)
        out.writeInt(this.favoriTipNo)
        out.writeInt(this.geregiBilgiTipNo)
        // Booleans go out as 1 or 0, and createFromParcel turns any non-zero int back into true.
        out.writeInt(if (this.gizliEvrakOkuyabilirMi) 1 else 0)
        out.writeInt(this.havaleTabloTuru)
        out.writeInt(this.onayaGonderilenPersonelKey)
        out.writeInt(if (this.secili) 1 else 0)
        out.writeInt(this.tabloKey)
        out.writeString(this.uzunAd)
        out.writeString(this.havaleNotu)
        out.writeString(this.haveleTuru)
        // The enum is stored by constant name, which createFromParcel turns back into a constant
        // with HeaderModelType.valueOf.
        out.writeString(this.headerModelType.name)
    }

}
