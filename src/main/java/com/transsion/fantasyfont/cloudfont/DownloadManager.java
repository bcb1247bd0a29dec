/*
 * Lazily created shared holder of a DownloadQueue with one dispatcher, started on first use;
 * enqueue rejects null requests and returns the sequence number the queue assigns.
 */
package com.transsion.fantasyfont.cloudfont;

class DownloadManager {
    private static DownloadManager instance;
    private DownloadQueue queue;


    private DownloadManager () {
        queue = new DownloadQueue(1);
        queue.start();

    }

    static DownloadManager getInstance(){
        if (instance == null){
            instance = new DownloadManager();
        }
        return instance;
    }

     int enqueue(DownloadRequest request) throws IllegalArgumentException {
         if (request == null) {
             throw new IllegalArgumentException("DownloadRequest cannot be null");
         }
        return queue.add(request);
    }


}
