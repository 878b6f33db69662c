/*
 * Callback that receives the device check outcome; qrCode is null on failure.
 */
package tr.gov.evnovia.arksignerv9.tasks;

public interface CheckDeviceTaskResponse {
    void processFinish(boolean success, String message, int responseCode, String qrCode);
}
