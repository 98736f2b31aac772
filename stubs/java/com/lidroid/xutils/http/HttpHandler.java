// Stand-in for xUtils 2's HttpHandler: runs one request with HttpURLConnection on a worker thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;

public class HttpHandler<T> implements Runnable {

    private final HttpRequest.HttpMethod method;
    private final String url;
    private final RequestParams params;
    private final RequestCallBack<T> callBack;
    private final int connectTimeout;
    private final int soTimeout;
    private final String userAgent;

    public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack,
                       int connectTimeout, int soTimeout, String userAgent) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.callBack = callBack;
        this.connectTimeout = connectTimeout;
        this.soTimeout = soTimeout;
        this.userAgent = userAgent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(callBack::onStart);
        try {
            // The result is always the body text, whatever T is, while xUtils 2 can also deliver a
            // downloaded File.
            final T result = (T) execute();
            mainHandler.post(() -> callBack.onSuccess(new ResponseInfo<>(result)));
        } catch (HttpException e) {
            mainHandler.post(() -> callBack.onFailure(e, e.getMessage()));
        }
    }

    String execute() throws HttpException {
        boolean isGet = method == HttpRequest.HttpMethod.GET;
        if (isGet) {
            String cached = HttpUtils.sHttpCache.get(url);
            if (cached != null) {
                return cached;
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(soTimeout);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            if (params != null) {
                for (String[] header : params.headers) {
                    conn.addRequestProperty(header[0], header[1]);
                }
            }
            // As with HttpClient's GET, a body entity is not sent with GET.
            HttpEntity entity = params != null && !isGet ? params.bodyEntity : null;
            if (entity != null) {
                if (conn.getRequestProperty("Content-Type") == null && entity.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                conn.setDoOutput(true);
                long length = entity.getContentLength();
                if (length >= 0) {
                    conn.setFixedLengthStreamingMode(length);
                } else {
                    conn.setChunkedStreamingMode(0);
                }
                try (OutputStream out = conn.getOutputStream()) {
                    entity.writeTo(out);
                }
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                InputStream err = conn.getErrorStream();
                if (err != null) {
                    err.close();
                }
                String reason = conn.getResponseMessage();
                // The status code appears only in the message; xUtils 2's HttpException also keeps
                // it as an exception code.
                throw new HttpException("HTTP " + code + (reason != null ? " " + reason : ""));
            }
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), charsetOf(conn.getContentType()));
            }
            if (isGet) {
                HttpUtils.sHttpCache.put(url, body);
            }
            return body;
        } catch (IOException | RuntimeException e) {
            throw new HttpException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }
}
