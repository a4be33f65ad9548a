/*
 * Sends JSON requests over HttpURLConnection and returns the answer as a JSONObject, or null on
 * failure. Both public entry points go through request: a JSON body makes it a POST, and no body
 * leaves the connection's default GET. The response text is read by convertStreamToString and
 * parsed. Failures are only logged.
 */
package com.melverel.xekele.webservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP: a POST of a JSON object or a GET, the answer parsed into a JSONObject.
 */
public class JSonService {

	private static final String	TAG		= "JSonService";
	/**
	 * Applied separately to connecting and to reading, so one request can take up to about 60
	 * seconds before it fails.
	 */
	private static final int	TIMEOUT	= 30000;

	/**
	 * POSTs params as JSON text to url. Returns null when the server can't be reached, answers
	 * with an error or its answer is not a JSON object.
	 */
	public static JSONObject GetJSonObject(String url, JSONObject params) {
		// params must not be null, because its text becomes the request body.
		return request(url, params.toString());
	}

	public static JSONObject getJsonGetMethod(String url) {
		return request(url, null);
	}

	private static JSONObject request(String url, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// A non-null body is what switches the request to POST. It is written as UTF-8 bytes
			// before the response is read.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// An error status makes getInputStream throw an IOException, which ends in the null
			// return below.
			InputStream in = connection.getInputStream();
			String result = convertStreamToString(in);
			in.close();
			// The trailing '\n' that convertStreamToString adds is whitespace, which JSONObject
			// parsing accepts after the object.
			return new JSONObject(result);
		}
		catch(IOException e) {
			Log.e(TAG, e.toString());
		}
		catch(JSONException e) {
			Log.e(TAG, e.toString());
		}
		finally {
			// Runs after a successful return as well as after a caught failure.
			if (connection != null) connection.disconnect();
		}
		return null;
	}

	/**
	 * Reads the stream as UTF-8 text, one '\n' after each line; a read error ends the text early.
	 */
	public static String convertStreamToString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		try {
			// The stream is decoded as UTF-8 whatever charset the response declares. The stream is
			// not closed here and stays the caller's to close.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		}
		catch(IOException e) {
			Log.e(TAG, e.toString());
		}
		return sb.toString();
	}

}
