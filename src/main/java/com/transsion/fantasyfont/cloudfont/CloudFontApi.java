/*
 * Fetches the cloud font catalogue with a JSON POST over Apache HttpClient, turns the response's
 * "data" array into CloudFontFile objects and caches successful responses on disk. loadFontList
 * drives the path. requestFontList returns the raw body or null, and parseJson tolerates malformed
 * text. A status of "1000" triggers saveJsonCache, and parseFontFiles and parseFontFile build the
 * entries, dropping any whose file name or md5 holds a path separator or NUL or is "." or "..".
 * parseFontList rebuilds the list from text fetched earlier, and resolveLocaleCode maps a locale
 * keyword to the code that picks the cache directory.
 */
package com.transsion.fantasyfont.cloudfont;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.fantasyfont.fonts.storage.StorageUtil;
import com.transsion.fantasyfont.fonts.util.FileStore;
import com.transsion.fantasyfont.fonts.util.Sha256Util;
import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;
import com.transsion.fantasyfont.fonts.util.UserFontPrefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFontApi {

    /**
     * FileStore singleton that writes the cached response text in saveJsonCache.
     */
    private final FileStore cache;

    public CloudFontApi() {
        cache = FileStore.getInstance();
    }


    /**
     * Returns null when the request fails or the status is not 200. Otherwise it returns a list,
     * which is empty when the body is malformed or has no usable entries. The locale only chooses
     * the cache directory, because requestFontList logs it but does not send it.
     */
    protected List<CloudFontFile> loadFontList(Context context, String locale) throws IOException, JSONException {
        String url = "https://fonts.cloud.example/osFont/api/" + "::::" + false;
        Log.d("CloudServer", url);
        String source = this.requestFontList(context,locale);

        if (source != null) {
            JSONObject json = this.parseJson(source);
            String status = json.optString("status");
            // Only a body whose "status" reads as "1000" is cached; bodies with other statuses are
            // still parsed and returned.
            if (TextUtils.equals(status, "1000")) {
                saveJsonCache(source, locale);
            }
            List<CloudFontFile> fonts = parseFontFiles(json);
            List<CloudFontFile> items;
            if (fonts.size() > 0) {
                items = fonts;
            } else {
                items = new ArrayList<>();
            }
            return items;
        } else {
            return null;
        }
    }

    /**
     * Overwrites jsonCache1.txt under the directory StorageUtil gives for the resolved code, e.g.
     * locale "latin" writes under the directory for "latin,latin1047".
     */
    public void saveJsonCache(String source, String locale) {
        String dir = StorageUtil.getFontDirectory(resolveLocaleCode(locale)) + File.separator + "jsonCache1.txt";
        this.cache.writeFile(source, dir);
    }

    /**
     * Parses text that was fetched earlier, with no network call. It returns null for null input
     * and an empty list when the text is malformed.
     */
    public List<CloudFontFile> parseFontList(String source) throws IOException, JSONException {
        if (source != null) {
            JSONObject json = this.parseJson(source);
            List<CloudFontFile> fonts = parseFontFiles(json);
            String fontPath = UserFontPrefs.peekInstance().getUserFontPath();
            // When no user font path is stored, the default font name is written before the list
            // is returned.
            if (TextUtils.isEmpty(fontPath)) {
                UserFontPrefs.peekInstance().setUserFontPath("Roboto-Regular.ttf");
            }
            String currentPath = UserFontPrefs.peekInstance().getUserFontPath();
            if (currentPath == null || currentPath.isEmpty()) {
                for (CloudFontFile file : fonts) {
                    if (file.exists()) {
                        String fileSha256 = Sha256Util.computeFileSha256(file.getFile().getAbsolutePath());
                        file.setFontHash(fileSha256);
                        // compared against the value read before the default was applied
                        if (file.getFontHash().equals(fontPath)) {
                            UserFontPrefs.peekInstance().setUserFontPath(file.getFile().getAbsolutePath());
                        }
                    }
                }
            }
            List<CloudFontFile> items;
            if (fonts.size() > 0) {
                items = fonts;
            } else {
                items = new ArrayList<>();
            }
            return items;
        } else {
            return null;
        }
    }

    /**
     * Maps a locale keyword to a directory code. "all", or anything containing "all", becomes "".
     * "latin" becomes "latin,latin1047", and "latin1047" stays as it is. Any other value is judged
     * by the device language L: a Latin-list language gives "latin,latin1047" and a Cyrillic-list
     * language gives "latin1047,L". Otherwise only "current" is replaced, by L or L_country; other
     * values come back unchanged. A null locale throws NullPointerException at the first equals.
     */
    public String resolveLocaleCode(String locale) {
        if (locale.equals("all")) {
            locale = "";
        } else if (locale.contains("all")) {
            locale = "";
        } else if (locale.equals("latin")) {
            locale = "latin,latin1047";
        } else if (locale.equals("latin1047")) {
            locale = "latin1047";
        }
        else {
            CloudFontLog.info("defalut = " + locale);
            List<String> latinLocales = new ArrayList<>();
            Collections.addAll(latinLocales, CloudFontLoader.latinLocales);
            List<String> cyrillicLocales = new ArrayList<>();
            Collections.addAll(cyrillicLocales, CloudFontLoader.cyrillicLocales);
            // The device language, not the passed value, decides these two branches, so they apply
            // even to an unrecognised locale string.
            if (latinLocales.contains(CloudFontConfig.getLanguage())) {
                locale = "latin,latin1047";
            } else if (cyrillicLocales.contains(CloudFontConfig.getLanguage())) {
                locale = "latin1047," + CloudFontConfig.getLanguage();
            } else if ("current".equals(locale)) {
                if (CloudFontConfig.isSpecialLocale()) {
                    locale = CloudFontConfig.getLanguage() + "_" + CloudFontConfig.getCountry();
                } else {
                    locale = CloudFontConfig.getLanguage();
                }
            }
        }

        return locale;
    }

    /**
     * Sends app, device and user identifiers as a JSON POST and returns the body only for HTTP
     * 200. Any other status, and exceptions thrown while creating or running the client, are
     * logged and give null. The locale argument is only logged.
     */
    String requestFontList(Context context, String locale) throws IOException {
        CloudFontLog.info("locale = " + locale + " language = " + CloudFontConfig.getLanguage() + " country = " + CloudFontConfig.getCountry());
        String url = "https://fonts.cloud.example/osFont/api/font/list";
        CloudFontLog.info(url);
        String source;
        HttpPost postRequest = new HttpPost(url);
        JSONObject postParam = new JSONObject();
        // A JSONException here is only logged, so the request still goes out with whatever fields
        // were added before the failure.
        try {
            postParam.put("region", CloudFontConfig.getLanguage());
            postParam.put("packagename", CloudFontConfig.getPackageName());
            postParam.put("packagesecret", CloudFontConfig.getApplicationId());
            postParam.put("channel", CloudFontConfig.getUserId());
            postParam.put("font_domain", "0");
            postParam.put("countryCode", CloudFontConfig.getRegion());
            String userIdTemp = SharedPrefsUtil.getString(context, "sp_login_userid_key");
            postParam.put("userId", userIdTemp);
            Log.d("CloudServer", CloudFontConfig.getRegion());

        } catch (JSONException exception) {
            CloudFontLog.info(exception.toString());
            exception.printStackTrace();
        }
        postRequest.addHeader("Content-Type", "application/json");
        String jsonStr = postParam.toString();
        StringEntity jsonParam = new StringEntity(jsonStr);    //传入json string
        jsonParam.setContentType("text/json");
        jsonParam.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
        postRequest.setEntity(jsonParam);
        try {
            HttpClient mClient = HttpClientFactory.createClient();
            // Connect and socket read timeouts are both 20 000 ms, so a silent server ends the
            // call with an exception that the catches below turn into null.
            mClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20 * 1000);
            mClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20 * 1000);

            try {
                HttpResponse httpResponse = mClient.execute(postRequest);
                int resStatus = httpResponse.getStatusLine().getStatusCode();
                if (resStatus == HttpStatus.SC_OK) {
                    source = EntityUtils.toString(httpResponse.getEntity());
                    CloudFontLog.info("source 1 = " + source);
                    return source;
                } else {
                    // The error body is read and logged but not returned; control falls through to
                    // return null.
                    source = EntityUtils.toString(httpResponse.getEntity());
                    CloudFontLog.info("source 2 = " + source);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } catch (IOException exception) {
            CloudFontLog.info("exception " + exception.toString());
            exception.printStackTrace();
        } catch (ParseException exception) {
            CloudFontLog.info("exception " + exception.toString());
            exception.printStackTrace();
        } catch (Exception exception) {
            CloudFontLog.info("exception " + exception.toString());
        }
        return null;
    }

    /**
     * Returns an empty list when "data" is missing, not an array or empty. Entries that are not
     * JSON objects, or that parseFontFile rejects, are skipped, so the list can be shorter than
     * the array.
     */
    private List<CloudFontFile> parseFontFiles(JSONObject json) throws JSONException {
        List<CloudFontFile> fonts = new ArrayList<>();
        JSONArray jsonList = json.optJSONArray("data");
        if (jsonList != null && jsonList.length() != 0) {
            for (int i = 0; i < jsonList.length(); i++) {
                JSONObject object = jsonList.optJSONObject(i);
                if (object == null) {
                    continue;
                }

                // The optJSONObject check above guarantees an object at index i, so this
                // getJSONObject does not throw.
                JSONObject item = jsonList.getJSONObject(i);
                CloudFontFile font = parseFontFile(item);
                if (font != null) {
                    fonts.add(font);
                }
            }
        }
        return fonts;
    }


    /**
     * Rejects an entry whose fileName or md5 contains '/', '\\' or NUL, or equals "." or "..",
     * because both become path segments below; e.g. md5 "../x" is skipped. Every other field is
     * copied as a string, "" when missing, and both the URL and the sub URL come from "filePath".
     */
    private CloudFontFile parseFontFile(JSONObject json) throws JSONException {
        if (!isPlainFileName(getStringField(json, "fileName"))
                || !isPlainFileName(getStringField(json, "md5"))) {
            CloudFontLog.info("skip font with invalid fileName or md5");
            return null;
        }
        CloudFontFile font = new CloudFontFile();
        font.setName(getStringField(json,"fontName"));
        font.setFileName(getStringField(json,"fileName"));
        font.setVersion(getStringField(json,"fontVersion"));
        font.setURL(getStringField(json,"filePath"));
        font.setSampleURL(getStringField(json,"samplePath"));
        font.setSubURL(getStringField(json,"filePath"));
        font.setMD5(getStringField(json,"md5"));
        font.setSize(getStringField(json,"size"));
        // The device language is stored as the locale, so the local file path built below does not
        // depend on the locale that was requested.
        font.setLocale(CloudFontConfig.getLanguage());
        // Built as cloudFontDir + md5 + "/sub/" + fileName, e.g. md5 "ab12" with "a.ttf" gives
        // cloudFontDir + "ab12/sub/a.ttf".
        File subDir = new File(CloudFontConfig.cloudFontDir + font.getMD5() + "/sub/" + font.getFileName());
        font.setSubFile(subDir);
        font.setRecommend(getStringField(json,"recommend"));
        font.setId(getStringField(json,"id"));
        File file = new File(CloudFontConfig.fontsDir + font.getLocale() + "/" + font.getFileName());
        font.setFile(file);
        font.setPromotionPrice(getStringField(json,"promotionPrice"));
        font.setIsFree(getStringField(json,"isFree"));
        font.setPrice(getStringField(json,"price"));
        font.setCurrency(getStringField(json,"currency"));
        font.setPaid(getStringField(json,"paid"));
        font.setPublishTime(getStringField(json,"publishTime"));


        return font;
    }

    /**
     * Malformed text yields an empty object instead of an exception, so callers find no "status"
     * and no "data" and return an empty list without caching.
     */
    private JSONObject parseJson(String source) throws JSONException {
        JSONObject json;
        try {
            json= new JSONObject(source);
        }catch (JSONException e){
            Log.e("tra_font", e.toString());
            json = new JSONObject();
        }
        return json;
    }

    /**
     * optString gives "" for a missing key and the string form of non-string values such as
     * numbers.
     */
    private String getStringField(JSONObject json, String field) throws JSONException {
        return json.optString(field);
    }

    /**
     * A null name passes; only the characters of a non-null name are checked.
     */
    private static boolean isPlainFileName(String name) {
        if (name == null) {
            return true;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.equals(".") && !name.equals("..");
    }
}
