/*
 * Asks a remote payment service whether a user has paid for a font and returns the status text
 * from its reply. checkPaymentStatus chains three steps: a form-encoded POST of the user ID and
 * the item's ID, lenient JSON parsing of the response body, and reading status from the data
 * object. The request step catches network and parse failures and yields null instead of throwing.
 */
package com.transsion.fantasyfont.cloudfont;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentStatusClient {

    public PaymentStatusClient() {

    }

    /**
     * Performs blocking network I/O on the calling thread.
     */
    public String checkPaymentStatus(Context context,
                                     CloudFontFile item, String userId) throws IOException, JSONException{
        String response = requestPaymentCheck(context, item, userId);
        JSONObject json = parseJson(response);
        String status = extractStatus(json);
        return status;
    }

    private String requestPaymentCheck(Context context, CloudFontFile item, String userId) throws IOException {


        final String genreJSONurl = "https://payment.example/osFont/api/payment/check";
        HttpPost httpPost = null;
        httpPost = new HttpPost(genreJSONurl);

        // The form fields are userId, resourceId taken from item.getId(), and an empty category;
        // HashMap iteration decides their order in the encoded body.
        Map<String, String> param = new HashMap<>();
        param.put("userId", userId);
        param.put("resourceId", item.getId());
        param.put("category", "");
        List<BasicNameValuePair> lp = new ArrayList<>();

        Set set = param.entrySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {

            Map.Entry entry = (Map.Entry) i.next();
            lp.add(new BasicNameValuePair((String) entry.getKey(),
                   (String) entry.getValue()));
        }


        // The content type is set on the request header and again on the entity.
        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");

        CloudFontLog.info("JSON:  = " + param.toString());

        UrlEncodedFormEntity entityRequest2 = new UrlEncodedFormEntity(lp);
        entityRequest2.setContentType("application/x-www-form-urlencoded");
        entityRequest2.setContentEncoding(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));

        httpPost.setEntity(entityRequest2);


        try {
            HttpClient httpclient = HttpClientFactory.createClient();

            // Connection and socket timeouts are both 20000 ms, i.e. 20 seconds.
            httpclient.getParams().setParameter("http.connection.timeout", 20000);
            httpclient.getParams().setParameter("http.socket.timeout", 20000);

            try {
                HttpResponse getResponse = httpclient.execute(httpPost);
                String retSrc = null;
                // Only HTTP 200 returns the body; any other status logs the body and falls through
                // to the null return.
                if (getResponse.getStatusLine().getStatusCode() == 200) {
                    retSrc = EntityUtils.toString(getResponse.getEntity());
                    CloudFontLog.info("source 1 = " + retSrc);
                    return retSrc;
                } else {
                    retSrc = EntityUtils.toString(getResponse.getEntity());
                    CloudFontLog.info("source 2 = " + retSrc);
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from execute is printed and also ends in the null
                // return below.
                e.printStackTrace();
            }

        } catch (IOException e1) {

            CloudFontLog.info("exception " + e1.toString());
            e1.printStackTrace();

        } catch (ParseException e) {

            CloudFontLog.info("exception " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            CloudFontLog.info("exception " + e.toString());
        }

        // Reached on non-200 responses and after every caught exception.
        return null;
    }

    /**
     * Malformed JSON is logged and replaced by an empty object instead of being thrown.
     */
    private JSONObject parseJson(String jsonStr) throws JSONException {
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            Log.e("tra_font", e.toString());
            return new JSONObject();
        }
        return json;
    }

    /**
     * optString returns an empty string when data has no status field.
     */
    private String extractStatus(JSONObject json) throws JSONException {
        JSONObject body = json.optJSONObject("data");

        return body.optString("status");
    }
}
