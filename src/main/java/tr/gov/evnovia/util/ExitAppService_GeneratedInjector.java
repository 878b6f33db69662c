/*
 * Declares the hook a component uses to inject an ExitAppService's fields.
 */
package tr.gov.evnovia.util;

public interface ExitAppService_GeneratedInjector {
  void injectExitAppService(ExitAppService exitAppService);
}
