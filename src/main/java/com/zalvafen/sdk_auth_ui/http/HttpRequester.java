/*
 * Performs blocking HTTP or HTTPS GET requests through HttpURLConnection and returns the response
 * body as text. Each public entry point funnels into doRequest. doRequest picks the HTTPS or plain
 * opener by the URL prefix and passes the connected result to readResponse. Each opener puts
 * parameters in the query string for GET, or sends them as request headers otherwise. It then sets
 * timeouts, connects, and follows a 301 or 302 by reopening the Location with GET. Failures
 * surface as ApiException carrying either the HTTP status or a fixed numeric code for each failure
 * kind.
 */
package com.zalvafen.sdk_auth_ui.http;

import android.os.Build;
import android.text.TextUtils;

import com.zalvafen.sdk_auth_ui.config.AppConfig;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.LocalStore;
import com.zalvafen.sdk_auth_ui.security.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;

public class HttpRequester {
	private static final String             className = HttpRequester.class.getName();
	private static HttpRequester            instance;

	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static HttpRequester getInstance() {
		if (instance == null) {
			instance = new HttpRequester();
		}
		return instance;
	}

	private static void configureKeepAlive() {
		// API 8 以下关闭 keep-alive
		if (Integer.parseInt(Build.VERSION.SDK) < 8){
			// This is a JVM-wide system property, so it affects every HttpURLConnection in the
			// process, not just the ones opened here.
			System.setProperty("http.keepAlive", "false");
		}
	}

	private static String appendParams(String url, List<NameValuePair> form) {
		if (url.contains("?")) {
			return url + "&" + LocalStore.buildQueryString(form, true);
		} else {
			return url + "?" + LocalStore.buildQueryString(form, true);
		}
	}

