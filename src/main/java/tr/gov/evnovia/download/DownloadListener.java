/*
 * Receives a download's outcome: the written File, progress updates, or a failure text.
 */
package tr.gov.evnovia.download;

import java.io.File;

public interface DownloadListener {
    /**
     * 下载成功.
     */
    void onFinish(File file);
    /**
     * 下载进度.
     */
    void onProgress(int progress);
    /**
     * 下载异常.
     */
    void onFailed(String msg);
}
