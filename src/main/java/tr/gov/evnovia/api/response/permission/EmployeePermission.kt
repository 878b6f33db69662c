/*
 * Holds one employee leave record from the server, with Gson filling each property from its JSON
 * key, and lets it travel between Android components as a Parcelable. writeToParcel flattens all
 * seventeen properties into a Parcel in a fixed order. The CREATOR rebuilds an instance by reading
 * them back in exactly that order. Adding, removing or reordering a property therefore means
 * changing both methods in step, or every later field is read from the wrong slot.
 */
package tr.gov.evnovia.api.response.permission

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class EmployeePermission(
    @SerializedName(value = "Aciklama")
    var aciklama: String?,

    @SerializedName(value = "AdiSoyadi")
    var adiSoyadi: String?,

    @SerializedName(value = "AmirKisiKey")
    var amirKisiKey: Int?,

    @SerializedName(value = "AmirTipNo")
    var amirTipNo: Int?,

    @SerializedName(value = "BaslamaTarihi")
    var baslamaTarihi: String?,

    @SerializedName(value = "BirimAdi")
    var birimAdi: String?,

    @SerializedName(value = "BitisTarihi")
    var bitisTarihi: String?,

    @SerializedName(value = "IzinAmirOnayListesiKey")
    var izinAmirOnayListesiKey: String?,

    @SerializedName(value = "IzinKey")
    var izinKey: Int,

    @SerializedName(value = "IzinSure")
    var izinSure: String?,

    @SerializedName(value = "IzinTipNo")
    var izinTipNo: Int,

    @SerializedName(value = "IzinTur")
    var izinTur: String,

    @SerializedName(value = "KisiKey")
    var kisiKey: Int,

    @SerializedName(value = "PersonelTipi")
    var personelTipi: String,

    @SerializedName(value = "PersonelTipiNo")
    var personelTipiNo: Int,

    @SerializedName(value = "IsReportFileExist")
    var isReportFileExist: Boolean,

    @SerializedName(value = "UnvanAdi")
    var unvanAdi: String?
) :
    Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(aciklama)
        parcel.writeString(adiSoyadi)
        // Nullable ints are written as a presence flag followed by the value
        amirKisiKey?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run {
            // A null writes only the 0 flag, so the reader must skip the value read after a 0. For
            // example, null takes one int slot, while 42 takes two (1 then 42).
            parcel.writeInt(0)
        }
        amirTipNo?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(baslamaTarihi)
        parcel.writeString(birimAdi)
        parcel.writeString(bitisTarihi)
        parcel.writeString(izinAmirOnayListesiKey)
        parcel.writeInt(izinKey)
        parcel.writeString(izinSure)
        parcel.writeInt(izinTipNo)
        parcel.writeString(izinTur)
        parcel.writeInt(kisiKey)
        parcel.writeString(personelTipi)
        parcel.writeInt(personelTipiNo)
        // The boolean is stored as an int, 1 for true and 0 for false, and the reader turns any
        // non-zero value back into true.
        parcel.writeInt(if (isReportFileExist) 1 else 0)
        parcel.writeString(unvanAdi)

    }

    /**
     * Returns 0 because no property holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EmployeePermission> {
        override fun createFromParcel(parcel: Parcel): EmployeePermission {
            return EmployeePermission(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<EmployeePermission?> {
            return arrayOfNulls(size)
        }
    }

}
