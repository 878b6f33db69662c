/*
 * Callback that receives the cancel outcome and a message, which may be null.
 */
package tr.gov.evnovia.arksignerv9.tasks;

public interface CancelUrlTaskResponse {
    void processFinish(boolean success, String message);
}
