/*
 * Declares the one method a Dagger component implements to fill the injected members of a
 * HavaleActivity.
 */
package tr.gov.evnovia.ui.havale;

public interface HavaleActivity_GeneratedInjector {
  void injectHavaleActivity(HavaleActivity havaleActivity);
}
