/*
 * Callback for the finalize outcome, whose message may be null.
 */
package tr.gov.evnovia.arksignerv9.tasks;

public interface FinalizeUrlTaskResponse {
    void processFinish(boolean isSuccessful, String messageText);
}
