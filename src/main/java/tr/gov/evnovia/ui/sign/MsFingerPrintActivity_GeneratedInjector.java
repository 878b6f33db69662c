/*
 * Declares the single method through which MsFingerPrintActivity receives its injected
 * dependencies.
 */
package tr.gov.evnovia.ui.sign;

public interface MsFingerPrintActivity_GeneratedInjector {
  void injectMsFingerPrintActivity(MsFingerPrintActivity msFingerPrintActivity);
}
