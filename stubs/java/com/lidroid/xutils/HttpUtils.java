// Stand-in for xUtils 2's HttpUtils: only the members this app calls.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpCache;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {

    public static final HttpCache sHttpCache = new HttpCache();

    private int connectTimeout = 15 * 1000;
    private int soTimeout = 15 * 1000;
    private String userAgent;

    public HttpUtils configTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public HttpUtils configSoTimeout(int timeout) {
        soTimeout = timeout;
        return this;
    }

    public HttpUtils configUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        callBack.setRequestUrl(url);
        HttpHandler<T> handler = new HttpHandler<>(method, url, params, callBack, connectTimeout, soTimeout, userAgent);
        // Each request gets a new daemon thread; xUtils 2 runs requests on a shared thread pool.
        Thread thread = new Thread(handler, "HttpUtils");
        thread.setDaemon(true);
        thread.start();
        return handler;
    }
}
