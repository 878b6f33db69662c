/*
 * Receives a signing outcome: success flag, error text, signature bytes.
 */
package tr.gov.evnovia.arksignerv9.tasks;

public interface SignPkcs1TaskResponse {
    void processFinish(boolean isSuccess, String message, byte[] signData);
}
