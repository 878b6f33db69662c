/*
 * Declares the single method through which Hilt injects dependencies into MainActivity.
 */
package tr.gov.evnovia.ui.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
