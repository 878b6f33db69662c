/*
 * Gson fills each entry of the PermissionTypes list with a code, a name and a description.
 */
package tr.gov.evnovia.api.response.permission

import com.google.gson.annotations.SerializedName

data class PermissionType(
        @SerializedName("Code") var code: Int,
        @SerializedName("Description") var description: String,
        @SerializedName("Name") var name: String
)
