/*
 * Callback for the outcome, a message, and the never-null list of documents to sign.
 */
package tr.gov.evnovia.arksignerv9.tasks;

import java.util.List;

import tr.gov.evnovia.arksignerv9.struc.DocumentToBeSigned;

public interface InitializeUrlTaskResponse {
    void processFinish(boolean isSuccessful, String messageText, List<DocumentToBeSigned> documentsList);
}
