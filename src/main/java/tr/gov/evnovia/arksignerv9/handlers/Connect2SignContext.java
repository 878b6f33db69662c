/*
 * Holds, for the whole process, the one signing job in progress and the smart card reader, reached
 * through getInstance. A job is registered and read back, then signingJobCompleted records its
 * transaction UUID in a static map and clears the slot, so isJobCompleted still answers for that
 * UUID afterward.
 */
package tr.gov.evnovia.arksignerv9.handlers;

import android.util.Log;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;

import java.util.HashMap;
import java.util.Map;

import tr.gov.evnovia.arksignerv9.struc.SigningJob;

public class Connect2SignContext {
    private static final String LOG_TAG = "IcisleriEimza - NCert";

    private static Connect2SignContext instance;
    private SigningJob job;

    private SmartCardReader smartCardReader;

    //Key - jobUUID, value - jobUUID
    private static Map<String, String> completedTransactions = new HashMap<>();

    private Connect2SignContext() {
    }

    public static Connect2SignContext getInstance() {
        if (instance == null) {
            instance = new Connect2SignContext();
        }

        return instance;
    }

    public void registerNewSigningJob(SigningJob job) {
        this.job = job;
    }

    public SigningJob retrieveSigningJob() {
        return this.job;
    }

    public boolean isThereSigningJob() {
        return job != null && !job.isCompleted();
    }

    public boolean isJobCompleted(String jobUUID) {
        return completedTransactions.containsKey(jobUUID);
    }

    /**
     * Needs a registered job, because it reads job before clearing it.
     */
    public void signingJobCompleted() {
        completedTransactions.put(job.getTransactionUuid(), job.getTransactionUuid());
        Log.i(LOG_TAG, "+++ Completed signing job: " + job);
        job = null;
    }

    public void setSmartCardReader(SmartCardReader scr) {
        instance.smartCardReader = scr;
    }

    public SmartCardReader getSmartCardReader() {
        return instance.smartCardReader;
    }
}
