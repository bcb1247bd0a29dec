/*
 * Queues download requests for a set of DownloadDispatcher threads that all take from one
 * PriorityBlockingQueue and report through one shared ResponseDelivery. add stamps each request
 * with an increasing sequence number and a back-reference to this queue, records it in
 * pendingRequests and hands it to the waiting queue. finish drops a request from the pending set.
 * start must run before any request is taken, and calling it again quits the old dispatchers
 * before creating new ones. ResponseDelivery posts every listener callback to the main looper, so
 * listeners run on the UI thread.
 */
package com.transsion.fantasyfont.cloudfont;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadQueue {

    /**
     * HashSet does not synchronize itself, so add and finish lock this set before changing it;
     * equal requests are held once.
     */
    private Set<DownloadRequest> pendingRequests = new HashSet<DownloadRequest>();
    private PriorityBlockingQueue<DownloadRequest> waitingQueue = new PriorityBlockingQueue<DownloadRequest>();
    private final AtomicInteger sequenceGenerator = new AtomicInteger();
    private final ResponseDelivery delivery =
                        new ResponseDelivery(new Handler(Looper.getMainLooper()));
    private DownloadDispatcher[] dispatchers;

    /**
     * Sizes outside 1..4 fall back to one dispatcher, e.g. 0 or 8 both give a single thread.
     */
    public DownloadQueue(int threadPoolSize) {
        if (threadPoolSize > 0 && threadPoolSize <= 4) {
            dispatchers = new DownloadDispatcher[threadPoolSize];
        } else {
            dispatchers = new DownloadDispatcher[1];
        }
    }

    /**
     * Every new dispatcher shares waitingQueue and delivery, so requests go to whichever thread
     * takes them first.
     */
    public void start() {
        stopDispatchers();
        for (int i = 0; i < dispatchers.length; i++) {
            DownloadDispatcher dispatcher = new DownloadDispatcher(waitingQueue, delivery);
            dispatchers[i] = dispatcher;
            dispatcher.start();
        }
    }

    /**
     * The sequence and queue reference are set before waitingQueue.add, so a dispatcher that takes
     * the request at once already sees both.
     */
    int add(DownloadRequest request) {
        int sequence = getSequenceNumber();
        request.setRequestQueue(this);
        synchronized (pendingRequests) {
            pendingRequests.add(request);
        }
        request.setSequence(sequence);
        waitingQueue.add(request);
        return sequence;
    }

    void finish(DownloadRequest request) {
        if (pendingRequests!=null){
            synchronized (pendingRequests){
                pendingRequests.remove(request);
            }
        }
    }

    private void stopDispatchers() {
        for (DownloadDispatcher dispatcher : dispatchers) {
            if (dispatcher != null) {
                dispatcher.quit();
            }
        }
    }

    /**
     * The counter starts at 0, so the first request gets 1, and incrementAndGet keeps numbers
     * unique across threads.
     */
    private int getSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }

     class ResponseDelivery {
        private final Executor executor;

        /**
         * Each posted Runnable runs later on the handler's thread, here the main looper, not on
         * the dispatcher thread that reports.
         */
        public ResponseDelivery(Handler handler) {
            executor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };
        }

        public void postComplete(final DownloadRequest request) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (request == null)
                        return;

                    DownloadListener listener = request.getListener();
                    if (listener != null) {
                        listener.onComplete(request.getSequence());
                    }
                }
            });
        }

        public void postError(final DownloadRequest request, final int errorCode, final String message) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (request == null)
                        return;

                    DownloadListener listener = request.getListener();
                    if (listener != null) {
                        listener.onError(request.getSequence(), errorCode, message);
                    }
                }
            });
        }

        public void postProgress(final DownloadRequest request, final long downloadedBytes, final long totalBytes, final int progress) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (request == null)
                        return;

                    DownloadListener listener = request.getListener();
                    if (listener != null) {
                        listener.onProgress(request.getSequence(), downloadedBytes, totalBytes, progress);
                    }
                }
            });
        }
    }
}
