/*
 * Declares the single method through which a DocumentActivity receives its injected members.
 */
package tr.gov.evnovia.ui.document;

public interface DocumentActivity_GeneratedInjector {
  void injectDocumentActivity(DocumentActivity documentActivity);
}
