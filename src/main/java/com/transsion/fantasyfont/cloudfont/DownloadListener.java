/*
 * Callbacks for one download, each keyed by the sequence number enqueue returned.
 */
package com.transsion.fantasyfont.cloudfont;

public interface DownloadListener {
    void onComplete(int sequence);
    void onError(int sequence, int errorCode, String errorMessage);
    void onProgress(int sequence, long downloaded, long total, int progress);
}
