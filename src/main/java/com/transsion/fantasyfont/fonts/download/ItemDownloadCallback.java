/*
 * A DownloadViewHolder built from an item view and its DownloadInfo whose six download callbacks
 * all have empty bodies, so start, progress, success, error, cancel and finish events reach it and
 * are ignored.
 */
package com.transsion.fantasyfont.fonts.download;

import android.view.View;

import java.io.File;

import org.xutils.common.Callback;

public class ItemDownloadCallback extends DownloadViewHolder{
    public ItemDownloadCallback(View itemView, DownloadInfo downloadInfo) {
        super(itemView, downloadInfo);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onProgress(long current, long total) {

    }

    @Override
    public void onSuccess(File result) {

    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {

    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
