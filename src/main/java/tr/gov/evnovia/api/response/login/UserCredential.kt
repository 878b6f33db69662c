/*
 * Carries a user's profile, filled by Gson from the JSON keys in the annotations, and lets it pass
 * between Android components as a Parcelable. writeToParcel writes the fields in a fixed order,
 * and CREATOR.createFromParcel reads them back in that same order, so any change to one must be
 * mirrored in the other. The nested unit, the role list and the push notification types are
 * written inline into the same parcel.
 */
package tr.gov.evnovia.api.response.login

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

/**
 * bagliBirim, roles and personalPushNotificationTypes have non-null types and no defaults, so
 * every construction, including the parcel path, must supply them.
 */
data class UserCredential(
    @SerializedName("AdiSoyadi") var adiSoyadi: String? = null,
    @SerializedName("AktifKullaniciBirim") var bagliBirim: BagliBirim,
    @SerializedName("KisiKey") var kisiKey: Int = 0,
    @SerializedName("KullaniciAd") var kullaniciAd: String? = null,
    @SerializedName("GsmNo") var gsmNo: String? = null,
    @SerializedName("KullaniciAdi") var kullaniciAdi: String? = null,
    @SerializedName("KullaniciKey") var kullaniciKey: Int = 0,
    @SerializedName("Roles") var roles: List<Role>,
    @SerializedName("TcKimlikNo") var tcKimlikNo: String? = null,
    @SerializedName("UnvanAdi") var unvanAdi: String? = null,
    @SerializedName("PersonalPushNotificationTypes") var personalPushNotificationTypes: PersonalPushNotificationTypes
) : Parcelable {

    /**
     * The write order is the parcel format. For example, kisiKey is read third, after adiSoyadi
     * and the bagliBirim bytes.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(adiSoyadi)
        // No null marker is written before nested objects, which relies on these fields being
        // non-null.
        bagliBirim.writeToParcel(parcel, flags)
        parcel.writeInt(kisiKey)
        parcel.writeString(kullaniciAd)
        parcel.writeString(gsmNo)
        parcel.writeString(kullaniciAdi)
        parcel.writeInt(kullaniciKey)
        // Roles are written as a count followed by each entry
        parcel.writeInt(roles.size)
        for (role in roles) {
            role.writeToParcel(parcel, flags)
        }
        parcel.writeString(tcKimlikNo)
        parcel.writeString(unvanAdi)
        personalPushNotificationTypes.writeToParcel(parcel, flags)
    }

    /**
     * Returning 0 declares that no file descriptors are included.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserCredential> {
        override fun createFromParcel(parcel: Parcel): UserCredential {
            val adiSoyadi = parcel.readString()
            val bagliBirim = parcelableCreator<BagliBirim>().createFromParcel(parcel)
            val kisiKey = parcel.readInt()
            val kullaniciAd = parcel.readString()
            val gsmNo = parcel.readString()
            val kullaniciAdi = parcel.readString()
            val kullaniciKey = parcel.readInt()
            // The count tells how many Role records come before tcKimlikNo. A count of 2 reads two
            // entries, and 0 gives an empty list.
            val roleCount = parcel.readInt()
            val roles = ArrayList<Role>(roleCount)
            for (i in 0 until roleCount) {
                roles.add(Role.CREATOR.createFromParcel(parcel))
            }
            val tcKimlikNo = parcel.readString()
            val unvanAdi = parcel.readString()
            val personalPushNotificationTypes = PersonalPushNotificationTypes.CREATOR.createFromParcel(parcel)
            return UserCredential(
                adiSoyadi,
                bagliBirim,
                kisiKey,
                kullaniciAd,
                gsmNo,
                kullaniciAdi,
                kullaniciKey,
                roles,
                tcKimlikNo,
                unvanAdi,
                personalPushNotificationTypes
            )
        }

        /**
         * The array holds nulls until the caller fills it.
         */
        override fun newArray(size: Int): Array<UserCredential?> {
            return arrayOfNulls(size)
        }
    }
}
