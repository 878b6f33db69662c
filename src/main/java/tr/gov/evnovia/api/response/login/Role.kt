/*
 * Models a role with four text fields, nested sub-roles and an optional count, filled by Gson and
 * passed as a Parcelable. writeToParcel writes the strings, then a presence flag for subRoles and
 * for count. CREATOR reads the same sequence and calls itself for each sub-role, so a role tree of
 * any depth is rebuilt.
 */
package tr.gov.evnovia.api.response.login

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Role(
    @SerializedName("ResourceName")
    var resourceName: String? = null,

    @SerializedName("ResourceType")
    var resourceType: String? = null,

    @SerializedName("RoleCode")
    var roleCode: String? = null,

    @SerializedName("RoleDescription")
    var roleDescription: String? = null,

    @SerializedName("SubRoles")
    var subRoles: List<Role>? = null,

    @Expose
    var count: Int?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(resourceName)
        parcel.writeString(resourceType)
        parcel.writeString(roleCode)
        parcel.writeString(roleDescription)
        // Writes 0 for null, or 1, the size and then each sub-role recursively, so an empty list
        // (1, 0) stays distinct from null.
        if (this.subRoles == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(subRoles!!.size)
            subRoles!!.forEach { role -> role.writeToParcel(parcel, flags) }
        }
        // A count of 5 writes 1 then 5; null writes only 0.
        if (this.count == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(count!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Role> = object : Parcelable.Creator<Role> {
            override fun createFromParcel(parcel: Parcel): Role {
                // The arguments are read in write order, and each flag readInt runs before the
                // size or value it guards.
                return Role(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else ArrayList<Role>().also {
                        (0 until parcel.readInt()).forEach { _ ->
                            it.add(createFromParcel(parcel))
                        }
                    },
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Role?> {
                return arrayOfNulls(size)
            }
        }
    }

}
