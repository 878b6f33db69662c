/*
 * Declares the single method through which a DashboardActivity receives its injected members.
 */
package tr.gov.evnovia.ui.dashboard;

public interface DashboardActivity_GeneratedInjector {
  void injectDashboardActivity(DashboardActivity dashboardActivity);
}
