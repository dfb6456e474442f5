/*
 * Wraps an Android HTTP client so GET, POST and DELETE calls run on AsyncTask threads and report
 * back through a callback on the UI thread. Each public get, post or delete builds a task: its
 * doInBackground calls the blocking getMethod, postMethod or deleteMethod, and its onPostExecute
 * turns a result flag into onSuccess or onFailure. A session value named express.sid is kept in
 * three places that these methods keep in step: the mExpressSIDCookie field, the cookie store held
 * by mHttpContext, and the "APP" shared preferences. The constructor runs initHttp before any
 * request can be made, since every request method reads the client and context that initHttp
 * builds.
 */
package com.ralvirix.libs.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds one client, one parent HTTP context and the session value, all shared by the tasks started
 * from an instance; the tasks are inner classes so they reach these fields directly.
 */
public class AsyncHttpClientIamat {

	/**
	 * Built by getNewHttpClient inside initHttp and used by every blocking request method; a later
	 * initHttp call replaces it.
	 */
	private AndroidHttpClient mHttpClient;
	/**
	 * Parent context whose only attribute set here is the cookie store; each request wraps it in a
	 * child context.
	 */
	public HttpContext mHttpContext;
	/**
	 * In-memory copy of the session value; when non-null it is sent by hand as the Cookie header
	 * on every request.
	 */
	private String mExpressSIDCookie = null;
	public static final String EXPRESS_SID = "express.sid";
	/**
	 * Used here only to reach the "APP" shared preferences.
	 */
	private Context mContext;

