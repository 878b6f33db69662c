/*
 * Captures the nullable notification-types type so Gson can parse it from decrypted JSON.
 */
package tr.gov.evnovia.ui.profile

import com.google.gson.reflect.TypeToken

import tr.gov.evnovia.api.response.login.PersonalPushNotificationTypes

internal class PersonalPushNotificationTypesToken : TypeToken<PersonalPushNotificationTypes?>()
