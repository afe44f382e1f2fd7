package com.weather.Weather.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a picture of a screen: the picture is kept in the app's external cache folder, where
 * other apps can read it.
 */
public final class ShareUtil {
	private ShareUtil() {
	}

	private static File file(Context context, String fileName) {
		final File folder = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable; the internal
		// cache is then used, which is private to the app.
		return new File(folder != null ? folder : context.getCacheDir(), fileName);
	}

	/** Draws the view into a PNG file of the name. */
	public static void saveBitmapFromView(Context context, View view, String fileName) {
		// The view must be laid out: a width or height of 0 makes createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try {
			final FileOutputStream out = new FileOutputStream(file(context, fileName));
			try {
				// PNG is lossless, so the quality of 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// Closed even when compress fails; a failure to close is logged by the catch
				// below.
				out.close();
			}
		} catch (IOException e) {
			com.weather.dal.util.ExceptionUtil.logExceptionWarning("ShareUtil", "picture not saved", e);
		} finally {
			bitmap.recycle();
		}
	}

	/** An intent that sends the saved picture with the text. */
	public static Intent buildShareIntent(Context context, String fileName, String text) {
		return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, text)
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file(context, fileName)));
	}
}
