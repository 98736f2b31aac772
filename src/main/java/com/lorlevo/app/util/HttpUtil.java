/*
 * Sends HTTP requests through one shared xUtils client and keeps per-URL success and failure
 * counts in a static map. sendJson, sendForm and sendMultipart each build RequestParams from a
 * different body type and pass the caller's listener to an xUtils callback. sendPostWithSSL opens
 * its own HttpURLConnection on a new thread instead. Before each xUtils send, the instance's cache
 * flags decide whether the global response cache is cleared. Every path except sendMultipart feeds
 * recordSuccess or recordFailure, and getUrlStats reads those counts back.
 */
package com.lorlevo.app.util;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.entity.StringEntity;

public class HttpUtil {

	/**
	 * Single client configured once in the constructor and used by the three xUtils send methods,
	 * so timeouts and user agent apply to all of them.
	 */
	private HttpUtils httpUtils;

	/**
	 * When false, every xUtils send clears the global response cache first. Any POST forces it to
	 * false, and it stays false until cacheInMemory(true) is called again.
	 */
	private boolean isCacheInMemory = false;

	/**
	 * Any POST through an xUtils send method resets this together with the memory flag.
	 */
	private boolean isCacheOnDisc = false;

	/**
	 * Read only by sendPostWithSSL, and only inside its background thread when the connection is
	 * opened, not when the method is called.
	 */
	private boolean ignoreSSL = false;

	// 记录URL请求统计信息
	private static final Map<String, RequestStats> urlStats = new ConcurrentHashMap<>();

	/**
	 * Counters for one URL, keyed by the exact URL string, so the same endpoint with different
	 * query strings is counted separately. Every accessor is synchronized on the instance, so
	 * increments from callback threads and from the SSL thread are not lost.
	 */
	private static class RequestStats {
		private int successCount = 0;
		private int failureCount = 0;

		public synchronized void recordSuccess() {
			successCount++;
		}

		public synchronized void recordFailure() {
			failureCount++;
		}

		public synchronized int getSuccessCount() {
			return successCount;
		}

		public synchronized int getFailureCount() {
			return failureCount;
		}

		public synchronized int getTotalCount() {
			return successCount + failureCount;
		}

		public synchronized double getSuccessRate() {
			int total = getTotalCount();
			// The rate is a percentage, and a zero total returns 0.0 instead of dividing by zero.
			// For example, 3 successes and 1 failure give 3 / 4 * 100 = 75.0, which logs as
			// "75.0%".
			return total > 0 ? (double) successCount / total * 100 : 0.0;
		}
	}

	public HttpUtil() {
		httpUtils = new HttpUtils();
		// 60 * 1000 ms gives 60-second connect and socket timeouts.
		httpUtils.configTimeout(60 * 1000);
		httpUtils.configSoTimeout(60 * 1000);
		httpUtils.configUserAgent("Android App Client");
	}

	public HttpUtil(boolean ignoreSSL) {
		// this() runs first, so the flag is set on a fully configured client.
		this();
		this.ignoreSSL = ignoreSSL;
	}

	public void setIgnoreSSL(boolean ignoreSSL) {
		this.ignoreSSL = ignoreSSL;
	}

	// 记录请求成功
	private static void recordSuccess(String url) {
		// computeIfAbsent is atomic on ConcurrentHashMap, so two first requests to the same URL
		// share one RequestStats instead of overwriting each other.
		RequestStats stats = urlStats.computeIfAbsent(url, k -> new RequestStats());
		stats.recordSuccess();

		// 输出统计信息
		LogUtils.d("=== URL请求统计 ===");
		LogUtils.d("URL: " + url);
		LogUtils.d("成功次数: " + stats.getSuccessCount());
		LogUtils.d("失败次数: " + stats.getFailureCount());
		LogUtils.d("总请求数: " + stats.getTotalCount());
		LogUtils.d("成功率: " + String.format("%.1f%%", stats.getSuccessRate()));
		LogUtils.d("==================");
	}

	// 记录请求失败
	private static void recordFailure(String url) {
		// Mirrors recordSuccess, but counts a failure and logs at error level.
		RequestStats stats = urlStats.computeIfAbsent(url, k -> new RequestStats());
		stats.recordFailure();

		// 输出统计信息
		LogUtils.e("=== URL请求统计 ===");
		LogUtils.e("URL: " + url);
		LogUtils.e("成功次数: " + stats.getSuccessCount());
		LogUtils.e("失败次数: " + stats.getFailureCount());
		LogUtils.e("总请求数: " + stats.getTotalCount());
		LogUtils.e("成功率: " + String.format("%.1f%%", stats.getSuccessRate()));
		LogUtils.e("==================");
	}

