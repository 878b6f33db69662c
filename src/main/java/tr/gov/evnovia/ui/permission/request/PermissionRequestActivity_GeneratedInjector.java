/*
 * Declares the single method through which Hilt injects dependencies into
 * PermissionRequestActivity.
 */
package tr.gov.evnovia.ui.permission.request;

public interface PermissionRequestActivity_GeneratedInjector {
  void injectPermissionRequestActivity(
      PermissionRequestActivity permissionRequestActivity);
}
