/*
 * Carries two lists of NotificationType, filled by Gson from the DocumentModuleNotificationTypes
 * and EmployeeModuleNotificationTypes keys, and moves them between Android components as a
 * Parcelable. writeToParcel writes each list as a count followed by each item's own parcel data,
 * with the document list first. CREATOR reads back in that same order, so the two methods must
 * change together.
 */
package tr.gov.evnovia.api.response.login

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.parcelableCreator

data class PersonalPushNotificationTypes(
    @SerializedName("DocumentModuleNotificationTypes")
    var documentModuleNotificationTypes: ArrayList<NotificationType>,

    @SerializedName("EmployeeModuleNotificationTypes")
    var employeeModuleNotificationTypes: ArrayList<NotificationType>
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // An empty list writes just 0, so the reader loops zero times for it.
        dest.writeInt(this.documentModuleNotificationTypes.size)
        this.documentModuleNotificationTypes.forEach {
            // Items carry no type marker and are read back only through the NotificationType creator.
            it.writeToParcel(dest, flags)
        }
        // This count sits right after the last document item, which is where the reader expects
        // it.
        dest.writeInt(this.employeeModuleNotificationTypes.size)
        this.employeeModuleNotificationTypes.forEach {
            it.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PersonalPushNotificationTypes> =
            object : Parcelable.Creator<PersonalPushNotificationTypes> {
                override fun createFromParcel(parcel: Parcel): PersonalPushNotificationTypes {

                    // Gathers the first list written, documentModuleNotificationTypes.
                    val notificationTypeItems = mutableListOf<NotificationType>()
                    val numberNotificationTypeItems = parcel.readInt()

                    for (i in 0 until numberNotificationTypeItems)
                        // Each read consumes exactly what one NotificationType wrote, leaving the
                        // parcel at the next item or count.
                        notificationTypeItems.add(parcelableCreator<NotificationType>().createFromParcel(parcel))


                    val employeeModuleNotificationTypes =
                        mutableListOf<NotificationType>()
                    val numberEmployeeModuleNotificationTypes = parcel.readInt()

                    for (i in 0 until numberEmployeeModuleNotificationTypes)
                        employeeModuleNotificationTypes.add(
                            parcelableCreator<NotificationType>().createFromParcel(parcel)
                        )

                    // The casts rely on mutableListOf returning an ArrayList on the JVM.
                    return PersonalPushNotificationTypes(
                        notificationTypeItems as ArrayList<NotificationType>,
                        employeeModuleNotificationTypes as ArrayList<NotificationType>
                    )
                }

                override fun newArray(size: Int): Array<PersonalPushNotificationTypes?> {
                    return arrayOfNulls(size)
                }

            }
    }
}
