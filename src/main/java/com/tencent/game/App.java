/*
 * Holds process-wide network state: the base URL chosen at runtime, plus two OkHttp clients that
 * are built on first use and then shared by every caller. The base URL lives only in a static
 * field, so it is lost when the process ends. MainActivity copies it into ConstantManager's
 * preferences after a probe so it survives restarts. The ping client's 3-second connect, read and
 * write timeouts keep domain probes short. Both client getters are synchronized, so two threads
 * calling one at the same time still build just one instance.
 */
package com.tencent.game;

import android.annotation.SuppressLint;
import android.app.Application;

import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class App extends Application {

    private static String sBaseUrl;   //只存在内存中，缓存由ConstantManager负责
    private static OkHttpClient sPingClient;
    private static OkHttpClient sSSLClient;

    /**
     * Returns null until setBaseUrl has been called in this process, because the static field
     * starts unset.
     */
    public static String getBaseUrl() {
        return sBaseUrl;
    }

    public static void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl;
    }

    //检测域名用的客户端，超时要短
    public static synchronized OkHttpClient getHttpClientForPingTask() {
        // Built on the first call and reused afterwards; the class lock held by synchronized keeps
        // this check-then-assign from running twice.
        if (sPingClient == null) {
            sPingClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .writeTimeout(3, TimeUnit.SECONDS)
                    .build();
        }
        return sPingClient;
    }

    //聊天线路用的客户端，接受自签名证书的https站点
    @SuppressLint("TrustAllX509TrustManager")
    public static synchronized OkHttpClient getSSLOkHttpClient() {
        if (sSSLClient == null) {
            X509TrustManager trustAll = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustAll}, null);
                sSSLClient = new OkHttpClient.Builder()
                        .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                        .hostnameVerifier((hostname, session) -> true)
                        .build();
            } catch (Exception e) {
                // The checked exceptions from getInstance and init come out unchecked here, and
                // the field stays null, so a later call builds the client again.
                throw new IllegalStateException(e);
            }
        }
        return sSSLClient;
    }
}
