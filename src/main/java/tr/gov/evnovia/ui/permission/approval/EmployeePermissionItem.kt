/*
 * Header and description pair shown as one row by EmployeePermissionDetailAdapter.
 */
package tr.gov.evnovia.ui.permission.approval

data class EmployeePermissionItem(val header: String, val desc: String)
