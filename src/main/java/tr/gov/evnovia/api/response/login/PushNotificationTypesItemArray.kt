/*
 * Wraps a nullable NotificationType list, which Gson maps from the PersonalPushNotificationTypes
 * key, as a BaseParamObject.
 */
package tr.gov.evnovia.api.response.login

import com.google.gson.annotations.SerializedName

import tr.gov.evnovia.api.request.BaseParamObject

class PushNotificationTypesItemArray(
        @SerializedName("PersonalPushNotificationTypes")
        var paramObject: List<NotificationType>? = null) : BaseParamObject()