	/*
	 * save express sid cookie on shared preferences
	 */
	private void saveExpressSIDToShared() {
		Log.d("cookie.save", "APP");
		SharedPreferences pref = mContext.getSharedPreferences("APP",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Reads express.sid from the shared cookie store after a 200 response; an empty string
		// means the store holds no such cookie.
		String cookie = getExpressSidFromContext();
		// With no cookie in the store, the in-memory value is added to the store instead of being
		// saved, so the preferences keep what they held; a value loaded at startup survives a
		// response that sets no cookie.
		if (cookie == null || cookie.equals("")) {
			Log.d("cookies", "cookie not saved, actual cookie="
					+ mExpressSIDCookie);
			Cookie cookieSaved = new BasicClientCookie("express.sid",
					mExpressSIDCookie);
			CookieStore cs = (CookieStore) mHttpContext
					.getAttribute(ClientContext.COOKIE_STORE);
			cs.addCookie(cookieSaved);
		} else {
			// apply writes in the background, unlike the commit in removeExpressSID; the field is
			// updated at once so the next request sends the new value.
			editor.putString(EXPRESS_SID, cookie);
			editor.apply();
			mExpressSIDCookie = cookie;
			Log.d("cookies", "savedcookie=" + cookie);
		}
	}

	/*
	 * remove express sid cookie on shared preferences
	 */
	public void removeExpressSID() {
		Log.d("cookie.remove", "APP");
		// Clearing the field stops the Cookie header on later requests, and clear empties the
		// whole store, not only express.sid.
		mExpressSIDCookie = null;
		CookieStore cs = (CookieStore) mHttpContext
				.getAttribute(ClientContext.COOKIE_STORE);
		cs.clear();
		SharedPreferences pref = mContext.getSharedPreferences("APP",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(EXPRESS_SID);
		// commit writes synchronously, so the reload below already sees the key removed and logs
		// null.
		editor.commit();
		String cookie = loadExpressSIDFromShared();
		Log.d("cookie.after.remove", "cookie " + cookie);
	}

	/*
	 * load express sid cookie from shared preferences
	 */
	private String loadExpressSIDFromShared() {
		Log.d("cookie.load", "APP");
		SharedPreferences pref = mContext.getSharedPreferences("APP",
				Context.MODE_PRIVATE);
		// Gives null when the key is absent, which initHttp and the request methods treat as no
		// session.
		String existingCookie = pref.getString(EXPRESS_SID, null);
		Log.d("cookie.after.load", "existingCookie: " + existingCookie);
		return existingCookie;
	}
	
	/*
	 * get all cookies of the http context as a "name=value;" string
	 */
	public String getCookieString() {
		// Joins every cookie in the shared store in list order, each followed by a semicolon:
		// cookies a=1 and express.sid=xyz give "a=1;express.sid=xyz;", and an empty store gives
		// "".
		CookieStore cs = (CookieStore) mHttpContext
				.getAttribute(ClientContext.COOKIE_STORE);
		String cookies = "";
		for (int i = 0; i < cs.getCookies().size(); i++) {
			cookies += cs.getCookies().get(i).getName() + "="
					+ cs.getCookies().get(i).getValue() + ";";
		}
		return cookies;
	}

	public String getCookieStringFromShared() {
		// Built from the field, not from the store or the preferences; when the field is null the
		// text reads express.sid=null.
		return "express.sid=" + mExpressSIDCookie;
	}
	
	/*
	 * get express sid cookie from http context
	 */	
	public String getExpressSidFromContext() {
		CookieStore cs = (CookieStore) mHttpContext
				.getAttribute(ClientContext.COOKIE_STORE);
		// The loop scans the whole list, so if several cookies share the name the last one wins;
		// with none, the empty string is returned rather than null.
		String cookie = "";
		for (int i = 0; i < cs.getCookies().size(); i++) {
			if (cs.getCookies().get(i).getName().equals(EXPRESS_SID)) {
				cookie = cs.getCookies().get(i).getValue();
			}
		}
		return cookie;
	}

	public AsyncHttpClientIamat(Context context, String userAgent) {
		// initHttp needs mContext to load the preferences, so the field is set first.
		super();
		mContext = context;
		initHttp(userAgent);
	}

	/**
	 * inits http client and http context and loads express sid cookie from
	 * shared preferences
	 * 
	 * @param userAgent
	 */
	public void initHttp(String userAgent) {
		// Each call makes a fresh client, a fresh context and an empty cookie store, then takes
		// the session value only from the preferences; cookies held before are dropped.
		mHttpClient = getNewHttpClient(userAgent);
		mHttpContext = new BasicHttpContext();
		BasicCookieStore cookieStore = new BasicCookieStore();
		mExpressSIDCookie = loadExpressSIDFromShared();
		if (mExpressSIDCookie == null) {
			Log.d("cookies", "will create new cookie");
		} else {
			Log.d("cookies", "existing cookie " + mExpressSIDCookie);
		}
		// Requests run at once on AsyncTask's pool, so each one executes in a context of its own
		// over this one: a context holds its request's connection, and only the cookie store is
		// shared.
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

	}

	/**
	 * socket factory to call https resources
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Created along with the factory; both createSocket overrides take their sockets from this
		 * context rather than from the base class.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// The null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
					.createSocket(socket, host, port, autoClose);
			// The layered socket, which wraps an existing plain socket, is checked against the
			// host name before it is returned; on a mismatch verify throws an IOException and the
			// socket is never handed out.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	public static HttpClient getNewHttpClientWithNoCertificate() {
		HttpClient client;
		try {
			// The key store is loaded with a null stream and password so it is initialized, though
			// empty, before the socket factory receives it.
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// Plain sockets serve port 80 and the custom factory serves 443; the thread-safe
			// manager lets one client carry several requests at once.
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			client = new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			// Any failure above, such as a key store or TLS setup error, falls back to a default
			// client with the library's standard schemes.
			client = new DefaultHttpClient();

		}
		return client;
	}

	/**
	 * static method to get a new http client that follows redirects
	 * 
	 * @return AndroidHttpClient
	 */
	public static AndroidHttpClient getNewHttpClient(String userAgent) {
		AndroidHttpClient client = AndroidHttpClient.newInstance(userAgent);
		// With redirecting on, a redirect response is followed rather than handed back as the
		// result.
		HttpClientParams.setRedirecting(client.getParams(), true);
		return client;
	}

	public void get(String url, RequestParams params,
			AsyncHttpResponseHandler stringCallBack) {
		// The task's own execute(String) picks the thread pool on Honeycomb and later, so several
		// requests can be in flight at once.
		HttpGetAsyncTask client = new HttpGetAsyncTask(stringCallBack);
		client.execute(url);
	}

	public void post(String url, RequestParams params,
			AsyncHttpResponseHandler stringCallBack) {
		// RequestParams extends JSONObject, so this task posts the params as a JSON body through
		// postMethod(String, JSONObject).
		HttpPostAsyncTask client = new HttpPostAsyncTask(params, stringCallBack);
		client.execute(url);
	}

	public void post(String url, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler stringCallBack) {
		// With an entity, the task uses the other postMethod overload and sends the given content
		// type as both Accept and Content-type.
		HttpPostAsyncTask client = new HttpPostAsyncTask(entity, contentType,
				stringCallBack);
		client.execute(url);
	}

	public void delete(String url, AsyncHttpResponseHandler stringCallBack) {
		// Same flow as get, with deleteMethod doing the blocking work.
		HttpDeleteAsyncTask client = new HttpDeleteAsyncTask(stringCallBack);
		client.execute(url);
	}

	/**
	 * get method .
	 * 
	 * @param urlfinal
	 *            url for the get Method request
	 * @return string result of the get Method
	 * @throws Exception 
	 */
	public String getMethod(String urlfinal) throws Exception {
		StringBuilder builder = new StringBuilder();
		HttpGet httpGet = new HttpGet(urlfinal);
		// setHeader replaces any Cookie header already on the request, so the only cookie sent by
		// hand is express.sid from the field.
		if (mExpressSIDCookie != null) {
			httpGet.setHeader("Cookie", EXPRESS_SID + "=" + mExpressSIDCookie);
		}
		httpGet.addHeader("Accept", "application/json");
		// Asking for gzip means the body may arrive compressed, which the Content-Encoding check
		// below undoes.
		httpGet.addHeader("Accept-Encoding", "gzip");
		HttpResponse response = mHttpClient.execute(httpGet, new BasicHttpContext(mHttpContext));
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		Log.d("getMethod", "url=" + urlfinal + " statuscode=" + statusCode);

		HttpEntity entity = response.getEntity();
		InputStream content = entity.getContent();

		// decompress gzip-encoded responses
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		// The comparison ignores case, so a header value of GZIP also turns on decompression; any
		// other encoding is read as it comes.
		if (contentEncoding != null
				&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			content = new GZIPInputStream(content);
		}

		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(content));

		long total = 0;
		int N;

		char[] buff = new char[128];
		// Reads 128 characters at a time until end of stream, so the whole body is buffered before
		// the status is looked at.
		while ((N = reader.read(buff)) >= 0) {
			builder.append(buff, 0, N);
			total += N;
		}

		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Log.e("error", "", e);
			}
		}
		// Only 200 succeeds and refreshes the saved session; 403 and every other code throw with
		// the code as message, so a 404 reaches onFailure as "404".
		switch (statusCode) {
		case 200:
			Log.d("getMethod", "202!ok!");
			saveExpressSIDToShared();
			break;

		case 403:
			Log.e("getMethod", "forbbiden");
			throw new Exception("403");
		default:
			Log.e("getMethod", "statusCode " + statusCode);
			throw new Exception(String.valueOf(statusCode));
		}
		
