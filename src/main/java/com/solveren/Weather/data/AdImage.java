package com.solveren.Weather.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ad's picture, downloaded into the app's cache as soon as it is made.
 */
public class AdImage {

	/** Told when the picture has arrived, or could not. */
	public static abstract class PostHandler {
		public abstract void run(String response);

		public abstract void status(String status);

		public abstract void error(int code, String error);
	}

	private final String imagePath;

	public AdImage(Context context, String imageUrl, final PostHandler handler) {
		// The name comes from the URL's hash, so the same URL always maps to the same cached file;
		// String.valueOf gives a null URL a name too.
		imagePath = new java.io.File(context.getCacheDir(), "adimage_" + Integer.toHexString(String.valueOf(imageUrl).hashCode())).getPath();
		// Writes to the same directory and name as imagePath.
		final HTTP_ImageRequest request = new HTTP_ImageRequest(imageUrl, context.getCacheDir().getPath(), new java.io.File(imagePath).getName());
		request.setHandler(new HTTP_ImageRequest.PostHandler() {
			@Override
			public void run(String payload) {
				handler.run(payload);
			}

			@Override
			public void status(String payload) {
				handler.status(payload);
			}

			@Override
			public void error(int code, String error) {
				handler.error(code, error);
			}
		});
		// The download starts at once; the handler hears the outcome on the main thread.
		request.go();
	}

	public String getImagePath() {
		return imagePath;
	}

	/** The picture, or null until it has arrived. */
	public Bitmap getImage(Context context) {
		// decodeFile gives null while the file is absent or cannot be decoded.
		return BitmapFactory.decodeFile(imagePath);
	}
}
