/*
 * Mutable holder for one signing transaction: its UUID, the initialize, finalize and callback
 * URLs, a task type string, and a completion flag that starts false. Every field is set through
 * plain setters with no checks, so any of them may be null.
 */
package tr.gov.evnovia.arksignerv9.struc;

public class SigningJob {
    private String transactionUuid;
    private String initializeUrl;
    private String finalizeUrl;
    private String callbackUrl;
    private String taskType;

    /**
     * Read by Connect2SignContext.isThereSigningJob, where a job with this flag set no longer
     * counts as pending.
     */
    private boolean isCompleted = false;

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTransactionUuid() {
        return transactionUuid;
    }

    public void setTransactionUuid(String transactionUuid) {
        this.transactionUuid = transactionUuid;
    }

    public String getInitializeUrl() {
        return initializeUrl;
    }

    public void setInitializeUrl(String initializeUrl) {
        this.initializeUrl = initializeUrl;
    }

    public String getFinalizeUrl() {
        return finalizeUrl;
    }

    public void setFinalizeUrl(String finalizeUrl) {
        this.finalizeUrl = finalizeUrl;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }
}
