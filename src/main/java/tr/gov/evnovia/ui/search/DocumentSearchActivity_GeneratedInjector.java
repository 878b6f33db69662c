/*
 * Declares the single method through which DocumentSearchActivity receives its injected
 * dependencies.
 */
package tr.gov.evnovia.ui.search;

public interface DocumentSearchActivity_GeneratedInjector {
  void injectDocumentSearchActivity(DocumentSearchActivity documentSearchActivity);
}
