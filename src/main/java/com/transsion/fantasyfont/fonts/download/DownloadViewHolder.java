/*
 * Base for objects that report one download. The constructor keeps its DownloadInfo and has xUtils
 * inject annotated fields from the view, setInfo lets DownloadManager bind the current record, and
 * subclasses implement the start, progress, success, error, cancel and finish callbacks.
 */
package com.transsion.fantasyfont.fonts.download;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;
import org.xutils.x;

public abstract class DownloadViewHolder {

    protected DownloadInfo info;

    public DownloadViewHolder(View view, DownloadInfo info) {
        this.info = info;
        x.view().inject(this, view);
    }

    public final DownloadInfo getInfo() {
        return info;
    }

    public void setInfo(DownloadInfo info) {
        this.info = info;
    }

    public abstract void onStart();

    public abstract void onProgress(long current, long total);

    public abstract void onSuccess(File result);

    public abstract void onError(Throwable ex, boolean isOnCallback);

    public abstract void onCancelled(Callback.CancelledException cex);

    public abstract void onFinished();
}
