/*
 * Captures the full generic ArrayList type so Gson can parse decrypted authorized-unit lists.
 */
package tr.gov.evnovia.ui.profile

import com.google.gson.reflect.TypeToken

import tr.gov.evnovia.api.response.authorized_list.GetUserAuthorizedUnit

internal class GetUserAuthorizedUnitListToken : TypeToken<ArrayList<GetUserAuthorizedUnit?>?>()
