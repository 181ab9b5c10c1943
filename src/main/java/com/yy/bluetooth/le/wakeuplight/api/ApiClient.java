/*
 * Sends server API calls as UTF-8 form POSTs on a cached thread pool and reports the outcome back
 * on the main thread. request does the HTTP exchange in the background, read turns a 2xx body into
 * text for a JSONObject, and deliver posts onSuccess or onFailure through the main looper.
 * getInstance lazily creates the one shared client and, with it, the pool.
 */
package com.yy.bluetooth.le.wakeuplight.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.StreamUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 服务端接口客户端: 在后台线程以表单POST到 APIConfig.getUrl(api), 在主线程回调
 */
public class ApiClient {

	private static final String TAG = "ApiClient";

	private static ApiClient instance;

	private ExecutorService executor = Executors.newCachedThreadPool();

	public static synchronized ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	public void request(APIConfig.API api, RequestParams params, ApiCallback callback) {
		request(api, params, callback, null);
	}

	public void request(final APIConfig.API api, final RequestParams params, final ApiCallback callback, Context context) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Stays 0 when the connection fails before a response code arrives, so onFailure
				// then receives 0.
				int status = 0;
				JSONObject response = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(APIConfig.getUrl(api)).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(20000);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(params.toString().getBytes("UTF-8"));
					out.close();
					status = conn.getResponseCode();
					// Only 2xx parses the body: 204 / 100 is 2, while 404 gives 4 and leaves
					// response null. A 2xx body that is not a JSON object throws here, so
					// onFailure receives that 2xx status.
					if (status / 100 == 2) {
						response = new JSONObject(read(conn.getInputStream()));
					}
				} catch (Exception e) {
					LogUtils.logError(TAG, api + " failed", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				LogUtils.log(TAG, api + " " + status + " " + response);
				deliver(response, status, params, callback);
			}
		});
	}

	/**
	 * The branch depends only on whether response is null, never on status.
	 */
	private void deliver(final JSONObject response, final int status, final RequestParams params, final ApiCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (response != null) {
					callback.onSuccess(response, params);
				} else {
					callback.onFailure(status);
				}
			}
		});
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StreamUtils.copy(in, bytes);
		in.close();
		return bytes.toString("UTF-8");
	}
}
