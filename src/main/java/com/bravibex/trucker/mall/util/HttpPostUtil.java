/*
 * Sends form POSTs through one pooled HttpClient and keeps a single cookie session for the whole
 * process. HttpPostResult encodes the parameters as a UTF-8 form and hands the request to post.
 * post writes all stored cookies into one Cookie header, executes the request, stores each
 * Set-Cookie name and value, and returns the body only on status 200. The client's own cookie
 * handling is off, so cookieStore is the only session state: a cookie set by a login response is
 * what every later call sends.
 */
package com.bravibex.trucker.mall.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;

public class HttpPostUtil {

	private static final String TAG = "mlwl.trucker";

	/**
	 * In milliseconds; used for connecting, for socket reads and for waiting on a pooled
	 * connection.
	 */
	private static final int TIMEOUT = 15000;

	// 所有请求共用一个会话（登录后服务器下发的cookie）
	private static final BasicCookieStore cookieStore = new BasicCookieStore();

	private static final CloseableHttpClient httpClient;

	static {
		PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
		// Up to 50 open connections in all and 20 to one host, so parallel background requests
		// share the pool.
		connManager.setMaxTotal(50);
		connManager.setDefaultMaxPerRoute(20);
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(TIMEOUT)
				.setSocketTimeout(TIMEOUT)
				.setConnectionRequestTimeout(TIMEOUT)
				.build();
		httpClient = HttpClients.custom()
				.setConnectionManager(connManager)
				.setDefaultRequestConfig(config)
				.disableCookieManagement()
				.build();
	}

	/**
	 * 以表单方式POST参数，返回200时的响应内容，否则返回null
	 */
	public static String HttpPostResult(String url, List<NameValuePair> params, Context context) {
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
		return post(request);
	}

	/**
	 * 执行请求（带上会话cookie），保存服务器下发的cookie，返回200时的响应内容
	 */
	public static String post(HttpPost request) {
		// All stored cookies go out in one header, such as "a=1; b=2", with no domain, path or
		// expiry check.
		StringBuilder cookieHeader = new StringBuilder();
		for (Cookie cookie : cookieStore.getCookies()) {
			if (cookieHeader.length() > 0) {
				cookieHeader.append("; ");
			}
			cookieHeader.append(cookie.getName()).append('=').append(cookie.getValue());
		}
		// Drops a Cookie header left from an earlier send of the same request object, so a
		// repeated call does not send two.
		request.removeHeaders("Cookie");
		if (cookieHeader.length() > 0) {
			request.addHeader("Cookie", cookieHeader.toString());
		}
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			for (Header header : response.getHeaders("Set-Cookie")) {
				String pair = header.getValue();
				// Only the name=value part before the first semicolon is kept, so attributes such
				// as Path or Expires are dropped. A value with no '=' or with an empty name, such
				// as "=x", is skipped.
				int semicolon = pair.indexOf(';');
				if (semicolon >= 0) {
					pair = pair.substring(0, semicolon);
				}
				int equals = pair.indexOf('=');
				if (equals <= 0) {
					continue;
				}
				// BasicCookieStore replaces a stored cookie with the same name, domain and path,
				// so a new value for a name overwrites the old one.
				cookieStore.addCookie(new BasicClientCookie(pair.substring(0, equals).trim(),
						pair.substring(equals + 1).trim()));
			}
			HttpEntity entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				// The body is consumed even on failure so the connection goes back to the pool.
				EntityUtils.consume(entity);
				Log.e(TAG, "请求失败 " + status + ": " + request.getURI());
				return null;
			}
			// A 200 response without a body yields an empty string, which keeps null for failures
			// only.
			return entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "请求异常: " + request.getURI() + " " + e);
			return null;
		}
	}
}