	/**
	 * 接受响应,接受字符串
	 */
	private static String readResponse(HttpURLConnection connection) throws ApiException {
		String                  temp = null;
		int                     i;
		try {
			// The openers have already called connect(), so this returns the status of the
			// finished request.
			int status = connection.getResponseCode();
			InputStream in;
			/*
            * Res Code 200..300: read the normal input stream,
            * otherwise the error stream
            */
			if (status >= 200 && 300 >= status) {
				in = connection.getInputStream();
			} else {
				in = connection.getErrorStream();
				Logger.warn(className, "httpURLConnection.getContentLength() = " + connection.getContentLength());
				/* Not Request Error and Error Response Content Null */
				if (in == null || connection.getContentLength() <= 0) {
					// A content length of -1, reported when the length is unknown, also lands
					// here, so such an error body is not read and only the status is thrown.
					throw new ApiException(status);
				}
			}

			String encoding = connection.getContentEncoding();
			// The match is case-insensitive and by substring, so "GZIP" or "x-gzip" also cause the
			// body to be decompressed.
			if ((encoding != null) && encoding.toLowerCase(Locale.US).indexOf("gzip") >= 0) {
				in = new GZIPInputStream(in);
			}

			// 接受响应数据
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] sBuffer = new byte[1024];
			// Reads in 1024-byte chunks until end of stream, so the whole body is held in memory
			// before decoding.
			while ((i = in.read(sBuffer)) != -1) {
				buffer.write(sBuffer, 0, i);
			}
			// 默认response的是UTF-8编码
			String charset = "UTF-8";
			String contentType = connection.getContentType();
			if (contentType != null && (contentType.indexOf("charset=") != -1)) {
				// Everything after "charset=" to the end of the header is taken, e.g. "text/html;
				// charset=GBK" gives "GBK"; an empty remainder keeps UTF-8.
				temp = contentType.substring(contentType.indexOf("charset=") + 8);
				if (!TextUtils.isEmpty(temp)) {
					charset = temp;
				}
			}
			Logger.info(className, "charset=" + charset);
			// An unknown charset name throws UnsupportedEncodingException, an IOException, so it
			// also ends as code 920.
			temp = new String(buffer.toByteArray(), charset).trim();
		} catch (IOException e) {
			throw new ApiException(920);
		}
		return temp;
	}

	/**
	 * 建立https连接
	 * @param conTimeOut 连接超时时间
	 * @param socTimeOut 读取数据超时时间
	 */
	private HttpsURLConnection openHttpsConnection(String type, String url, List<NameValuePair> params, int conTimeOut, int socTimeOut) throws ApiException {
		Logger.debug(className, "getHttpsURLConnection type        = " + type);
		Logger.debug(className, "getHttpsURLConnection url         = " + url);
		Logger.debug(className, "getHttpsURLConnection conTimeOut  = " + conTimeOut);
		Logger.debug(className, "getHttpsURLConnection socTimeOut  = " + socTimeOut);
		HttpsURLConnection localhttpsurlconnection = null;
		configureKeepAlive();
		// For GET the pairs move into the URL and params is cleared, so they are not also sent as
		// headers below.
		if (params != null && "GET".equalsIgnoreCase(type)) {
			url = appendParams(url, params);
			params = null;
			Logger.debug(className, "getHttpsURLConnection url         = " + url);
		}
		try {
			URL                 sdkUrl;
			sdkUrl = new URL(url);
			/* URL设置HTTPs协议 */
			localhttpsurlconnection = (HttpsURLConnection) sdkUrl.openConnection(Proxy.NO_PROXY);
			// For any other method the pairs travel as request headers; no request body is written
			// anywhere in this class.
			if (params != null && !"GET".equalsIgnoreCase(type)) {
				for (NameValuePair nvp : params) {
					localhttpsurlconnection.setRequestProperty(nvp.getName(), nvp.getValue());
					Logger.debug(className, "getHttpsURLConnection list        = " + nvp.getName() + "=" + nvp.getValue());
				}
			}
			SSLContext sslContext = SSLContext.getInstance("TLS"); // 客户端使用TLS安全协议的 安全套接字协议（Secure Sockets Layer）
			// 使用系统默认的证书校验
			sslContext.init(new KeyManager[0], null, new SecureRandom());
			localhttpsurlconnection.setSSLSocketFactory(sslContext.getSocketFactory());

			// Zero or negative timeouts fall back to 5000 ms connect and 20000 ms read.
			if (conTimeOut <= 0) conTimeOut = 5000;
			if (socTimeOut <= 0) socTimeOut = 20000;
			localhttpsurlconnection.setConnectTimeout(conTimeOut);
			localhttpsurlconnection.setReadTimeout(socTimeOut);
			localhttpsurlconnection.setRequestMethod(type);
			if ("post".equalsIgnoreCase(type)) {
				localhttpsurlconnection.setDoInput(true);
				localhttpsurlconnection.setDoOutput(true);
			}
			/* 不使用缓存 */
			localhttpsurlconnection.setDefaultUseCaches(false);
			/* 重定向 true／ 不重定向false */
			localhttpsurlconnection.setInstanceFollowRedirects(true);
			// 连接
			localhttpsurlconnection.connect();
			// 获取HTTP状态码
			int iRC = localhttpsurlconnection.getResponseCode();
			Logger.debug(className, "getHttpURLConnection statusCode = " + iRC);
			// On 301 or 302 the connection is replaced by a new GET to the Location header, with
			// fixed 5000/20000 ms timeouts.
			if (302 == iRC || 301 == iRC) {
				/* 重定向，以GET方式请求Location */
				String location = localhttpsurlconnection.getHeaderField("Location");
				// For a GET, params is already null here, so Location is requested as given. For
				// other methods, the header pairs are appended to Location as query parameters.
				localhttpsurlconnection = getHttpsURLConnection(location, params, 5000, 20000);
			}
		} catch (MalformedURLException e) {
			// Error codes 921 to 924 distinguish a bad URL, an I/O failure, a missing TLS
			// algorithm and a key management failure.
			throw new ApiException(921);
		} catch (IOException e) {
			throw new ApiException(922);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ApiException(923);
		} catch (KeyManagementException e) {
			e.printStackTrace();
			throw new ApiException(924);
		}
		return localhttpsurlconnection;
	}

	/**
	 * 建立http连接
	 * @param conTimeOut 连接超时时间
	 * @param socTimeOut 读取数据超时时间
	 */
	private HttpURLConnection openHttpConnection(String type, String url, List<NameValuePair> params, int conTimeOut, int socTimeOut) throws ApiException {
		Logger.debug(className, "getHttpURLConnection type        = " + type);
		Logger.debug(className, "getHttpURLConnection url         = " + url);
		Logger.debug(className, "getHttpURLConnection conTimeOut  = " + conTimeOut);
		Logger.debug(className, "getHttpURLConnection socTimeOut  = " + socTimeOut);

		HttpURLConnection	localhttpurlconnection = null;
		configureKeepAlive();
		// Same parameter handling as the HTTPS opener: GET pairs go into the query string, others
		// become headers.
		if (params != null && "GET".equalsIgnoreCase(type)) {
			url = appendParams(url, params);
			params = null;
			Logger.debug(className, "getHttpsURLConnection url         = " + url);
		}
		try {
			URL sdkUrl = new URL(url);
			/* URL设置http协议 */
			localhttpurlconnection = (HttpURLConnection) sdkUrl.openConnection(Proxy.NO_PROXY);
			if (params != null && !"GET".equalsIgnoreCase(type)) {
				for (NameValuePair nvp : params) {
					localhttpurlconnection.setRequestProperty(nvp.getName(), nvp.getValue());
					Logger.debug(className, "getHttpURLConnection list        = " + nvp.getName() + "=" + nvp.getValue());
				}
			}
			// Same defaults as the HTTPS path: 5000 ms connect, 20000 ms read when given zero or
			// less.
			if (conTimeOut <= 0) conTimeOut = 5000;
			if (socTimeOut <= 0) socTimeOut = 20000;
			localhttpurlconnection.setConnectTimeout(conTimeOut);
			localhttpurlconnection.setReadTimeout(socTimeOut);
			localhttpurlconnection.setRequestMethod(type);
			if ("post".equalsIgnoreCase(type)) {
				localhttpurlconnection.setDoInput(true);
				localhttpurlconnection.setDoOutput(true);
			}
			/* 不使用缓存 */
			localhttpurlconnection.setDefaultUseCaches(false);
			/* 重定向 true／ 不重定向 false */
			localhttpurlconnection.setInstanceFollowRedirects(true);
			//连接
			localhttpurlconnection.connect();
			// 获取HTTP状态码
			int iRC = localhttpurlconnection.getResponseCode();
			Logger.debug(className, "getHttpURLConnection statusCode = " + iRC);
			if (302 == iRC || 301 == iRC) {
				/* 重定向，以GET方式请求Location */
				String location = localhttpurlconnection.getHeaderField("Location");
				// Follows the redirect with a plain-HTTP GET, with the same parameter carry-over
				// as the HTTPS opener.
				localhttpurlconnection = getHttpURLConnection(location, params, 5000, 20000);
			}
		} catch (MalformedURLException e) {
			// Codes 925 and 926 are the plain-HTTP counterparts of 921 and 922, with a message
			// attached.
			throw new ApiException("sdkUrl\u4e3a\u7a7a\u6216\u683c\u5f0f\u9519\u8bef", 925);
		} catch (IOException e) {
			throw new ApiException("\u7f51\u7edc\u5f02\u5e38", 926);
		}
		return localhttpurlconnection;
	}

	/**
	 * 通过HTTP get方式获取HttpsURLConnection
	 * @param conTimeOut 连接超时时间
	 * @param socTimeOut 读取数据超时时间
	 */
	private HttpsURLConnection getHttpsURLConnection(String url, List<NameValuePair> params, int conTimeOut, int socTimeOut) throws ApiException {
		//建立https连接
		return openHttpsConnection("GET", url, params, conTimeOut, socTimeOut);
	}

	/**
	 * 通过HTTP get方式获取HttpURLConnection
	 * @param conTimeOut 连接超时时间
	 * @param socTimeOut 读取数据超时时间
	 */
	private HttpURLConnection getHttpURLConnection(String url, List<NameValuePair> params, int conTimeOut, int socTimeOut) throws ApiException {
		// 建立http连接
		return openHttpConnection("GET", url, params, conTimeOut, socTimeOut);
	}

	/**
	 * 按url协议选择https或http，以GET方式请求并返回响应文本
	 * @param conTimeOut 连接超时时间
	 * @param soketTimeout 读取数据超时时间
	 */
	public String doRequest(String url, List<NameValuePair> params, int conTimeOut, int soketTimeout) throws ApiException {
		if(url.startsWith("https")){
			return readResponse(getHttpsURLConnection(url, params, conTimeOut, soketTimeout));
		} else{
			return readResponse(getHttpURLConnection(url, params, conTimeOut, soketTimeout));
		}
	}

	public final String doGet(String url, List<NameValuePair> params) throws ApiException {
		// Uses the same 5-second connect and 20-second read timeouts that the openers apply as
		// defaults.
		return doRequest(url, params, 5 * 1000, 20 * 1000);
	}

	/**
	 * 向baseUrl发送请求
	 */
	public final String sendToBaseUrl(List<NameValuePair> params) throws ApiException{
		return doRequest(AppConfig.sdkUrl + "/Internet", params, 5 * 1000, 20 * 1000);
	}

	/**
	 * 向baseUrl发送请求,以较短的超时时间
	 */
	public final String sendToBaseUrlFast(List<NameValuePair> params, int conTimeOut, int soketTimeout) throws ApiException{
		// Sends to the same endpoint as sendToBaseUrl with 2000 ms connect and 5000 ms read
		// timeouts.
		return doRequest(AppConfig.sdkUrl + "/Internet", params, 2 * 1000, 5 * 1000);
	}
}
