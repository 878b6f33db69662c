/*
 * Declares the one method a Dagger component implements to fill the injected members of an
 * EmployeeReportActivity.
 */
package tr.gov.evnovia.ui.employee_report;

public interface EmployeeReportActivity_GeneratedInjector {
  void injectEmployeeReportActivity(EmployeeReportActivity employeeReportActivity);
}
