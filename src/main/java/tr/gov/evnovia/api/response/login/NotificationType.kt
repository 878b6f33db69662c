/*
 * Holds one push notification type's Id, IsActive flag and name, made Parcelable by @Parcelize for
 * passing between components.
 */
package tr.gov.evnovia.api.response.login

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class NotificationType (
    @SerializedName("Id")
    var id: Int,
    @SerializedName("IsActive")
    var isActive: Boolean,
    @SerializedName("PushNotificationTypeName")
    var pushNotificationTypeName: String
): Parcelable
