/*
 * Fetches one cloud font's details by id and turns them into a CloudFontFile. fetchFontDetail
 * posts the id, the stored login user id and the configured region as a form. It parses the reply
 * as JSON, takes its data object and copies the string fields into a new CloudFontFile whose local
 * files sit under the configured font directories. A failed or non-200 request ends as an
 * IOException; malformed JSON, a missing data object or a file path outside its directory ends as
 * a JSONException.
 */
package com.transsion.fantasyfont.cloudfont;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.transsion.fantasyfont.fonts.util.SharedPrefsUtil;

public class FontDetailRequest {

    public CloudFontFile fetchFontDetail(Context context,String id) throws IOException, JSONException {
        String source = sendDetailRequest(context,id);
        // A null body means the request failed or the status was not 200, so it is reported as an
        // IOException naming the id instead of being parsed.
        if (source == null) throw new IOException("no font detail for " + id);
        JSONObject root = toJsonObject(source);
        JSONObject data = extractData(root);
        return parseFontFile(data);
    }

    /**
     * Returns the body only on status 200. Other statuses and exceptions from building or running
     * the client give null after logging. The UrlEncodedFormEntity constructor runs before the
     * try, so an encoding failure there propagates as IOException.
     */
    private String sendDetailRequest(Context context,String id) throws IOException {
        HttpPost post = new HttpPost("https://cloud.service.example/osFont/api/font/detail");

        Map<String, String> params = new HashMap<String, String>();
        params.put("id", id);
        params.put("userId", SharedPrefsUtil.getString(context, "sp_login_userid_key"));
        params.put("country",CloudFontConfig.getRegion());

        // Fields go onto the form in HashMap iteration order, so their order in the body need not
        // match the order of the put calls.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        post.addHeader("Content-Type", "application/x-www-form-urlencoded");
        CloudFontLog.info("JSON:  = " + params.toString());
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
        entity.setContentType("application/x-www-form-urlencoded");
        BasicHeader contentEncoding = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
        entity.setContentEncoding(contentEncoding);
        post.setEntity(entity);
        String respStr = null;
        try {
            HttpClient mHttpClient = HttpClientFactory.createClient();
            // These 20-second connect and read timeouts replace the 10-second values
            // HttpClientFactory sets when it builds the client.
            mHttpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
            mHttpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 20000);
            HttpResponse resp = null;
            try {
                resp = mHttpClient.execute(post);

                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    respStr = EntityUtils.toString(resp.getEntity());
                    CloudFontLog.info("source 1 = " + respStr);
                } else {
                    // A non-200 body is read only to log it; respStr stays null.
                    CloudFontLog.info("source 2 = " + EntityUtils.toString(resp.getEntity()));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            CloudFontLog.info("exception " + e.toString());
            e.printStackTrace();
        } catch (ParseException e) {
            CloudFontLog.info("exception " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            CloudFontLog.info("exception " + e.toString());

        }
        return respStr;
    }

    private JSONObject extractData(JSONObject root) throws JSONException {
        // getJSONObject throws JSONException when data is missing or is not an object, so such a
        // reply fails fetchFontDetail.
        return root.getJSONObject("data");
    }

    /**
     * optString turns missing fields into empty strings, so a partial record still yields a
     * CloudFontFile. MD5 and file name are set before the sub file path is built from them, and
     * locale is set before the main file path. Both the sample URL and the sub URL come from
     * samplePath.
     */
    private CloudFontFile parseFontFile(JSONObject fontData) throws JSONException {
        CloudFontFile fontFile = new CloudFontFile();
        fontFile.setName(optStringField(fontData, "fontName"));
        fontFile.setFileName(optStringField(fontData, "fileName"));
        fontFile.setVersion(optStringField(fontData, "fontVersion"));
        fontFile.setURL(optStringField(fontData, "filePath"));
        fontFile.setSampleURL(optStringField(fontData, "samplePath"));
        fontFile.setSubURL(optStringField(fontData, "samplePath"));
        fontFile.setMD5(optStringField(fontData, "md5"));
        fontFile.setSize(optStringField(fontData, "size"));
        fontFile.setLocale(CloudFontConfig.getLanguage());
        fontFile.setSubFile(fileInside(CloudFontConfig.cloudFontDir, fontFile.getMD5() + "/sub/" + fontFile.getFileName()));
        fontFile.setRecommend(optStringField(fontData, "recommend"));
        fontFile.setId(optStringField(fontData, "id"));
        fontFile.setFile(fileInside(CloudFontConfig.fontsDir, fontFile.getLocale() + "/" + fontFile.getFileName()));

        fontFile.setPromotionPrice(optStringField(fontData,"promotionPrice"));
        fontFile.setIsFree(optStringField(fontData,"isFree"));
        fontFile.setPrice(optStringField(fontData,"price"));
        fontFile.setCurrency(optStringField(fontData,"currency"));
        fontFile.setPaid(optStringField(fontData,"paid"));
        return fontFile;
    }

    /**
     * Logs the parse error under the tra_font tag and rethrows it, unlike the order and payment
     * classes, which fall back to an empty object.
     */
    private JSONObject toJsonObject(String source) throws JSONException {
        try {
            return new JSONObject(source);
        } catch (JSONException e) {
            Log.e("tra_font", e.toString());
            throw e;
        }
    }

    private String optStringField(JSONObject jsonObject, String fieldName) throws JSONException {
        return jsonObject.optString(fieldName);
    }

    /**
     * Joins baseDir and relative by plain concatenation, so baseDir is expected to end with a
     * separator; otherwise the target lands beside the directory and fails the check. The
     * canonical target must start with the canonical base plus a separator: with base /fonts/ and
     * relative en/../../x the target resolves to /x and is rejected. I/O errors while
     * canonicalising also become JSONException.
     */
    private static File fileInside(String baseDir, String relative) throws JSONException {
        File target = new File(baseDir + relative);
        try {
            String basePath = new File(baseDir).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.getCanonicalPath().startsWith(prefix)) {
                throw new JSONException("Invalid font file path: " + relative);
            }
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
        return target;
    }
}
