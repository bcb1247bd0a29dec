/*
 * Holds the data for one download plus the RetryPolicy used across its attempts; the dispatcher
 * reads source, destination and policy, then calls finish when done. compareTo supplies the
 * ordering a priority queue needs.
 */
package com.transsion.fantasyfont.cloudfont;

import android.net.Uri;

/**
 * One download for the queue: where it comes from and goes to, its priority, its listener and the
 * sequence the queue gave it. Higher priorities are taken first, then the earlier sequence.
 */
class DownloadRequest implements Comparable<DownloadRequest> {

    enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private final Uri uri;
    private Uri destinationUri;
    private Priority priority = Priority.NORMAL;
    private DownloadListener listener;
    private DownloadQueue requestQueue;
    private int sequence;
    /**
     * One policy per request, created with it and kept across all its attempts.
     */
    private final RetryPolicy retryPolicy = new RetryPolicy();

    DownloadRequest(Uri uri) {
        if (uri == null) {
            // Checked here so getUri never returns null.
            throw new NullPointerException("uri");
        }
        this.uri = uri;
    }

    Uri getUri() {
        return uri;
    }

    Uri getDestinationUri() {
        return destinationUri;
    }

    void setDestinationUri(Uri destinationUri) {
        this.destinationUri = destinationUri;
    }

    void setPriority(Priority priority) {
        this.priority = priority;
    }

    DownloadListener getListener() {
        return listener;
    }

    void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    void setRequestQueue(DownloadQueue requestQueue) {
        this.requestQueue = requestQueue;
    }

    void finish() {
        // A request that was never given a queue has none set, and finish then does nothing.
        if (requestQueue != null) {
            requestQueue.finish(this);
        }
    }

    int getSequence() {
        return sequence;
    }

    void setSequence(int sequence) {
        this.sequence = sequence;
    }

    RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    @Override
    public int compareTo(DownloadRequest other) {
        if (priority != other.priority) {
            // The reversed ordinal difference puts higher priority first. Example: HIGH (2)
            // against NORMAL (1) gives 1 - 2 = -1, so HIGH sorts ahead.
            return other.priority.ordinal() - priority.ordinal();
        }
        // Example: sequences 5 and 7 give -2, so the request numbered 5 comes first.
        return sequence - other.sequence;
    }
}
