/*
 * Tells the cloud payment service to update the payment for the current order and returns the
 * status string from the reply. updatePaymentStatus posts the order number stored under the
 * font_order preference key with a status of 1, parses the body and reads its top-level status.
 * Network failures and non-200 replies are logged inside the request method, which then returns
 * null.
 */
package com.transsion.fantasyfont.cloudfont;

import android.content.Context;
import android.util.Log;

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

public class PaymentStatusUpdater {

    public String updatePaymentStatus(Context context) throws IOException, JSONException {
        String source = sendStatusRequest(context);
        JSONObject root = toJsonObject(source);
        return parseStatus(root);
    }

    /**
     * The status field is the literal 1, and the order number comes from shared preferences;
     * neither is a parameter, so an order number must be stored under font_order first.
     */
    private String sendStatusRequest(Context context) throws IOException {
        HttpPost post = new HttpPost("https://cloud.service.example/osFont/api/payment/update");

        Map<String, String> params = new HashMap<String, String>();
        params.put("orderNo", SharedPrefsUtil.getString(context,"font_order"));
        params.put("status", "1");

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
            // Raises the connect and read timeouts to 20 seconds on this client, replacing the
            // factory's 10-second values.
            HttpClient mHttpClient = HttpClientFactory.createClient();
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

    /**
     * Falls back to an empty JSONObject on a parse error, so an unparseable body produces an empty
     * status.
     */
    private JSONObject toJsonObject(String source) throws JSONException {
        try {
            return new JSONObject(source);
        } catch (JSONException e) {
            Log.e("tra_font", e.toString());
            return new JSONObject();//empty JSON
        }
    }

    /**
     * Reads status from the top level, not from a data object; optString gives an empty string
     * when it is absent.
     */
    private String parseStatus(JSONObject root) throws JSONException {
        return root.optString("status");
    }
}
