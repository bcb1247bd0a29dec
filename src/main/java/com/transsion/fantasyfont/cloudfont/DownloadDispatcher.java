/*
 * Runs a worker loop that blocks on a shared queue, handles one DownloadRequest at a time, and
 * reports completion, progress and errors through the ResponseDelivery. Each request goes through
 * execute, which calls download, renames the finished file, and loops for another attempt while
 * the request's RetryPolicy still allows an I/O failure. After each request, whatever the outcome,
 * finish tells the request's queue it is done. quit stops the loop by setting a volatile flag and
 * interrupting the blocked take.
 */
package com.transsion.fantasyfont.cloudfont;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;

/**
 * A thread that takes requests from the queue and downloads each with a GET into its destination
 * ("<file>.tmp"); when the whole body is there, the ".tmp" is dropped from the name. A failed
 * attempt is tried again while the request's RetryPolicy allows, with a longer timeout.
 */
class DownloadDispatcher extends Thread {
    static final int ERROR_HTTP = 1;
    static final int ERROR_IO = 2;
    private static final String TMP = ".tmp";

    private final BlockingQueue<DownloadRequest> queue;
    private final DownloadQueue.ResponseDelivery delivery;
    /**
     * Volatile because quit is called from another thread while run reads the flag.
     */
    private volatile boolean quit;

    DownloadDispatcher(BlockingQueue<DownloadRequest> queue, DownloadQueue.ResponseDelivery delivery) {
        this.queue = queue;
        this.delivery = delivery;
    }

    void quit() {
        quit = true;
        interrupt();
    }

    @Override
    public void run() {
        while (true) {
            DownloadRequest request;
            try {
                request = queue.take();
            } catch (InterruptedException e) {
                // An interrupt without quit set is ignored, and the thread goes back to waiting
                // for the next request.
                if (quit) {
                    return;
                }
                continue;
            }
            execute(request);
            // Reached after every request, because execute returns after success, after an HTTP
            // error and after retries run out.
            request.finish();
        }
    }

    private void execute(DownloadRequest request) {
        File target = new File(request.getDestinationUri().getPath());
        while (true) {
            try {
                download(request, target);
                String path = target.getPath();
                // Example: "/fonts/a.ttf.tmp" becomes "/fonts/a.ttf"; a path without ".tmp" keeps
                // its name and is not renamed.
                File done = path.endsWith(TMP) ? new File(path.substring(0, path.length() - TMP.length())) : target;
                if (done != target && !target.renameTo(done)) {
                    throw new IOException("cannot rename " + target);
                }
                delivery.postComplete(request);
                return;
            } catch (HttpError e) {
                // The partial file is removed before reporting or retrying, so a new attempt
                // starts writing an empty file.
                target.delete();
                delivery.postError(request, ERROR_HTTP, e.getMessage());
                return;
            } catch (IOException e) {
                target.delete();
                try {
                    // retry throws RetryError once no attempts remain; otherwise the loop goes
                    // round and downloads again.
                    request.getRetryPolicy().retry();
                } catch (RetryError retryError) {
                    delivery.postError(request, ERROR_IO, e.toString());
                    return;
                }
            }
        }
    }

    private void download(DownloadRequest request, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Read from the policy on each attempt, so an attempt after a retry uses the timeout the
        // policy holds at that point.
        int timeout = request.getRetryPolicy().getTimeoutMs();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new HttpError("HTTP " + code + " for " + request.getUri());
            }
            // getContentLength returns -1 when the length is unknown; progress then stays 0 and
            // the length check below is skipped.
            long total = connection.getContentLength();
            File dir = target.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastProgress = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    // Progress is posted only when the whole percentage changes. Example: with
                    // total 20000, the first 8192-byte read gives 8192 * 100 / 20000 = 40.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        delivery.postProgress(request, done, total, progress);
                    }
                }
                // A body that ends early against a known length becomes an IOException, so it is
                // retried like other I/O failures.
                if (total > 0 && done != total) {
                    throw new IOException("short body: " + done + " of " + total);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** A reply other than 200: not tried again. */
    private static class HttpError extends IOException {
        HttpError(String message) {
            super(message);
        }
    }
}
