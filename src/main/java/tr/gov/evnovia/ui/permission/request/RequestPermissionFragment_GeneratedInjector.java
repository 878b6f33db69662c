/*
 * Declares the single method through which Hilt injects dependencies into
 * RequestPermissionFragment.
 */
package tr.gov.evnovia.ui.permission.request;

public interface RequestPermissionFragment_GeneratedInjector {
  void injectRequestPermissionFragment(RequestPermissionFragment requestPermissionFragment);
}
