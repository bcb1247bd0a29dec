/*
 * Reports the outcome of a font download to a remote endpoint. getInstance builds one shared
 * instance on its first call. Each confirmDownload call starts its own thread, which sends a JSON
 * POST and ignores the response, so the caller never waits and never learns whether the report
 * arrived.
 */
package com.transsion.fantasyfont.fonts.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import com.transsion.fantasyfont.cloudfont.CloudFontConfig;

public class DownloadConfirmer {
    private static DownloadConfirmer instance = null;
    private final Context context;

    public static DownloadConfirmer getInstance(Context ctx) {
        if (instance == null) {
            instance = new DownloadConfirmer(ctx);
        }
        return instance;
    }

    private DownloadConfirmer(Context ctx) {
        this.context = ctx;
    }

    public void confirmDownload(final String fontName, final String fontId, final String result) {
        new Thread() {
            @Override
            public void run() {
                // Calls with no font name send nothing.
                if (TextUtils.isEmpty(fontName)) return;
                String url = "https://font.api.example/osFont/api/confirmDownload";
                HttpPost httpPost = new HttpPost(url);

                // Only a result of exactly "0" is reported as isDownload "1"; any other value,
                // including null, reports "0".
                String isDownload = "0";
                if ("0".equals(result)) {
                    isDownload = "1";
                }
                // A JSONException only leaves fields out of the body; the request is still sent
                // with whatever was put.
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("fontName", fontName);
                    jsonObj.put("id", fontId);
                    jsonObj.put("region", CloudFontConfig.getRegion());
                    jsonObj.put("isDownload", isDownload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StringEntity stringEntity;
                try {
                    // 接收参数设置
                    httpPost.addHeader("Content-Type", "application/json");
                    String strJson = jsonObj.toString();
                    Log.i("tra_font", "JSON: " + " = " + strJson);
                    stringEntity = new StringEntity(strJson);
                    stringEntity.setContentType("text/json");
                    stringEntity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                    httpPost.setEntity(stringEntity);

                    HttpClient client;
                    // An https URL gets the client from createSslHttpClient, whose registry holds
                    // only the https scheme on port 443.
                    if (url.startsWith("https")) {
                        client = HttpClientFactory.createSslHttpClient(); // https client
                    } else {
                        client = HttpClientFactory.createDefaultHttpClient(); // 默认http client
                    }
                    try {
                        client.execute(httpPost);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } finally {
                        // Shutting the connection manager down in finally releases the connections
                        // whether or not execute threw; each call builds and discards its own
                        // client.
                        client.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {
                    // Network and encoding failures are only printed; nothing is retried or passed
                    // back.
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
