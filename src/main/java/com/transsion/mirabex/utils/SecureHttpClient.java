/*
 * Sends one encrypted JSON request over HTTPS on a background pool thread and hands the reply to a
 * callback. Callers set the URL, POST method, headers, params and a KeyProvider through the
 * chained setters, then call send. send serialises params to JSON, encrypts them with the key at
 * the provider's current index, and writes the result Base64-encoded with digest and key-index
 * headers. If the reply carries Encrypted: true, send checks its digest and decrypts it with the
 * key at the index the server returns. The callback runs on the worker thread, with onFailure
 * covering non-200 codes and any thrown error.
 */
package com.transsion.mirabex.utils;

import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.transsion.core.pool.ThreadPoolManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SecureHttpClient {

    private final static TrustManager[] trustAllManagers = new TrustManager[]{
            new X509TrustManager() {

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
    };
    private String url;
    private String method;
    private Map<String, String> headers = new HashMap<>();
    /**
     * Both addParam and putParam write here. A later put with the same key replaces the earlier
     * value, and the whole map becomes the JSON body.
     */
    private Map<String, Object> params = new HashMap<>();

    private ResponseCallback callback;
    private KeyProvider keyProvider;

    public SecureHttpClient setUrl(String url) {
        this.url = url;
        return this;
    }

    public SecureHttpClient usePost() {
        this.method = "POST";
        return this;
    }

    public SecureHttpClient setCallback(ResponseCallback callback) {
        this.callback = callback;
        return this;
    }

    public SecureHttpClient setKeyProvider(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
        return this;
    }

    public SecureHttpClient addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public SecureHttpClient addParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public SecureHttpClient putParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    private <T> byte[] encryptBody(Map<String, T> params, String token) {
        // A null or empty map yields a null body rather than an encrypted empty object.
        if (params == null || params.size() == 0) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            // A JSONException stops the loop, so entries after the failing one are missing from
            // the body, which is still sent.
            for (Map.Entry<String, T> entry : params.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // AesKeys turns the provider's key string into raw key bytes for AesCipher.
        byte[] secretKey = AesKeys.decodeKey(token);
        String postParam = jsonObject.toString();
        LogUtils.logger.log("postParam:" + postParam);
        AesCipher cipher = new AesCipher(secretKey);
        return cipher.encrypt(postParam);
    }

    public void send() {
        // Runs on pool 3, so send returns at once and the callback fires on that pool thread, not
        // on the caller's thread.
        ThreadPoolManager.getPool(3).execute(new Runnable() {
            @Override
            public void run() {
                // Without a KeyProvider nothing is sent and the callback is never called.
                if (keyProvider == null) {
                    LogUtils.logger.log("请初始化获取秘钥相关方法");
                    return;
                }
                // The index used for encryption is also sent as Encrypt-Index, so the server can
                // pick the same key.
                int keyIndex = keyProvider.currentKeyIndex();
                byte[] postData = encryptBody(params, keyProvider.keyFor(keyIndex));
                HttpsURLConnection connection = null;
                URL url = null;
                // Stays 0 until a response code arrives, so errors before that reach onFailure
                // with 0.
                int code = 0;
                try {
                    url = new URL(SecureHttpClient.this.url);
                    // The cast means a plain http URL throws ClassCastException, which the catch
                    // turns into onFailure with code 0.
                    connection = (HttpsURLConnection) url.openConnection();
                    if (headers.size() > 0) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.addRequestProperty(header.getKey(), header.getValue());
                        }
                    }

                    // The digest covers the encrypted bytes, not the Base64 text written below.
                    connection.addRequestProperty("Encrypt-Digest", PayUtils.digest(postData));
                    connection.addRequestProperty("Encrypt-Index", "" + keyIndex);
                    connection.addRequestProperty("Content-Type", "application/json;charset=utf-8");
                    connection.addRequestProperty("Encrypted", "true");
                    connection.setRequestMethod(SecureHttpClient.this.method);
                    connection.setReadTimeout(30 * 1000);
                    connection.setConnectTimeout(30 * 1000);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    PrintWriter writer = new PrintWriter(connection.getOutputStream());
                    writer.write(Base64.encodeToString(postData, Base64.NO_WRAP));
                    try {
                        writer.flush();
                    } catch (Exception ignored) {
                    }
                    try {
                        writer.close();
                    } catch (Exception ignored) {
                    }
                    code = connection.getResponseCode();

                    InputStream inputStream;
                    // Non-200 replies are read from the error stream, which HttpURLConnection may
                    // return as null. The resulting exception ends in onFailure with the code
                    // already set.
                    if (code != HttpURLConnection.HTTP_OK) {
                        inputStream = connection.getErrorStream();
                    } else {
                        inputStream = connection.getInputStream();
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                    // Lines are joined with no separators and the first and last characters are
                    // then dropped. A body shorter than two characters makes substring throw,
                    // which goes to onFailure.
                    StringBuilder output = new StringBuilder();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        output.append(line);
                    }

                    try {
                        br.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }

                    // 去掉响应内容首尾各一个字符
                    String outPut = output.toString().substring(1, output.length() - 1);
                    Message message = new Message();
                    message.arg1 = code;
                    message.obj = outPut;

                    LogUtils.logger.log("url: "+url);
                    LogUtils.logger.log("Status Code: " + code);
                    LogUtils.logger.logMessage("返回结果：" + outPut);
                    String encryptFlag = connection.getHeaderField("Encrypted");
                    // Only a reply with Encrypted: true is decrypted. Otherwise the stripped text
                    // is passed on as is.
                    if (!TextUtils.isEmpty(encryptFlag) && encryptFlag.equalsIgnoreCase("true")) {
                        // The server's Encrypt-Index replaces the request's. A missing or
                        // non-numeric header throws NumberFormatException and goes to onFailure.
                        keyIndex = Integer.parseInt(connection.getHeaderField("Encrypt-Index"));
                        String version = connection.getHeaderField("Encrypt-Version");
                        String digest = connection.getHeaderField("Encrypt-Digest");
                        byte[] resultByte = Base64.decode(outPut, Base64.NO_WRAP);
                        String resultDigest = PayUtils.digest(resultByte);
                        // The digest is checked on the decoded bytes before decryption. A mismatch
                        // or a missing header raises IOException, so the callback gets onFailure
                        // with the HTTP code and that message.
                        if (!resultDigest.equals(digest)) {
                            throw new IOException("Encrypt-Digest mismatch");
                        }
                        byte[] key = AesKeys.decodeKey(keyProvider.keyFor(keyIndex));
                        AesCipher cipherAes = new AesCipher(key);
                        byte[] decryptResult = cipherAes.decrypt(resultByte);
                        // Decoded with the platform default charset.
                        outPut = new String(decryptResult);
                        LogUtils.logger.logMessage("解密数据：" + outPut);
                    }

                    // Only 200 counts as success. Other codes, including other 2xx codes, go to
                    // onFailure with the possibly decrypted body.
                    if (code == HttpURLConnection.HTTP_OK) {
                        if (SecureHttpClient.this.callback != null) {
                            SecureHttpClient.this.callback.onSuccess(code, outPut);
                        }
                    } else {
                        LogUtils.logger.logError("Status Code: " + code + " Response:" + outPut);
                        if (SecureHttpClient.this.callback != null) {
                            SecureHttpClient.this.callback.onFailure(code, outPut);
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    if (SecureHttpClient.this.callback != null) {
                        SecureHttpClient.this.callback.onFailure(code, e.getMessage());
                    }
                } finally {
                    // Disconnect runs on every path once a connection was opened.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });

    }

    /**
     * Both methods are called on the pool thread. statusCode is 0 when the request failed before a
     * response.
     */
    public interface ResponseCallback {
        void onSuccess(int statusCode, String response);

        void onFailure(int statusCode, String error);
    }

    /**
     * Supplies key strings by index. currentKeyIndex picks the key for the request, and keyFor is
     * called again with the index the server answers with.
     */
    interface KeyProvider {

        int currentKeyIndex();

        String keyFor(int index);
    }
}
