/*
 * Keeps track of font downloads. Records live in an xUtils database table of DownloadInfo rows,
 * and downloadList mirrors them in memory. downloadingMap ties each running record to the
 * DownloadTask that receives its HTTP callbacks. getInstance checks storage permission first,
 * because the constructor opens the database and loads saved rows only when that permission is
 * held; without it db stays null and the other methods skip the database. startDownload opens the
 * database itself if needed, finds or creates the row, starts an xUtils GET on the shared executor
 * and registers the task, while stopDownload and removeDownload act on that map and list.
 */
package com.transsion.fantasyfont.fonts.download;

import android.Manifest;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import com.transsion.fantasyfont.fonts.permission.PermissionManager;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public final class DownloadManager {

    /**
     * One pool runs every download request, because startDownload hands it to each RequestParams.
     */
    private final Executor executor = new PriorityExecutor(30, true);
    /**
     * Every record known to this instance, including finished ones loaded at construction;
     * startDownload keeps a restarted record at its old position.
     */
    private final List<DownloadInfo> downloadList = new ArrayList<DownloadInfo>();
    /**
     * Maps a record to its live task; lookups here and the list's contains and indexOf depend on
     * how DownloadInfo defines equals and hashCode.
     */
    private final ConcurrentHashMap<DownloadInfo, DownloadTask> downloadingMap
            = new ConcurrentHashMap<DownloadInfo, DownloadTask>(5);

    private static volatile DownloadManager instance;
    /**
     * Refreshed on every getInstance call before any new instance is built; the constructor reads
     * it to decide whether to open the database.
     */
    private static boolean hasStoragePermission;
    private DbManager db;

    static {
        // Registers the converter before any DownloadInfo row is read or written, so DownloadState
        // fields are stored as INTEGER columns.
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
    }

    /**
     * getInstance looks for the database file under the same name, so the two must change
     * together.
     */
    private DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("magicfons")
            .setDbVersion(3)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    // 处理数据库升级
                    try {
                        // Rows are read out, the table is dropped and the rows are saved back, so
                        // the table is rebuilt from the current DownloadInfo mapping and keeps its
                        // data; with no rows the old table is left untouched.
                        List<DownloadInfo> downloadInfoList = db.selector(DownloadInfo.class).findAll();
                        if (downloadInfoList == null) return;
                        if (downloadInfoList.size() == 0) return;
                        db.dropTable(DownloadInfo.class);
                        db.save(downloadInfoList);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            });

    private DownloadManager() {
        // Without storage permission no database is opened and the list stays empty; db remains
        // null until startDownload opens it.
        if (!hasStoragePermission) return;
        db = x.getDb(daoConfig);
        try {
            // 将未完成的下载信息的状态都修改为等待状态.
            List<DownloadInfo> downloadInfoList = db.selector(DownloadInfo.class).findAll();
            if (downloadInfoList != null) {
                for (DownloadInfo downloadInfo : downloadInfoList) {
                    // A record not yet FINISHED, such as one that was mid-download when the
                    // process ended, comes back as WAITING; the change is only in memory and is
                    // not written to the table.
                    if (downloadInfo.getState().value() < DownloadState.FINISHED.value()) {
                        downloadInfo.setState(DownloadState.WAITING);
                    }
                    downloadList.add(downloadInfo);
                }
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    public static DownloadManager getInstance() {
        hasStoragePermission = PermissionManager.getInstance().hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new instance also replaces the old one when the database file is missing but
        // permission is now held, for example after permission is granted later; the old
        // instance's list and map go with it. The check repeats inside the lock so only one thread
        // builds the instance.
        if (instance == null || (!x.app().getDatabasePath("magicfons").exists() && hasStoragePermission)) {
            synchronized (DownloadManager.class) {
                if (instance == null || (!x.app().getDatabasePath("magicfons").exists() && hasStoragePermission)) {
                    Log.i("DownloadManager", "new DownloadManager()");
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public void update(DownloadInfo info) throws DbException {
        if (db != null) {
            db.update(info);
        }
    }

    /**
     * Returns an empty DownloadInfo when db is null or the query throws, and null when no row has
     * this path.
     */
    public DownloadInfo getDownloadInfo(String path) {
        DownloadInfo info = new DownloadInfo();
        try {
            if (db != null) {
                info = db.selector(DownloadInfo.class).where("font_path", "=", path).findFirst();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * 添加一个下载任务, 已存在且未完成的任务会被重新启动.
     *
     * @param url             下载地址
     * @param fontName        字体名称
     * @param fontFileName    文件名
     * @param fontId          字体ID
     * @param fontStoragePath 完整的文件保存路径及文件名
     * @param autoResume      是否断点续传
     * @param autoRename      是否在文件被检查到之后自动重命名
     * @param holder          下载信息的承载view封装
     * @throws DbException    数据库操作失败
     */
    public synchronized void startDownload(
            String url,
            String fontName,
            String fontFileName,
            String fontId,
            String fontStoragePath,
            boolean autoResume,
            boolean autoRename,
            DownloadViewHolder holder) throws DbException {

        if (db == null) {
            db = x.getDb(daoConfig);
        }
        // Normalised to an absolute path so the same file always matches the same stored font_path
        // value.
        fontStoragePath = new File(fontStoragePath).getAbsolutePath();

        Log.i("DownloadManager", "startDownload -> db = " + db);

        DownloadInfo info = db.selector(DownloadInfo.class)
                .where("font_name", "=", fontName)
                .and("font_path", "=", fontStoragePath)
                .findFirst();

        // An existing record is restarted unless it is FINISHED and has no path or its file still
        // exists; a finished record whose file was deleted is downloaded again.
        if (info != null) {
            if (info.getState() == DownloadState.FINISHED) {
                if (info.getFontPath() == null) return;
                if (new File(info.getFontPath()).exists()) return;
                info.setState(DownloadState.WAITING);
            } else {
                info.setState(DownloadState.WAITING);
            }

            // If a task is still running for this record, the new holder is offered to it; when it
            // accepts, that task keeps running and nothing new starts, otherwise it is cancelled
            // and replaced.
            DownloadTask task = downloadingMap.get(info);
            if (task != null) {
                if (holder == null) {
                    holder = new ItemDownloadCallback(null, info);
                }
                if (task.switchViewHolder(holder)) {
                    return;
                } else {
                    task.cancel();
                }
            }
        } else {
            info = new DownloadInfo();
            info.setFontId(fontId);
            info.setFontUrl(url);
            info.setFontName(fontName);
            info.setFileName(fontFileName);
            info.setFontPath(fontStoragePath);
            info.setAutoRename(autoRename);
            info.setAutoResume(autoResume);
            // saveBindingId inserts the row and writes the generated id back into info.
            db.saveBindingId(info);
        }

        // A null holder is replaced by an ItemDownloadCallback with no view, so the task always
        // has a holder to report to.
        if (holder == null) {
            holder = new ItemDownloadCallback(null, info);
        } else {
            holder.setInfo(info);
        }

        DownloadTask task = new DownloadTask(holder);
        task.setDownloadManager(this);
        task.switchViewHolder(holder);

        // 开始下载
        RequestParams params = new RequestParams(url);
        params.setAutoResume(info.isAutoResume()); //设置是否在下载是自动断点续传
        params.setAutoRename(info.isAutoRename()); //设置是否根据头信息自动命名文件
        params.setSaveFilePath(info.getFontPath());
        params.setExecutor(executor); //自定义线程池
        params.setCancelFast(true); //是否可以被立即停止.

        // The Cancelable is kept in the task, so cancelling the task can reach the running
        // request.
        Callback.Cancelable cancelable = x.http().get(params, task);
        task.setCancelable(cancelable);
        downloadingMap.put(info, task);
        // Replacing the record at the same index keeps a restarted record's place in the list; new
        // records go to the end.
        if (downloadList.contains(info)) {
            int index = downloadList.indexOf(info);
            downloadList.remove(info);
            downloadList.add(index, info);
        } else {
            downloadList.add(info);
        }
    }

    public DownloadTask getTask(DownloadInfo info) {
        return downloadingMap.get(info);
    }

    /**
     * With a running task only the task is cancelled; without one the record is marked STOPPED and
     * saved here.
     */
    public void stopDownload(DownloadInfo downloadInfo) {
        Callback.Cancelable cancelable = downloadingMap.get(downloadInfo);
        if (cancelable != null) {
            cancelable.cancel();
        } else {
            Log.d("DownloadManager", "stopDownload -> cancelable = null");
            downloadInfo.setState(DownloadState.STOPPED);
            try {
                if (db != null) {
                    db.update(downloadInfo);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The row is deleted before the download is stopped, and the record then leaves the in-memory
     * list.
     */
    public void removeDownload(DownloadInfo downloadInfo) {
        try {
            if (db != null) {
                db.delete(downloadInfo);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        stopDownload(downloadInfo);
        downloadList.remove(downloadInfo);
    }
}
