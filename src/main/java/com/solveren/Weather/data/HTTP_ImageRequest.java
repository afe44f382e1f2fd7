package com.solveren.Weather.data;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a picture into a file on a worker thread; the handler, when there is one, hears the
 * file's path or the error on the main thread.
 */
public class HTTP_ImageRequest {

	/** Told of the download: the saved file's path, or the error. */
	public static abstract class PostHandler {
		public abstract void run(String payload);

		public abstract void status(String payload);

		public abstract void error(int code, String error);
	}

	/**
	 * Bound to the main looper, so posts run on the main thread whichever thread made the request.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private final String url;
	private final File file;
	private PostHandler handler;

	public HTTP_ImageRequest(String url, String dirPath, String fileName) {
		this.url = url;
		this.file = new File(dirPath, fileName);
	}

	public void setHandler(PostHandler handler) {
		this.handler = handler;
	}

	public void go() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				if (url == null) {
					error = "no address";
				} else {
					try {
						// Missing directories are made first so the file can be created.
						file.getParentFile().mkdirs();
						final InputStream in = new URL(url).openStream();
						final FileOutputStream out = new FileOutputStream(file);
						try {
							final byte[] buffer = new byte[4096];
							// read gives -1 at the end of the stream, which ends the copy.
							for (int n; (n = in.read(buffer)) > 0;) {
								out.write(buffer, 0, n);
							}
						} finally {
							out.close();
							in.close();
						}
					} catch (Exception e) {
						// Any failure, a bad URL included, is reported as its text; what was
						// written so far stays on disk.
						error = e.toString();
					}
				}
				final String failure = error;
				// Read after the download, so a handler set during it is still told.
				final PostHandler h = handler;
				if (h != null) {
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							if (failure == null) {
								h.run(file.getPath());
							} else {
								// The code is always 0; only the text tells failures apart.
								h.error(0, failure);
							}
						}
					});
				}
			}
		}, "HTTP_ImageRequest").start();
	}
}
