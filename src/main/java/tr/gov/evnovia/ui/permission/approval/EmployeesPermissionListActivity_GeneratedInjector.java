/*
 * Declares the single method through which Hilt injects dependencies into
 * EmployeesPermissionListActivity.
 */
package tr.gov.evnovia.ui.permission.approval;

public interface EmployeesPermissionListActivity_GeneratedInjector {
  void injectEmployeesPermissionListActivity(
      EmployeesPermissionListActivity employeesPermissionListActivity);
}
