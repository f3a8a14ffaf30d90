/*
 * Sends URL-encoded form POSTs over HttpURLConnection and reads reply bodies as UTF-8 text, error
 * bodies included, so callers get the server's JSON whatever the status. getResponseFromHttpPost
 * records the status on the instance before reading, which is why one instance serves one request.
 * parseMessageResponse then turns a register reply into Messages, and the static readReply also
 * serves Facebook's Graph GETs.
 */
package com.dordalia.utils;

import com.dordalia.bean.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form values to the server and reads its JSON replies. One instance serves one request:
 * getStatusCode gives the status of the last reply, 0 before one has come.
 */
public class HttpImp {

	private int statusCode;

	public String getResponseFromHttpPost(ArrayList<BasicNameValuePair> values, String url) throws IOException {
		// Builds name=value pairs joined by '&', each side percent-encoded as UTF-8; a message "a
		// b" and token t give message=a+b&access_token=t.
		StringBuilder body = new StringBuilder();
		for (BasicNameValuePair pair : values) {
			// The separator goes before every pair except the first, so no leading or trailing '&'
			// is sent.
			if (body.length() != 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Output mode, method and content type must all be set before getOutputStream
			// connects; after connecting they can no longer change.
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Recorded before the body is read, so getStatusCode is set even if reading then
			// throws.
			statusCode = connection.getResponseCode();
			return readReply(connection);
		} finally {
			connection.disconnect();
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public Messages parseMessageResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			// Both keys are required: a missing or non-numeric status, a missing msg or a body
			// that is not a JSON object all return null, so callers must check for null.
			return new Messages(json.getInt("status"), json.getString("msg"));
		} catch (JSONException e) {
			return null;
		}
	}

	/** The reply's body, from the error stream for an error status. */
	public static String readReply(HttpURLConnection connection) throws IOException {
		// Statuses below 400 read the normal stream; 4xx and 5xx read the error stream, because
		// getInputStream throws for them.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		// getErrorStream can be null when an error reply has no body; that case returns an empty
		// string.
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		// read returns -1 only at the end of the stream. Chunks of up to 1024 bytes are collected
		// raw and decoded once at the end, so a multi-byte character split across two chunks stays
		// intact.
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toString("UTF-8");
	}
}
