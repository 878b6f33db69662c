package tr.gov.evnovia.arksignerv9.struc;

/**
 * One document of a signing job, as the initialize URL lists it: its UUID and title, the optional
 * data and digest, and the signature once the card has made it.
 */
public class DocumentToBeSigned {
    private String documentUuid;
    private String documentSubject;
    private byte[] data;
    private byte[] digest;
    private byte[] signature;

    public String getDocumentUuid() {
        return documentUuid;
    }

    public void setDocumentUuid(String documentUuid) {
        this.documentUuid = documentUuid;
    }

    public String getDocumentSubject() {
        return documentSubject;
    }

    public void setDocumentSubject(String documentSubject) {
        this.documentSubject = documentSubject;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getDigest() {
        return digest;
    }

    public void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