	// 获取所有URL的统计信息
	public static String getUrlStats() {
		StringBuilder sb = new StringBuilder();
		sb.append("=== 所有URL请求统计 ===\n");

		// ConcurrentHashMap iteration tolerates requests recording while the text is built, and
		// its order is not insertion order. An empty map yields only the header and footer lines.
		for (Map.Entry<String, RequestStats> entry : urlStats.entrySet()) {
			String url = entry.getKey();
			RequestStats stats = entry.getValue();
			sb.append("URL: ").append(url).append("\n");
			sb.append("  成功: ").append(stats.getSuccessCount())
					.append(", 失败: ").append(stats.getFailureCount())
					.append(", 总计: ").append(stats.getTotalCount())
					.append(", 成功率: ").append(String.format("%.1f%%", stats.getSuccessRate()))
					.append("\n");
		}

		sb.append("========================");
		return sb.toString();
	}

	/**
	 * Posts jsonParams as the raw request body. It returns the xUtils handle, or null when the
	 * body cannot be built.
	 */
	public HttpHandler<String> sendJson(HttpRequest.HttpMethod httpMethod, String url, String jsonParams, final OnHttpLoadListener listener) {
		LogUtils.d("http === Sending JSON request to URL: " + url);
		LogUtils.d("http ===Request method: " + httpMethod.toString());
		LogUtils.d("http ===Request parameters: " + jsonParams);
		RequestParams params = new RequestParams();
		params.addHeader("Content-Type", "application/json");

		// 设置JSON请求体
		try {
			// Encodes the JSON text as UTF-8 so non-ASCII characters reach the server intact.
			params.setBodyEntity(new StringEntity(jsonParams, StandardCharsets.UTF_8.name()));
		} catch (Exception e) {
			LogUtils.e("Error setting JSON body: " + e.getMessage());
			// On this early failure the listener is called synchronously, onFinished before
			// onFailure. The caller must therefore check for a null return.
			if (listener != null) {
				listener.onFinished();
				listener.onFailure(e.getMessage());
			}
			return null;
		}

		// A POST turns both cache flags off permanently for this instance, which affects later
		// GETs too.
		if (httpMethod == HttpRequest.HttpMethod.POST) {
			isCacheOnDisc = false;
			isCacheInMemory = false;
		}
		if(!isCacheInMemory){
			// sHttpCache is reached through the class, so clearing it drops cached responses for
			// every HttpUtils client, not just this one.
			HttpUtils.sHttpCache.clear();
		}
		// The send is asynchronous, and the callbacks below run when xUtils reports progress.
		return httpUtils.send(httpMethod, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				LogUtils.w("http ===Request started for URL: " + url);
				super.onStart();
				if (listener != null)
					listener.onStart();
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				if (listener != null)
					listener.onCancelled();
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				LogUtils.e("=== HTTP请求失败 ===");
				LogUtils.e("请求URL: " + getRequestUrl());
				LogUtils.e("错误类型: " + (e != null ? e.getClass().getSimpleName() : "Unknown"));
				LogUtils.e("错误信息: " + msg);
				LogUtils.e("==================");

				// 记录失败统计
				recordFailure(getRequestUrl());
				if (listener != null) {
					listener.onFinished();
					listener.onFailure(msg);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.d("=== HTTP请求成功 ===");
				LogUtils.d("请求URL: " + getRequestUrl());
				LogUtils.d("响应数据: " + responseInfo.result);
				LogUtils.d("==================");

				// 记录成功统计
				recordSuccess(getRequestUrl());
				// The listener always gets onFinished before the result callback in this path.
				if (listener != null) {
					listener.onFinished();
					listener.onSuccess(responseInfo.result);
				}
			}
		});
	}

	/**
	 * Sends a caller-built multipart form with the same cache handling and callbacks as sendJson.
	 */
	public HttpHandler<String> sendForm(HttpRequest.HttpMethod httpMethod, String url, MultipartEntity formParams, final OnHttpLoadListener listener) {
		if (httpMethod == HttpRequest.HttpMethod.POST) {
			isCacheOnDisc = false;
			isCacheInMemory = false;
		}
		if(!isCacheInMemory){
			HttpUtils.sHttpCache.clear();
		}
		RequestParams params = new RequestParams();
		try {
			// Appends a "lang" part to the caller's own entity, so reusing the entity for another
			// call adds a second lang part. If building the part fails, the error is only printed
			// and the request still goes out.
			formParams.addPart("lang", new StringBody(TDevice.getSystemLang()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.setBodyEntity(formParams);
		return httpUtils.send(httpMethod, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				LogUtils.w("Request started for URL: " + url);
				super.onStart();
				if (listener != null)
					listener.onStart();
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				if (listener != null)
					listener.onCancelled();
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				LogUtils.e("=== HTTP请求失败 ===");
				LogUtils.e("请求URL: " + getRequestUrl());
				LogUtils.e("错误类型: " + (e != null ? e.getClass().getSimpleName() : "Unknown"));
				LogUtils.e("错误信息: " + msg);
				LogUtils.e("==================");

				// 记录失败统计
				recordFailure(getRequestUrl());
				if (listener != null) {
					listener.onFinished();
					listener.onFailure(msg);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				LogUtils.d("=== HTTP请求成功 ===");
				LogUtils.d("请求URL: " + getRequestUrl());
				LogUtils.d("响应数据: " + responseInfo.result);
				LogUtils.d("==================");

				// 记录成功统计
				recordSuccess(getRequestUrl());
				if (listener != null) {
					listener.onFinished();
					listener.onSuccess(responseInfo.result);
				}
			}
		});
	}

	/**
	 * Sends a MyMultipartEntity, whose collected keys become string parts for POST requests.
	 */
	public HttpHandler<String> sendMultipart(HttpRequest.HttpMethod httpMethod, String url, final MyMultipartEntity formParams, final OnHttpLoadListener listener) {
		if (httpMethod == HttpRequest.HttpMethod.POST) {
			isCacheOnDisc = false;
			isCacheInMemory = false;
		}
		if(!isCacheInMemory){
			HttpUtils.sHttpCache.clear();
		}
		RequestParams params = new RequestParams();
		try {
			if (httpMethod == HttpRequest.HttpMethod.POST) {
				// toJson copies the collected JSON values into real multipart parts, and it does
				// so only for POST. For other methods the body holds only parts added through the
				// inherited addPart.
				formParams.toJson();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null entity leaves the request without a body.
		if (formParams != null)
			params.setBodyEntity(formParams);
		return httpUtils.send(httpMethod, url, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				LogUtils.d("=== HTTP请求开始 ===");
				LogUtils.d("请求URL: " + getRequestUrl());
				LogUtils.d("请求方法: " + httpMethod.toString());
				if (formParams != null) {
					try {
						// Logs the collected JSON map rather than the encoded multipart body.
						LogUtils.d("请求参数: " + formParams.getJsonString());
					} catch (Exception e) {
						LogUtils.d("请求参数: [无法序列化]");
					}
				}
				LogUtils.d("==================");
				super.onStart();
				if (listener != null)
					listener.onStart();
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				if (listener != null)
					listener.onCancelled();
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				LogUtils.e("=== HTTP请求失败 ===");
				LogUtils.e("请求URL: " + getRequestUrl());
				LogUtils.e("错误类型: " + (e != null ? e.getClass().getSimpleName() : "Unknown"));
				LogUtils.e("错误信息: " + msg);
				LogUtils.e("==================");
				// Unlike the other send methods, this path records no URL statistics on failure or
				// success.
				if (listener != null) {
					listener.onFinished();
					listener.onFailure(msg);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Because the listener calls are inside the try, an exception thrown by the
				// caller's onSuccess handler is only printed and does not reach xUtils.
				try {
					LogUtils.d("=== HTTP请求成功 ===");
					LogUtils.d("请求URL: " + getRequestUrl());
					LogUtils.d("响应数据: " + responseInfo.result);
					LogUtils.d("==================");
					if (listener != null) {
						listener.onFinished();
						listener.onSuccess(responseInfo.result);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 使用原生HttpURLConnection在后台线程发送POST请求
	public void sendPostWithSSL(String url, String jsonParams, final OnHttpLoadListener listener) {
		// Posts jsonParams over a plain HttpURLConnection. It returns at once, and the result
		// reaches the listener later from the worker thread.
		LogUtils.d("=== HTTP SSL请求开始 ===");
		LogUtils.d("请求URL: " + url);
		LogUtils.d("请求数据: " + jsonParams);
		LogUtils.d("忽略SSL: " + ignoreSSL);
		LogUtils.d("======================");

		// Each call starts a new thread, so listener callbacks run on that thread and not on the
		// caller's thread.
		new Thread(() -> {
			HttpURLConnection connection = null;
			BufferedReader reader = null;

			try {
				URL requestUrl = new URL(url);
				connection = (HttpURLConnection) requestUrl.openConnection();

				// 如果是HTTPS连接且设置了忽略SSL
				if (connection instanceof javax.net.ssl.HttpsURLConnection && ignoreSSL) {
					// Only for HTTPS with ignoreSSL set, this installs a TLS context built from
					// the platform's default trust managers, plus the default hostname verifier.
					// If that setup throws, it is logged and the connection keeps its existing
					// settings.
					javax.net.ssl.HttpsURLConnection httpsConnection = (javax.net.ssl.HttpsURLConnection) connection;

					// 使用系统默认的TrustManager进行证书验证
					try {
						javax.net.ssl.TrustManagerFactory trustManagerFactory = javax.net.ssl.TrustManagerFactory
								.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
						// A null KeyStore makes the factory use the platform's default trust
						// store.
						trustManagerFactory.init((java.security.KeyStore) null);
						javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");
						sslContext.init(null, trustManagerFactory.getTrustManagers(), new java.security.SecureRandom());

						httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
						// 使用系统默认的主机名验证
						httpsConnection.setHostnameVerifier(javax.net.ssl.HttpsURLConnection.getDefaultHostnameVerifier());

						LogUtils.d("已设置SSL证书验证");
					} catch (Exception e) {
						LogUtils.e("SSL设置失败: " + e.getMessage());
					}
				}

				// 设置请求方法
				connection.setRequestMethod("POST");
				// The body is sent as form-urlencoded, and jsonParams is written as given without
				// any re-encoding.
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				connection.setConnectTimeout(60 * 1000);
				connection.setReadTimeout(60 * 1000);

				// 写入请求数据
				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(jsonParams);
				wr.flush();
				wr.close();

				// 读取响应
				int responseCode = connection.getResponseCode();
				LogUtils.d("服务器响应码: " + responseCode);

				// Only 200 counts as success. A 201, for example, goes to the failure branch and
				// the listener receives "HTTP 201".
				if (responseCode == HttpURLConnection.HTTP_OK) {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder response = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine drops line terminators, so a multi-line response is joined into
						// one string without newlines.
						response.append(line);
					}

					String responseBody = response.toString();
					LogUtils.d("=== HTTP SSL请求成功 ===");
					LogUtils.d("请求URL: " + url);
					LogUtils.d("响应码: " + responseCode);
					LogUtils.d("响应数据: " + responseBody);
					LogUtils.d("======================");

					// 记录成功统计
					recordSuccess(url);
					if (listener != null) {
						// Here onSuccess and onFailure come before onFinished, which is the
						// reverse of the xUtils methods.
						listener.onSuccess(responseBody);
						listener.onFinished();
					}
				} else {
					LogUtils.e("=== HTTP SSL请求失败 ===");
					LogUtils.e("请求URL: " + url);
					LogUtils.e("响应码: " + responseCode);
					LogUtils.e("======================");

					// 记录失败统计
					recordFailure(url);
					if (listener != null) {
						listener.onFailure("HTTP " + responseCode);
						listener.onFinished();
					}
				}

			} catch (Exception e) {
				// Catches everything from URL parsing, connecting, writing and reading. The
				// message passed to onFailure can be null.
				LogUtils.e("=== HTTP SSL请求异常 ===");
				LogUtils.e("请求URL: " + url);
				LogUtils.e("异常类型: " + e.getClass().getSimpleName());
				LogUtils.e("异常信息: " + e.getMessage());
				LogUtils.e("======================");

				// 记录失败统计
				recordFailure(url);
				if (listener != null) {
					listener.onFailure(e.getMessage());
					listener.onFinished();
				}
			} finally {
				// Runs on every outcome, so the reader is closed and the connection released even
				// after an exception.
				try {
					if (reader != null) {
						reader.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void cacheInMemory(boolean cacheInMemory) {
		// Takes effect on the next send, but any later POST switches it off again.
		isCacheInMemory = cacheInMemory;
	}

	public void cacheOnDisc(boolean cacheOnDisc) {
		isCacheOnDisc = cacheOnDisc;
	}

}
