/*
 * Holds one font download as a row of the xUtils table "fontlist". The table's onCreated statement
 * adds a unique index over version_id and locale, so the pair acts as the natural key and id is
 * the database key. The record carries the font file's URL, save path and name, download state and
 * progress, store counters, cover and detail image URL/path/name, and an update log. A new
 * instance starts in DownloadState.WAITING with every number at 0. equals and hashCode look only
 * at id.
 */
package com.transsion.fantasyfont.fonts.download;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The index is created together with the table, so inserting a second row with an existing
 * (version_id, locale) pair violates it even when id differs.
 */
@Table(name = "fontlist", onCreated = "CREATE UNIQUE INDEX download_index ON fontlist(version_id,locale)")
public class DownloadInfo implements Serializable {
    // 文件id
    @Column(name = "id", isId = true)
    private long id;
    /**
     * Half of the unique (version_id, locale) key; a null here never matches another null under
     * SQLite unique-index rules, so rows with null version_id are not deduplicated.
     */
    @Column(name = "version_id")
    private String version_id;
    /**
     * Stored apart from version_id and not part of the unique index, so several rows may share one
     * font_id.
     */
    @Column(name = "font_id")
    private String font_id;
    // 文件描述
    @Column(name = "font_des")
    private String font_des;
    // 文件名
    @Column(name = "file_name")
    private String file_name;
    // 文件的下载地址
    @Column(name = "font_url")
    private String font_url;
    // 文件保存的路径
    @Column(name = "fontSavePath")
    private String fontSavePath;
    // 文件的下载状态
    @Column(name = "state")
    private DownloadState state = DownloadState.WAITING;
    // 字体名
    @Column(name = "font_name")
    private String font_name;
    /**
     * Kept separately from fontSavePath; nothing in this class derives one from the other.
     */
    @Column(name = "font_path")
    private String font_path;
    // 文件的下载进度
    @Column(name = "progress")
    private int progress;
    /**
     * Starts at 0 and is only changed through setFileLength; no check ties it to progress.
     */
    @Column(name = "fileLength")
    private long fileLength;
    @Column(name = "autoResume")
    private boolean autoResume; // 自动断点续传
    @Column(name = "autoRename")
    private boolean autoRename; // 重命名
    // 字体编号
    @Column(name = "font_code")
    private String font_code;
    // 文件的下载量
    @Column(name = "download_count")
    private long download_count;
    // 文件的点赞量
    @Column(name = "good_count")
    private long good_count;
    // 文件的星级
    @Column(name = "star_count")
    private int star_count;
    // 文件的评论数
    @Column(name = "comment_count")
    private long comment_count;
    // 字体版本描述
    @Column(name = "version_des")
    private String version_des;

    // 封面图片url
    @Column(name = "cover_img_url")
    private String cover_img_url;
    // 封面图片path
    @Column(name = "cover_img_path")
    private String cover_img_path;
    // 封面图片name
    @Column(name = "cover_img_name")
    private String cover_img_name;

    // 详情图片url
    @Column(name = "detail_img_url")
    private String detail_img_url;
    // 详情图片path
    @Column(name = "detail_img_path")
    private String detail_img_path;
    // 详情图片name
    @Column(name = "detail_img_name")
    private String detail_img_name;

    /**
     * Stored verbatim as text; no length or format is enforced here.
     */
    @Column(name = "updatelog")
    private String updatelog;

    /**
     * Second half of the unique key: the same version_id may be stored once per locale, e.g. one
     * row for ("v1","en") and another for ("v1","fr").
     */
    @Column(name = "locale")
    private String locale;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getVersionId() {
        return version_id;
    }

    public void setVersionId(String version_id) {
        this.version_id = version_id;
    }

    public String getFontId() {
        return font_id;
    }

    public void setFontId(String font_id) {
        this.font_id = font_id;
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * Accepts any value including null, replacing the WAITING default.
     */
    public void setState(DownloadState state) {
        this.state = state;
    }

    public String getFontDes() {
        return font_des;
    }

    public void setFontDes(String font_des) {
        this.font_des = font_des;
    }

    public String getFileName() {
        return file_name;
    }

    public void setFileName(String file_name) {
        this.file_name = file_name;
    }

    public String getFontUrl() {
        return font_url;
    }

    public void setFontUrl(String font_url) {
        this.font_url = font_url;
    }

    public String getFontSavePath() {
        return fontSavePath;
    }

    public void setFontSavePath(String fontSavePath) {
        this.fontSavePath = fontSavePath;
    }

    public String getFontName() {
        return font_name;
    }

    public void setFontName(String font_name) {
        this.font_name = font_name;
    }

    public String getFontPath() {
        return font_path;
    }

    public void setFontPath(String font_path) {
        this.font_path = font_path;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * No range check; callers decide what scale progress uses.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public String getFontCode() {
        return font_code;
    }

    public void setFontCode(String font_code) {
        this.font_code = font_code;
    }

    public long getDownloadCount() {
        return download_count;
    }

    public void setDownloadCount(long download_count) {
        this.download_count = download_count;
    }

    public void setGoodCount(long good_count) {
        this.good_count = good_count;
    }

    public long getGoodCount() {
        return good_count;
    }

    public void setStarCount(int star_count) {
        this.star_count = star_count;
    }

    public int getStarCount() {
        return star_count;
    }

    public void setCommentCount(long comment_count) {
        this.comment_count= comment_count;
    }

    public long getCommentCount() {
        return comment_count;
    }

    public String getVersionDes() {
        return version_des;
    }

    public void setVersionDes(String version_des) {
        this.version_des = version_des;
    }

    public String getCoverImgUrl() {
        return cover_img_url;
    }

    public void setCoverImgUrl(String cover_img_url) {
        this.cover_img_url = cover_img_url;
    }

    public String getCoverImgPath() {
        return cover_img_path;
    }

    public void setCoverImgPath(String cover_img_path) {
        this.cover_img_path = cover_img_path;
    }

    public String getCoverImgName() {
        return cover_img_name;
    }

    public void setCoverImgName(String cover_img_name) {
        this.cover_img_name = cover_img_name;
    }

    public String getDetailImgUrl() {
        return detail_img_url;
    }

    public void setDetailImgUrl(String detail_img_url) {
        this.detail_img_url = detail_img_url;
    }

    public String getDetailImgPath() {
        return detail_img_path;
    }

    public void setDetailImgPath(String detail_img_path) {
        this.detail_img_path = detail_img_path;
    }

    public String getDetailImgName() {
        return detail_img_name;
    }

    public void setDetailImgName(String detail_img_name) {
        this.detail_img_name = detail_img_name;
    }

    public void setUpdatelog(String updatelog) {
        this.updatelog = updatelog;
    }

    public String getUpdatelog() {
        return updatelog;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Two records are equal exactly when their ids match, so two unsaved records that both still
     * hold the default id 0 compare equal even if every other field differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadInfo)) return false;

        DownloadInfo that = (DownloadInfo) o;

        if (id != that.id) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, consistent with
        // equals; e.g. id 0x100000002 gives 1 ^ 2 = 3.
        return (int) (id ^ (id >>> 32));
    }
}
