package com.transsion.fantasyfont.fonts.callback;

/**
 * Told when a download that was asked for starts (onDownloadStarted) and when it finishes
 * (onDownloadFinished).
 */
public interface LoadListener {
    void onDownloadFinished();

    void onDownloadStarted();
}
