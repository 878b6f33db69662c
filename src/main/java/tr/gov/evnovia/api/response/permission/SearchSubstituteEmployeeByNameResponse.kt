/*
 * Holds one employee match from a search by name, which Gson fills from the JSON keys given in the
 * annotations, and lets it be passed through a Parcel. writeToParcel writes the nine fields in
 * constructor order, and createFromParcel reads them back in that same order. Adding, removing or
 * reordering a field must therefore change both methods the same way, or every later value is read
 * into the wrong field.
 */
package tr.gov.evnovia.api.response.permission

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import tr.gov.evnovia.util.BaseSearchModel

data class SearchSubstituteEmployeeByNameResponse(
    @SerializedName("Adi") var adi: String,
    @SerializedName("AdiSoyadi") var adiSoyadi: String,
    @SerializedName("KisiKey") var kisiKey: Int,
    @SerializedName("KullaniciAd") var kullaniciAd: String,
    @SerializedName("KullaniciAktifmi") var kullaniciAktifmi: Boolean,
    @SerializedName("PersonelTipNo") var personelTipNo: Int,
    @SerializedName("Soyadi") var soyadi: String,
    @SerializedName("TcKimlikNo") var tcKimlikNo: String,
    @SerializedName("UnvanAdi") var unvanAdi: String
) : BaseSearchModel(), Parcelable {
    companion object CREATOR : Parcelable.Creator<SearchSubstituteEmployeeByNameResponse> {
        override fun createFromParcel(parcel: Parcel): SearchSubstituteEmployeeByNameResponse {
            return SearchSubstituteEmployeeByNameResponse(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<SearchSubstituteEmployeeByNameResponse?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adi)
        parcel.writeString(adiSoyadi)
        parcel.writeInt(kisiKey)
        parcel.writeString(kullaniciAd)
        // The Boolean is stored as the int 1 or 0, and createFromParcel treats any nonzero int as
        // true.
        parcel.writeInt(if (kullaniciAktifmi) 1 else 0)
        parcel.writeInt(personelTipNo)
        parcel.writeString(soyadi)
        parcel.writeString(tcKimlikNo)
        parcel.writeString(unvanAdi)
    }

    override fun describeContents(): Int {
        return 0
    }
}
