/*
 * Holds the two lists parsed from one JSON response, under the keys
 * ApprovableEmployeePermissionList and PermissionTypes.
 */
package tr.gov.evnovia.api.response.permission

import com.google.gson.annotations.SerializedName

data class PermissionListResponse(
        @SerializedName("ApprovableEmployeePermissionList") var employeePermissionList: List<EmployeePermission>,
        @SerializedName("PermissionTypes") var permissionTypes: List<PermissionType>
)
