/*
 * Declares the one method a Dagger component implements to fill the injected members of a
 * DocumentListActivity.
 */
package tr.gov.evnovia.ui.document_list;

public interface DocumentListActivity_GeneratedInjector {
  void injectDocumentListActivity(DocumentListActivity documentListActivity);
}
