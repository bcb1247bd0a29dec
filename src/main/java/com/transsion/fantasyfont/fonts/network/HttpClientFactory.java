/*
 * Builds Apache HttpClient instances with 10-second connect and read timeouts and an 8 KB socket
 * buffer. createDefaultHttpClient uses the library's default client setup. createSslHttpClient
 * registers https on port 443 with SslTrustSocketFactory and a browser-compatible host name check,
 * behind a thread-safe connection manager. SslTrustSocketFactory builds its own TLS context around
 * a trust manager that hands server chains to the platform's default trust manager, and both of
 * its socket methods take sockets from that context.
 */
package com.transsion.fantasyfont.fonts.network;

import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
    public static HttpClient createDefaultHttpClient() {
        HttpParams params = new BasicHttpParams();

        // 设置一些基本参数
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        // Both timeouts are in milliseconds: 10000 allows 10 s to connect and 10 s without data on
        // a read before timing out.
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        // 默认http client
        return new DefaultHttpClient(params);
    }

    public static HttpClient createSslHttpClient() {
        SSLSocketFactory sslSf = null;
        try {
            // The parent gets a null truststore, but every socket this factory returns comes from
            // its own sslContext instead.
            sslSf = new SslTrustSocketFactory(null);
            // 校验证书中的主机名
            sslSf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            Log.e("tra_font", e.toString());
        }

        // 注册https请求
        SchemeRegistry registry = new SchemeRegistry();
        // No http scheme is registered here, so this client is meant for https URLs only.
        registry.register(new Scheme("https", sslSf, 443));

        // 获取参数
        HttpParams params = new BasicHttpParams();
        // 设置连接超时和 Socket 超时以及 Socket 缓存大小
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setSocketBufferSize(params, 8 * 1024);

        // 设置客户端和连接管理
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);

        // 新建一个HttpClient
        return new DefaultHttpClient(manager, params);
    }

    public static class SslTrustSocketFactory extends SSLSocketFactory {
        /**
         * Set in the constructor; both createSocket methods build their sockets from it.
         */
        SSLContext sslContext;

        public SslTrustSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException,
                NoSuchAlgorithmException, UnrecoverableKeyException {
            super(truststore);

            // 系统默认的证书校验
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // init with a null KeyStore loads the platform's default trust store, and the first
            // trust manager it yields is taken as the X.509 one.
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            // Wraps the system trust manager: a server chain passes null and empty checks before
            // going to it, and a client chain must be non-empty with an RSA auth type.
            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // 公钥验证逻辑
                    if (null == chain) {
                        throw new IllegalArgumentException("checkServerTrusted:x509Certificate array isnull");
                    }
                    if (chain.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    }
                    // The match ignores case, so "ECDHE_RSA" passes and "ECDHE_ECDSA" throws
                    // CertificateException.
                    if (!(null != authType && authType.toUpperCase().contains("RSA"))) {
                        throw new CertificateException("checkServerTrusted: AuthType is not RSA");
                    }

                    RSAPublicKey pubKey = (RSAPublicKey)chain[0].getPublicKey();
                    String encoded = new BigInteger(1 /* positive */, pubKey.getEncoded()).toString(16);
                }

                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                        throws CertificateException {
                    // 公钥验证逻辑
                    if (null == chain) {
                        throw new IllegalArgumentException("checkServerTrusted:x509Certificate array isnull");
                    }
                    if (chain.length <= 0) {
                        throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                    }
                    // The chain must be non-empty before the system trust manager validates it,
                    // whatever the key type and the auth type (TLS 1.3 names no key exchange).
                    // 使用系统信任的证书校验服务器证书链
                    systemTrustManager.checkServerTrusted(chain, authType);
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

            };
            try {
                sslContext = SSLContext.getInstance("TLS");
                // The context holds the wrapping trust manager alone; if creation fails, the error
                // is only printed.
                sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket, such as a proxy tunnel, and checks the
            // host name as the parent does.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // verify throws on a mismatch, so a socket for the wrong host is never returned from
            // here.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // The unconnected socket is returned as it is; this method does no host name check of
            // its own.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
