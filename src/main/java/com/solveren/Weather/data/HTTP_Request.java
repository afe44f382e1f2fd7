package com.solveren.Weather.data;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One GET on a worker thread; the handler, when there is one, hears the body or the error on the
 * main thread.
 */
public class HTTP_Request {

	/** Told of the answer: the body with the request's extra data, or the error. */
	public static abstract class PostHandler {
		public abstract void run(String response, Object extra);

		public abstract void error(int code, String error, Object extra);

		public abstract void status(String status);
	}

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final String url;
	private PostHandler handler;
	/**
	 * Both apply only if changed before go().
	 */
	private boolean followRedirects = true;
	private boolean readResults = true;
	private Object extra;

	public HTTP_Request(String url) {
		this.url = url;
	}

	public void setHandler(PostHandler handler) {
		this.handler = handler;
	}

	public void dontFollowRedirects() {
		followRedirects = false;
	}

	/** The body is not read; only the request counts, as for a tracking pixel. */
	public void ignoreResults() {
		readResults = false;
	}

	public void go() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				String body = null;
				String error = null;
				try {
					// A null or malformed url throws here and is reported with code 0.
					final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setInstanceFollowRedirects(followRedirects);
					code = connection.getResponseCode();
					// 2xx and 3xx count as success; a 3xx is reported when redirects are not
					// followed.
					if (code / 100 == 2 || code / 100 == 3) {
						// With ignoreResults the body is "", not null, so the handler still hears
						// success.
						body = readResults ? read(connection.getInputStream()) : "";
					} else {
						// Other codes report the server's message along with the code.
						error = connection.getResponseMessage();
					}
					connection.disconnect();
				} catch (Exception e) {
					error = e.toString();
				}
				answer(code, body, error);
			}
		}, "HTTP_Request").start();
	}

	/**
	 * Decoded as UTF-8 whatever charset the server names.
	 */
	static String read(InputStream in) throws java.io.IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private void answer(final int code, final String body, final String error) {
		// Without a handler the answer is dropped.
		final PostHandler h = handler;
		if (h == null) {
			return;
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				// A null body marks failure; "" is still success.
				if (body != null) {
					h.run(body, extra);
				} else {
					h.error(code, error, extra);
				}
			}
		});
	}
}
