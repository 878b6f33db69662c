/*
 * Declares the single method through which Hilt injects dependencies into
 * EmployeePermissionDetailActivity.
 */
package tr.gov.evnovia.ui.permission.approval;

public interface EmployeePermissionDetailActivity_GeneratedInjector {
  void injectEmployeePermissionDetailActivity(
      EmployeePermissionDetailActivity employeePermissionDetailActivity);
}
