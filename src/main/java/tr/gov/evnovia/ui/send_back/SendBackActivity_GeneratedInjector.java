/*
 * Declares the single method through which SendBackActivity receives its injected dependencies.
 */
package tr.gov.evnovia.ui.send_back;

public interface SendBackActivity_GeneratedInjector {
  void injectSendBackActivity(SendBackActivity sendBackActivity);
}
