/*
 * Callback for the certificate list, which is null when listing failed, plus an error message.
 */
package tr.gov.evnovia.arksignerv9.tasks;

import com.quarivik.aldarex.certs.ArkX509Certificate;

import java.util.List;

public interface RetrieveCertificatesTaskResponse {
    void processFinish(boolean isSuccessful, String messageText, List<ArkX509Certificate> certificateList);
}