		return builder.toString();
	}

	/**
	 * delete method .
	 * 
	 * @param urlfinal
	 *            url for the delete Method request
	 * @return string result of the delete Method
	 * @throws Exception 
	 */
	public String deleteMethod(String urlfinal) throws Exception {
		StringBuilder builder = new StringBuilder();
		HttpDelete httpDelete = new HttpDelete(urlfinal);
		httpDelete.addHeader("Accept", "application/json");
		if (mExpressSIDCookie != null) {
			httpDelete.setHeader("Cookie", EXPRESS_SID + "=" + mExpressSIDCookie);
		}
		HttpResponse response = mHttpClient.execute(httpDelete, new BasicHttpContext(mHttpContext));
		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		Log.d("getMethod", "url=" + urlfinal + " statuscode=" + statusCode);

		HttpEntity entity = response.getEntity();
		// A response without an entity, such as a 204, is read as an empty stream, so the loop
		// below yields "".
		InputStream content = entity != null ? entity.getContent()
				: new ByteArrayInputStream(new byte[0]);

		BufferedReader reader = new BufferedReader(
				new InputStreamReader(content));

		long total = 0;
		int N;

		char[] buff = new char[128];
		while ((N = reader.read(buff)) >= 0) {
			builder.append(buff, 0, N);
			total += N;
		}
		// Both 200 and 204 count as success; unlike getMethod, a successful delete does not call
		// saveExpressSIDToShared.
		switch (statusCode) {
		case 200:
		case 204:
			Log.d("getMethod", "202!ok!");
			break;

		case 403:
			Log.e("getMethod", "forbbiden");
			throw new Exception("403");
		default:
			Log.e("getMethod", "statusCode " + statusCode);
			throw new Exception(String.valueOf(statusCode));
		}
		

		return builder.toString();
	}

	public String postMethod(String url, JSONObject datos)
			throws ClientProtocolException, IOException {
		String result = null;
		String responseString = null;
		Log.d("postMethod", url);
		HttpPost httppost = new HttpPost(url);
		// The body is the object's toString encoded as UTF-8; a RequestParams holding name=x sends
		// {"name":"x"}.
		httppost.setEntity(new StringEntity(datos.toString(), "UTF-8"));
		httppost.setHeader("Accept", "application/json");
		httppost.setHeader("Content-type", "application/json");
		if (mExpressSIDCookie != null) {
			httppost.setHeader("Cookie", EXPRESS_SID + "=" + mExpressSIDCookie);
		}
		HttpResponse response = mHttpClient.execute(httppost, new BasicHttpContext(mHttpContext));
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		Log.d("postMethod", "status code " + statusLine.getStatusCode());
		// Only 200 counts; the body is copied whole into memory and toString decodes it with the
		// platform default charset.
		if (statusLine.getStatusCode() == 200) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entity.writeTo(out);
			out.close();
			responseString = out.toString();
			// The session is saved before the body is checked, so a 200 whose JSON carries an
			// error key still refreshes it.
			saveExpressSIDToShared();
			Log.d("postMethod", "responseString" + responseString);
			if (responseString != null && !responseString.equals("")) {
				try {
					JSONObject res = new JSONObject(new JSONTokener(
							responseString));
					// Any top-level error key leaves the result null: {"error":"taken"} returns
					// null, and so does a body that is empty or not a JSON object, since parse
					// failures are only logged.
					if (!res.has("error")) {
						result = responseString;
					}
				} catch (JSONException ex) {
					Log.e("postMethod", "error parsing response", ex);
				}
			}
		} else {
			// Closes the connection.
			if (entity != null) entity.getContent().close();
			// The reason phrase becomes the message, so a 404 usually throws with "Not Found"; the
			// POST task catches it and reports failure.
			throw new IOException(statusLine.getReasonPhrase());
		}

		Log.d("Register social", responseString);

		// Releases what is left of the entity after writeTo; an IOException here is logged and
		// does not change the result.
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Log.e("error", "", e);
			}
		}
		return result;
	}

	public String postMethod(String url, HttpEntity httpEntity,
			String contentType) throws ClientProtocolException, IOException,
			JSONException {
		String result = null;
		String responseString = null;
		HttpPost httppost = new HttpPost(url);
		// The caller's entity is sent as it is; contentType is used for both Accept and
		// Content-type.
		httppost.setEntity(httpEntity);
		httppost.setHeader("Accept", contentType);
		httppost.setHeader("Content-type", contentType);
		if (mExpressSIDCookie != null) {
			httppost.setHeader("Cookie", EXPRESS_SID + "=" + mExpressSIDCookie);
		}
		HttpResponse response = mHttpClient.execute(httppost, new BasicHttpContext(mHttpContext));
		StatusLine statusLine = response.getStatusLine();
		HttpEntity entity = response.getEntity();
		if (statusLine.getStatusCode() == 200) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			entity.writeTo(out);
			out.close();
			responseString = out.toString();
			saveExpressSIDToShared();
			// Unlike the JSON overload, the body is always parsed and a JSONException goes to the
			// caller, so an empty 200 body fails instead of returning null.
			JSONObject res = new JSONObject(new JSONTokener(responseString));
			if (!res.has("error")) {
				result = responseString;
			}
		} else {
			// Closes the connection.
			if (entity != null) entity.getContent().close();
			throw new IOException(statusLine.getReasonPhrase());
		}

		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				Log.e("error", "", e);
			}
		}
		return result;
	}

	/**
	 * task to post json params or an http entity and return the response
	 * string to the callback
	 */
	public class HttpPostAsyncTask extends AsyncTask<String, Void, String> {
		AsyncHttpResponseHandler mHgc;
		RequestParams mParams;
		HttpEntity mHttpEntity = null;
		String mContentType;
		/**
		 * Set on the worker thread in doInBackground and read in onPostExecute on the UI thread;
		 * AsyncTask makes that write visible there.
		 */
		boolean resultOK = false;

		/**
		 * constructor
		 * 
		 * @param params
		 *            json params to post
		 * @param hgc
		 *            callback
		 */
		public HttpPostAsyncTask(RequestParams params,
				AsyncHttpResponseHandler hgc) {
			super();
			mHgc = hgc;
			mParams = params;
		}

		public HttpPostAsyncTask(HttpEntity httpEntity, String contentType,
				AsyncHttpResponseHandler hgc) {
			super();
			mHgc = hgc;
			mHttpEntity = httpEntity;
			mContentType = contentType;
		}

		@Override
		protected String doInBackground(String... url) {
			String urlfinal = url[0];
			Log.d("test_http", "url " + urlfinal);
			String response = null;
			try {
				// mHttpEntity is null only after the RequestParams constructor, which leads to the
				// JSON overload.
				if (mHttpEntity == null) {
					response = postMethod(urlfinal, mParams);
				} else {
					response = postMethod(urlfinal, mHttpEntity, mContentType);
				}
				// Reached whenever postMethod returns, even with null, so a 200 whose JSON has an
				// error key still ends in onSuccess(null).
				resultOK = true;

			} catch (IOException e) {
				// On IOException or JSONException the response stays null, so onFailure gets null
				// as both its text and its exception message, while the GET and DELETE tasks pass
				// the exception message.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d("test_http", "url DONE " + urlfinal);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			if (resultOK) {
				mHgc.onSuccess(result);
			} else {
				mHgc.onFailure(result, new Exception(result));
			}

		}

		@SuppressLint("NewApi")
		protected void execute(String url) {
			// AsyncTask.execute(Params...) is final, so this separate one-argument method is what
			// get, post and delete call; from Honeycomb on it runs tasks in parallel on the shared
			// pool, before that super.execute starts them the older way.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				super.execute(url);
			}
		}

	}

	/**
	 * task to get a url and return the response string to the callback
	 */
	public class HttpGetAsyncTask extends AsyncTask<String, Void, String> {
		/**
		 * Same role as the POST task's flag: written in doInBackground, read in onPostExecute.
		 */
		boolean resultOK = false;
		AsyncHttpResponseHandler mHgc;

		/**
		 * constructor
		 * 
		 * @param hgc
		 *            callback
		 */
		public HttpGetAsyncTask(AsyncHttpResponseHandler hgc) {
			super();
			mHgc = hgc;
		}

		@Override
		protected String doInBackground(String... url) {
			String urlfinal = url[0];
			Log.d("AsyncHttpClientIamat", "getMethod " + urlfinal);
			String response = null;
			try {
				response = getMethod(urlfinal);
				Log.d("AsyncHttpClientIamat", "getMethod url DONE" + urlfinal);
				resultOK = true;
			} catch (Exception ex) {
				Log.e("AsyncHttpClientIamat", "getMethod error " + urlfinal, ex);
				resultOK = false;
				// The exception message becomes the failure text; a 403 from getMethod reaches
				// onFailure as "403" with an Exception carrying that message.
				response = ex.getMessage();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (resultOK) {
				mHgc.onSuccess(result);
			} else {
				Log.d("AsyncHttpClientIamat", "Exception");
				mHgc.onFailure(result, new Exception(result));
			}

		}

		@TargetApi(11)
		protected void execute(String url) {
			// Same dispatch as the POST task's execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				super.execute(url);
			}
		}

	}

	/**
	 * Same shape as HttpGetAsyncTask but calls deleteMethod; a 204 success yields onSuccess with
	 * "".
	 */
	public class HttpDeleteAsyncTask extends AsyncTask<String, Void, String> {
		boolean resultOK = false;
		AsyncHttpResponseHandler mHgc;

		/**
		 * constructor
		 * 
		 * @param hgc
		 *            callback
		 */
		public HttpDeleteAsyncTask(AsyncHttpResponseHandler hgc) {
			super();
			mHgc = hgc;
		}

		@Override
		protected String doInBackground(String... url) {
			String urlfinal = url[0];
			Log.d("AsyncHttpClientIamat", "deleteMethod " + urlfinal);
			String response = null;
			try {
				response = deleteMethod(urlfinal);
				Log.d("AsyncHttpClientIamat", "deleteMethod url DONE"
						+ urlfinal);
				resultOK = true;
			} catch (Exception ex) {
				Log.e("AsyncHttpClientIamat", "deleteMethod error " + urlfinal, ex);
				resultOK = false;
				// For a status failure the message is the code, such as "500"; for a network error
				// it is whatever message the thrown exception carries.
				response = ex.getMessage();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (resultOK) {
				mHgc.onSuccess(result);
			} else {
				Log.d("AsyncHttpClientIamat", "Exception");
				mHgc.onFailure(result, new Exception(result));
			}

		}
		

		@TargetApi(11)
		protected void execute(String url) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			} else {
				super.execute(url);
			}
		}

	}

	/**
	 * Interface to implement the callback that receives the response string
	 */
	public interface AsyncHttpResponseHandlerInterface {
		/**
		 * Called on the UI thread from onPostExecute; for POST the response can be null.
		 */
		public abstract void onSuccess(String response);
		/**
		 * The task builds error from the same text it passes as response, so both carry one
		 * message.
		 */
		public abstract void onFailure(String response, Throwable error);
	}
	
	/**
	 * Empty bodies let callers override only the callback they need.
	 */
	public static class AsyncHttpResponseHandler implements AsyncHttpResponseHandlerInterface{
		@Override
		public void onSuccess(String response) {
		};

		@Override
		public void onFailure(String response, Throwable error) {
		};

	}

	/**
	 * Affects later requests on the current client only; initHttp builds a new client with the
	 * user agent passed to it.
	 */
	public void setUserAgent(String userAgent) {
		mHttpClient.getParams().setParameter(
				org.apache.http.params.CoreProtocolPNames.USER_AGENT, userAgent);
	}

	/**
	 * JSONObject whose put method swallows JSONException, used as params of
	 * the get and post methods
	 */
	public static class RequestParams extends JSONObject {

		@Override
		public JSONObject put(String name, Object value) {
			// Returns this object on success and null when JSONObject.put rejects the pair, such
			// as a null name or a NaN number, instead of throwing.
			JSONObject obj = null;
			try {
				obj = super.put(name, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return obj;
		}
		
	}

}
