/*
 * Builds Apache HttpClient instances for the cloud font requests. Each client is backed by a
 * ThreadSafeClientConnManager and a scheme registry holding a single scheme. The request classes
 * call createClient once per request and then raise the timeouts on the returned client.
 */
package com.transsion.fantasyfont.cloudfont;

import android.util.Log;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {

    public static HttpClient createClient() {
        // The tested string is a literal that begins with https, so this always returns the SSL
        // client.
        if ("https://cloud.service.example/osFont/api/".startsWith("https")) {
            return createSslClient();
        } else {
            return createPlainClient();
        }
    }

    /**
     * Registers only https on port 443, so this client cannot run plain http URLs. Connect and
     * read timeouts are 10 seconds each, and the socket buffer is 8192 bytes.
     */
    public static HttpClient createSslClient() {
        SSLSocketFactory socketFactory = null;
        try {
            socketFactory = new com.transsion.fantasyfont.fonts.network.HttpClientFactory.SslTrustSocketFactory(null);
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            Log.e("tra_font", e.toString());
        }

        //set port，protocol
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", socketFactory, 443));

        //set params
        HttpParams params = new BasicHttpParams();
        //set http timeout
        HttpConnectionParams.setConnectionTimeout(params, 10000);//ms
        HttpConnectionParams.setSoTimeout(params, 10000);//ms
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(connectionManager, params);
    }

    /**
     * Registers only http on port 80 and sets only the connection timeout, so the read timeout is
     * the library default.
     */
    public static HttpClient createPlainClient() {
        //set params
        HttpParams params = new BasicHttpParams();
        //set http timeout
        HttpConnectionParams.setConnectionTimeout(params, 10000);//ms

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(connectionManager, params);
    }
}
