/*
 * Receives xUtils' callbacks for one file download, records each state change on the shared
 * DownloadInfo through save, then forwards the event to the current view holder. The manager and
 * the underlying Cancelable are set after construction; without a manager, the state still changes
 * in memory but is not written. cancel and switchViewHolder share the object lock with onFinished,
 * so a holder cannot be swapped in once the task is cancelled or finished.
 */
package com.transsion.fantasyfont.fonts.download;

import android.content.Intent;

import com.transsion.fantasyfont.fonts.network.DownloadConfirmer;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.io.File;

/**
 * One running download: xUtils' callback for the request. Each event is written to the
 * DownloadInfo and its database row before the view holder hears of it, since the holder reads the
 * row back. A finished file is announced with the "com.transsion.fantasyfont.downloadsuccess"
 * broadcast and reported to the font server.
 */
public class DownloadTask implements Callback.ProgressCallback<File>, Callback.Cancelable {
    private final DownloadInfo downloadInfo;
    /**
     * Not final, because switchViewHolder can replace it while the download runs.
     */
    private DownloadViewHolder viewHolder;
    private DownloadManager downloadManager;
    private Callback.Cancelable cancelable;
    private boolean cancelled;
    private boolean finished;

    public DownloadTask(DownloadViewHolder viewHolder) {
        this.viewHolder = viewHolder;
        // The info object comes from the first holder and stays the same when holders are
        // switched.
        this.downloadInfo = viewHolder.getInfo();
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    /** Hands the events to another holder; false once the task is cancelled or over. */
    public synchronized boolean switchViewHolder(DownloadViewHolder holder) {
        if (cancelled || finished) {
            return false;
        }
        viewHolder = holder;
        return true;
    }

    @Override
    public synchronized void cancel() {
        cancelled = true;
        if (cancelable != null) {
            // The flag is set first, so isCancelled is true even when no Cancelable has been given
            // yet; in that case nothing is stopped here.
            cancelable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A DbException is logged and swallowed, so the in-memory state change and the holder update
     * still go ahead.
     */
    private void save(DownloadState state) {
        downloadInfo.setState(state);
        try {
            if (downloadManager != null) {
                downloadManager.update(downloadInfo);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    @Override
    public void onWaiting() {
        save(DownloadState.WAITING);
    }

    @Override
    public void onStarted() {
        save(DownloadState.STARTED);
        viewHolder.onStart();
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Events with isDownloading false change nothing.
        if (!isDownloading) {
            return;
        }
        downloadInfo.setFileLength(total);
        // Example: total 2000 and current 500 give progress 25; a total of 0 or less gives 0.
        downloadInfo.setProgress(total > 0 ? (int) (current * 100 / total) : 0);
        save(DownloadState.STARTED);
        viewHolder.onProgress(current, total);
    }

    @Override
    public void onSuccess(File result) {
        downloadInfo.setProgress(100);
        save(DownloadState.FINISHED);
        viewHolder.onSuccess(result);
        x.app().sendBroadcast(new Intent("com.transsion.fantasyfont.downloadsuccess"));
        // Success is confirmed with "0"; onError sends the same font name and id with "1".
        DownloadConfirmer.getInstance(x.app()).confirmDownload(downloadInfo.getFontName(), downloadInfo.getFontId(), "0");
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        save(DownloadState.ERROR);
        viewHolder.onError(ex, isOnCallback);
        DownloadConfirmer.getInstance(x.app()).confirmDownload(downloadInfo.getFontName(), downloadInfo.getFontId(), "1");
    }

    @Override
    public void onCancelled(CancelledException cex) {
        save(DownloadState.STOPPED);
        viewHolder.onCancelled(cex);
    }

    @Override
    public void onFinished() {
        synchronized (this) {
            // Set under the lock so that a concurrent switchViewHolder sees it and refuses the new
            // holder.
            finished = true;
        }
        viewHolder.onFinished();
    }
}
