/*
 * Describes one downloadable font: its catalogue metadata, pricing fields, download URLs and the
 * local paths where it is stored. The xUtils annotations map it to the localfontlist table, whose
 * unique index on locale allows only one row per locale value. The URL setters strip spaces, and
 * the file getters turn stored absolute paths into File objects, logging when the files are
 * missing. Identity for equals and hashCode is the font name alone.
 */
package com.transsion.fantasyfont.cloudfont;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name="localfontlist", onCreated = "CREATE UNIQUE INDEX font_index ON localfontlist(locale)")
public class CloudFontFile implements Serializable {

    private static final long serialVersionUID = -4479867031544052332L;
    /**
     * String primary key, holding whatever value setId was given.
     */
    @Column(name = "id", isId = true)
    private String mId;

    @Column(name = "font_name")
    private String mName;

    @Column(name = "url")
    private String mURL;

    @Column(name = "sample_url")
    private String mSampleURL;

    @Column(name = "sub_url")
    private String mSubURL;

    @Column(name = "version")
    private String mVersion;

    @Column(name = "file_name")
    private String mFileName;

    /**
     * Absolute path of the main font file, set from a File by setFile and read by getFile, exists
     * and delete.
     */
    @Column(name = "file")
    private String mFile ;

    /**
     * Stored in the sample_file column; holds the absolute path that getSubFile prefers over mFile
     * when it is non-empty.
     */
    @Column(name = "sample_file")
    private String  mSubFile;

    @Column(name = "md5")
    private String mMD5;

    /**
     * Size as text; CloudFontConfig parses it as a byte count for its free-space check.
     */
    @Column(name = "size")
    private String mSize;

    @Column(name = "is_free")
    private String mIsFree;

    @Column(name = "recommend")
    private String mRecommend;

    /**
     * Covered by the unique index, so saving a second row with the same locale violates the index.
     */
    @Column(name = "locale")
    private String locale;

    @Column(name = "paid")
    private String mPaid;

    @Column(name = "promotionPrice")
    private String mPromotionPrice;

    @Column(name = "price")
    private String mPrice;

    @Column(name = "currency")
    private String mCurrency;

    @Column(name = "publishTime")
    private String publishTime;

    private String mHashcode;



    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getPaid() {
        return mPaid;
    }

    public void setPaid(String paid) {
        mPaid = paid;
    }

    public String getPromotionPrice() {
        return mPromotionPrice;
    }

    public void setPromotionPrice(String mPromotionPrice) {
        this.mPromotionPrice = mPromotionPrice;
    }

    public String getIsFree() {
        return mIsFree;
    }

    public void setIsFree(String mIsFree) {
        this.mIsFree = mIsFree;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String mPrice) {
        this.mPrice = mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getURL() {
        return mURL;
    }

    /**
     * Removes every space, so "my font.ttf" is stored as "myfont.ttf"; a null url throws
     * NullPointerException.
     */
    public void setURL(String url) {
        mURL = url.replace(" ", "");
    }

    public String getSampleURL() {
        return mSampleURL;
    }

    /**
     * Same space stripping as setURL, with the same NullPointerException on null.
     */
    public void setSampleURL(String sampleUrl) {
        mSampleURL = sampleUrl.replace(" ", "");
    }

    public String getSubURL() {
        return mSubURL;
    }

    /**
     * Stored unchanged, unlike the other URL setters.
     */
    public void setSubURL(String url) {
        mSubURL = url;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String mD5) {
        mMD5 = mD5;
    }

    public String getSize() {
        return mSize;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * Returns the sample file when its path is non-empty, else the main file. A missing file is
     * only logged and the File is returned anyway. If both paths are unset, new File(null) throws
     * NullPointerException.
     */
    public File getSubFile() {
        File file;

        if (TextUtils.isEmpty(mSubFile)) {
            file = new File(mFile);
        } else {
            file = new File(mSubFile);
        }

        if (!file.exists()) {
            CloudFontLog.error("file(" + mName + ") does not exist");
        }
        return file;
    }


    public void setSubFile(File file) {
        mSubFile = file.getAbsolutePath();
    }

    /**
     * Logs but still returns the File when nothing is on disk; a null mFile throws
     * NullPointerException.
     */
    public File getFile() {
        File file = new File(mFile);
        if (!file.exists()) {
            CloudFontLog.error("font does not exist");
        }
        return file;
    }

    public void setFile(File file) {
        mFile = file.getAbsolutePath();
    }

    /**
     * Checks only the main file, not the sample file.
     */
    public boolean exists() {
        return new File(mFile).exists();
    }


    /**
     * Deletes only the main file and ignores File.delete's boolean result.
     */
    public void delete() {
        if (exists()) {
            new File(mFile).delete();
        }
    }

    public String getRecommend() {
        return mRecommend;
    }

    public void setRecommend(String recommend) {
        this.mRecommend = recommend;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getFontHash() {
        return mHashcode;
    }

    public void setFontHash(String hashcode) {
        mHashcode = hashcode;
    }

    /**
     * Two entries with the same name are equal even if their IDs, URLs or locales differ, and two
     * null names also count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CloudFontFile) {
            CloudFontFile file = (CloudFontFile)o;
            return TextUtils.equals(mName, file.mName);
        }

        return false;
    }

    /**
     * Hashes the name only, matching equals, with 0 for a null name.
     */
    @Override
    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

    /**
     * Leaves out the pricing, payment, publish-time and hash fields.
     */
    @Override
    public String toString() {
        return "CloudFontFile{" +
                "mId='" + mId + '\'' +
                ", mName='" + mName + '\'' +
                ", mURL='" + mURL + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mFileName='" + mFileName + '\'' +
                ", mSampleURL='" + mSampleURL + '\'' +
                ", mMD5='" + mMD5 + '\'' +
                ", mSize='" + mSize + '\'' +
                ", locale='" + locale + '\'' +
                ", mSubFile='" + mSubFile + '\'' +
                ", mFile='" + mFile + '\'' +
                ", mSubURL='" + mSubURL + '\'' +
                ", mRecommend='" + mRecommend + '\'' +
                '}';
    }
}
