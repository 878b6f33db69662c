/*
 * Declares the single method through which Hilt injects dependencies into
 * UserPermissionListFragment.
 */
package tr.gov.evnovia.ui.permission.request;

public interface UserPermissionListFragment_GeneratedInjector {
  void injectUserPermissionListFragment(UserPermissionListFragment userPermissionListFragment);
}
