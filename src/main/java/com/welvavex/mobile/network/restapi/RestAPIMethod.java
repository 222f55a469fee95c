package com.welvavex.mobile.network.restapi;

import android.util.Xml;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.EmailAddressFormatException;
import com.welvavex.mobile.exceptions.MissingParameterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One call of the app's web service at ConfigurationManager.serverUrl (host:port).
 * <p>
 * The request is {@code http://<serverUrl>/api?method=<getMethodName()>&<name>=<value>...<getFormatString()>},
 * with {@code &token=<ConfigurationManager.authToken>} when isAuthTokenRequired(). It is a GET, or a
 * POST of getPostData() when that is not null. A method that requires encryption and posts no data
 * of its own sends its parameters and token as a form-encoded POST body, so no secret stands in a
 * URL.
 * <p>
 * The answer is XML. Success is HTTP 200 with {@code <response>...</response>}; an error is any
 * other status with {@code <error code="...">message</error>} and becomes a WelvavexException with
 * the server's message (EmailAddressFormatException and MissingParameterException for the codes
 * EmailAddressFormat and MissingParameter).
 */
public abstract class RestAPIMethod {

	private final RestAPISuccessFailureListener listener;
	private int responseCode;

	public RestAPIMethod(RestAPISuccessFailureListener listener) {
		this.listener = listener;
	}

	/** "Service.Method" */
	protected abstract String getMethodName();

	protected boolean isAuthTokenRequired() {
		return false;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	/** Request parameters, or null for none. */
	protected Hashtable<String, String> getParameters() {
		return null;
	}

	/** The body of a POST, or null for a GET. */
	protected byte[] getPostData() {
		return null;
	}

	/** Appended to the query. */
	public String getFormatString() {
		return "&format=xml";
	}

	/** True to have the answer handed to processData(InputStream) instead of processData(byte[]). */
	protected boolean returnInputStream() {
		return false;
	}

	public InputStream getInputStream() {
		return null;
	}

	protected void processData(InputStream data) throws Exception {
	}

	protected void processData(byte[] data) throws Exception {
	}

	/** The HTTP status of the last answer, 0 before one arrived. */
	public int getResponseCode() {
		return responseCode;
	}

	/** Runs the call on a new thread. */
	public void execute() {
		execute(true);
	}

	/** Runs the call on a new thread, or with false on this thread before returning. */
	public void execute(boolean inBackground) {
		if (inBackground) {
			new Thread() {
				public void run() {
					call();
				}
			}.start();
		} else {
			call();
		}
	}

	private void call() {
		Exception error = null;
		try {
			send();
		} catch (Exception e) {
			error = e;
		}
		if (listener != null) {
			if (error == null) {
				listener.onRestAPIMethodCallSuccess(this);
			} else {
				listener.onRestAPIMethodCallFailure(this, error);
			}
		}
	}

	private void send() throws Exception {
		StringBuilder url = new StringBuilder("http://" + ConfigurationManager.serverUrl.get() + "/api?method="
				+ encode(getMethodName()));
		byte[] postData = getPostData();
		boolean formBody = postData == null && isEncryptionRequired();
		StringBuilder form = new StringBuilder();
		StringBuilder query = formBody ? form : url;

		Hashtable<String, String> parameters = getParameters();
		if (parameters != null) {
			for (Map.Entry<String, String> parameter : parameters.entrySet()) {
				query.append('&').append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
			}
		}
		if (isAuthTokenRequired()) {
			query.append("&token=").append(encode(ConfigurationManager.authToken.get()));
		}
		if (getFormatString() != null) {
			url.append(getFormatString());
		}

		String contentType = "text/xml; charset=UTF-8";
		if (formBody) {
			postData = form.toString().getBytes("UTF-8");
			contentType = "application/x-www-form-urlencoded";
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		byte[] answer;
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (postData != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(postData);
				out.close();
			}
			responseCode = connection.getResponseCode();
			answer = readAll(responseCode < 400 ? connection.getInputStream() : connection.getErrorStream());
		} finally {
			connection.disconnect();
		}

		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw readError(answer);
		}
		if (returnInputStream()) {
			processData(new ByteArrayInputStream(answer));
		} else {
			processData(answer);
		}
	}

	private WelvavexException readError(byte[] answer) {
		String code = null;
		String message = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(answer), "UTF-8");
			if (parser.nextTag() == XmlPullParser.START_TAG && "error".equals(parser.getName())) {
				code = parser.getAttributeValue(null, "code");
				message = parser.nextText();
			}
		} catch (Exception e) {
			// not an error answer of the service
		}
		if (message == null) {
			message = "Server error " + responseCode;
		}
		if ("EmailAddressFormat".equals(code)) {
			return new EmailAddressFormatException(message);
		}
		if ("MissingParameter".equals(code)) {
			return new MissingParameterException(message);
		}
		return new WelvavexException(message);
	}

	/** The texts of the elements directly under the root of a flat answer, by element name. */
	protected static Hashtable<String, String> readValues(byte[] data) throws XmlPullParserException, IOException {
		Hashtable<String, String> values = new Hashtable<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), "UTF-8");
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
				String name = parser.getName();
				values.put(name, parser.nextText());
			}
			event = parser.next();
		}
		return values;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}

	private static String encode(String text) throws IOException {
		return URLEncoder.encode(text, "UTF-8");
	}
}
