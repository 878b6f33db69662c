/*
 * Declares the single method through which MobileSignActivity receives its injected dependencies.
 */
package tr.gov.evnovia.ui.sign;

public interface MobileSignActivity_GeneratedInjector {
  void injectMobileSignActivity(MobileSignActivity mobileSignActivity);
}
