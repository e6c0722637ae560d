package com.brasario.main;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps one shared AsyncHttpClient. Relative paths are resolved against BASE_URL.
 */
public class BrasaRioRestClient {
  
	private static final String BASE_URL = "https://api.sampleapp.example/";

	private static BrasaRioRestClient INSTANCE = null;
	private AsyncHttpClient client = new AsyncHttpClient();
	public final String IMAGE_URL = "http://images.sampleapp.example/";
	public final String IMAGE_URI_S3 = "https://images.sampleapp-s3.example/";

	BrasaRioRestClient() {
		// The HttpContext is shared by concurrent requests, and httpclient 4.5 keeps each connection's
		// user token there, so a request could take a connection another one had released. The
		// connections carry no user state.
		((DefaultHttpClient) client.getHttpClient()).setUserTokenHandler(new UserTokenHandler() {
			public Object getUserToken(HttpContext context) {
				return null;
			}
		});
	}

	// android-async-http 1.4.4 hands each reply to the main thread through a Handler that holds the
	// response handler only weakly, so a garbage collection while the reply waits in the main queue
	// drops it. Each response handler is held here until its request has finished, and then let go
	// from the main queue, behind the messages the request left there.
	private final Map<RequestHandle, AsyncHttpResponseHandler> inFlight = new HashMap<RequestHandle, AsyncHttpResponseHandler>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private void hold(RequestHandle request, AsyncHttpResponseHandler responseHandler) {
		synchronized (inFlight) {
			for (final RequestHandle done : inFlight.keySet())
				if (done.isFinished())
					mainHandler.post(new Runnable() {
						public void run() {
							synchronized (inFlight) {
								inFlight.remove(done);
							}
						}
					});
			inFlight.put(request, responseHandler);
		}
	}

	/**
	 * Singleton method to get the instance of the rest client once, for whole app
	 * @return the shared rest client
	 */
	public static BrasaRioRestClient getInstance() {
		// Created lazily on the first call.
		if (INSTANCE == null)
		{
			INSTANCE = new BrasaRioRestClient();
		}

		return INSTANCE;
	}

	public void get(String urlString, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		String urlPatternString = "https?://[\\w-]+(\\.[\\w-]+)*(/[\\w-]+)*(\\?[\\w-]+(=[\\w-]*)?(&([\\w-]+(=[\\w-]*)?))*){0,1}/?";
		Pattern p = Pattern.compile(urlPatternString);
		Matcher m = p.matcher(urlString);
		boolean isCompleteUri = m.matches();
		if(isCompleteUri){
			hold(client.get(urlString, params, responseHandler), responseHandler);
		}else{
			hold(client.get(null, getAbsoluteUrl(urlString), authorization(), params, responseHandler), responseHandler);
		}
	}

	public void post(String urlString, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		hold(client.post(null, getAbsoluteUrl(urlString), authorization(), params, null, responseHandler), responseHandler);
	}

	public void put(String urlString, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		HttpEntity entity = null;
		try {
			if(params != null)
				entity = params.getEntity(responseHandler);
		} catch (IOException e) {
			responseHandler.sendFailureMessage(0, null, null, e);
		}
		hold(client.put(null, getAbsoluteUrl(urlString), authorization(), entity, null, responseHandler), responseHandler);
	}

	public void delete(String urlString, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// The null argument is the Context.
		hold(client.delete(null, getAbsoluteUrl(urlString), authorization(), params, responseHandler), responseHandler);
	}

	public void getImage(String uri, BinaryHttpResponseHandler responseHandler) {
		// Image keys go to the S3 host, not BASE_URL. For example, "a/b.png" becomes IMAGE_URI_S3
		// + "a/b.png".
		hold(client.get(null, System.getProperty("brasario.image.url", IMAGE_URI_S3)+uri, authorization(), null, responseHandler), responseHandler);
	}

	/**
	 * The session token as this request's own header, or null when no user is logged in. It is not
	 * set as a default header on the shared client, which would send it with every later request.
	 */
	private Header[] authorization() {
		if(BrasaRio.getInstance().getCurrentUser() == null)
			return null;
		return new Header[] { new BasicHeader("Authorization", BrasaRio.getInstance().getCurrentUser().getSessionToken()) };
	}

	private String getAbsoluteUrl(String relativeUrl) {
		return System.getProperty("brasario.api.url", BASE_URL) + relativeUrl;
	}

	public String getImageUrl() {
		return System.getProperty("brasario.image.url", IMAGE_URI_S3);
	}
}
