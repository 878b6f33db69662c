/*
 * Declares the single method through which a DocumentListDetailActivity receives its injected
 * members.
 */
package tr.gov.evnovia.ui.document;

public interface DocumentListDetailActivity_GeneratedInjector {
  void injectDocumentListDetailActivity(
      DocumentListDetailActivity documentListDetailActivity);
}
