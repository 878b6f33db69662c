/*
 * Gives Gson the full GetRemainingPermissionInfoResponse type for parsing the decrypted balance
 * reply.
 */
package tr.gov.evnovia.ui.permission.approval

import com.google.gson.reflect.TypeToken
import tr.gov.evnovia.api.response.permission.GetRemainingPermissionInfoResponse

class RemainingPermissionInfoType : TypeToken<GetRemainingPermissionInfoResponse>()
