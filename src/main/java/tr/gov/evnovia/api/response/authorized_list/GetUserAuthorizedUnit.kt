/*
 * Holds one record from a JSON response, with Gson filling each property from the key named in its
 * SerializedName annotation. The class is also Parcelable, so an instance can be flattened into an
 * Android Parcel and rebuilt later. writeToParcel and CREATOR.createFromParcel must agree on one
 * fixed field order: the parcel has no field names, so a field moved on one side but not the other
 * is read into the wrong property.
 */
package tr.gov.evnovia.api.response.authorized_list

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * All 21 properties are mutable and all take part in the generated equals, hashCode, copy and
 * toString.
 */
data class GetUserAuthorizedUnit(
    @SerializedName("AktifMi")
    var aktifMi: Boolean,
    @SerializedName("BaslamaTarihi")
    var baslamaTarihi: String,
    @SerializedName("BirimAdi")
    var birimAdi: String,
    @SerializedName("BirimAdiArama")
    var birimAdiArama: String,
    @SerializedName("BirimAdiAramaKisa")
    var birimAdiAramaKisa: String,
    @SerializedName("BirimKey")
    var birimKey: Int,
    @SerializedName("BitisTarihi")
    var bitisTarihi: String,
    @SerializedName("EklemeTarihi")
    var eklemeTarihi: String,
    @SerializedName("EkleyenKullaniciKey")
    var ekleyenKullaniciKey: Int,
    @SerializedName("GuncellemeTarihi")
    var guncellemeTarihi: String,
    @SerializedName("GuncelleyenKullaniciKey")
    var guncelleyenKullaniciKey: Int,
    @SerializedName("KullaniciBirimDurumTipNo")
    var kullaniciBirimDurumTipNo: Int,
    @SerializedName("KullaniciBirimKey")
    var kullaniciBirimKey: Int,
    @SerializedName("KullaniciBirimYetkiTipAdi")
    var kullaniciBirimYetkiTipAdi: String,
    @SerializedName("KullaniciBirimYetkiTipNo")
    var kullaniciBirimYetkiTipNo: Int,
    @SerializedName("KullaniciKey")
    var kullaniciKey: Int,
    @SerializedName("UstBirimKey")
    var ustBirimKey: Int,
    @SerializedName("VarsayilanMi")
    var varsayilanMi: Boolean,
    @SerializedName("YetkiBirimGrupTipNo")
    var yetkiBirimGrupTipNo: Int,
    @SerializedName("YetkiVermeHakkiTipAdi")
    var yetkiVermeHakkiTipAdi: String,
    @SerializedName("YetkiVermeHakkiTipNo")
    var yetkiVermeHakkiTipNo: Int
) : Parcelable {

    // The order of these writes is the parcel format, so a new field must be written and read at
    // the same position in both methods.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Booleans are stored as 1 or 0, and the reader treats any nonzero value as true.
        parcel.writeInt(if (aktifMi) 1 else 0)
        parcel.writeString(baslamaTarihi)
        parcel.writeString(birimAdi)
        parcel.writeString(birimAdiArama)
        parcel.writeString(birimAdiAramaKisa)
        parcel.writeInt(birimKey)
        parcel.writeString(bitisTarihi)
        parcel.writeString(eklemeTarihi)
        parcel.writeInt(ekleyenKullaniciKey)
        parcel.writeString(guncellemeTarihi)
        parcel.writeInt(guncelleyenKullaniciKey)
        parcel.writeInt(kullaniciBirimDurumTipNo)
        parcel.writeInt(kullaniciBirimKey)
        parcel.writeString(kullaniciBirimYetkiTipAdi)
        parcel.writeInt(kullaniciBirimYetkiTipNo)
        parcel.writeInt(kullaniciKey)
        parcel.writeInt(ustBirimKey)
        parcel.writeInt(if (varsayilanMi) 1 else 0)
        parcel.writeInt(yetkiBirimGrupTipNo)
        parcel.writeString(yetkiVermeHakkiTipAdi)
        parcel.writeInt(yetkiVermeHakkiTipNo)
    }

    // Returning 0 declares that the flattened content holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Naming the companion CREATOR exposes it as the static CREATOR field that the Parcelable
    // framework looks up.
    companion object CREATOR : Parcelable.Creator<GetUserAuthorizedUnit> {
        // Reads fields in the same order writeToParcel writes them
        override fun createFromParcel(parcel: Parcel): GetUserAuthorizedUnit {
            // The reads are passed positionally, so they must also follow the constructor's
            // declaration order; for example, the eighteenth read becomes varsayilanMi. Each
            // readString()!! throws NullPointerException if the parcel holds a null string there.
            return GetUserAuthorizedUnit(
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        /**
         * Returns an array of the requested size with every slot null, which the framework then
         * fills; a size of 0 gives an empty array.
         */
        override fun newArray(size: Int): Array<GetUserAuthorizedUnit?> {
            return arrayOfNulls(size)
        }
    }
}
