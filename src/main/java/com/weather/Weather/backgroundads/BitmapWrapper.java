package com.weather.Weather.backgroundads;

import android.graphics.Bitmap;

import javax.annotation.CheckForNull;

import net.jcip.annotations.Immutable;

/**
 * A picture file and, once it is decoded, its bitmap.
 */
@Immutable
public final class BitmapWrapper {

    /** No file and no bitmap. */
    public static final BitmapWrapper EMPTY_WRAPPER = new BitmapWrapper(null, null, false);

    /**
     * Null when the bitmap came from no file, as with the packaged default.
     */
    @CheckForNull public final String pathName;
    /**
     * Null until the file is decoded.
     */
    @CheckForNull public final Bitmap bitmap;
    /** Whether the bitmap was cut or scaled from the file's picture. */
    public final boolean resized;

    /**
     * The fields are set only here.
     */
    public BitmapWrapper(@CheckForNull String pathName, @CheckForNull Bitmap bitmap, boolean resized) {
        this.pathName = pathName;
        this.bitmap = bitmap;
        this.resized = resized;
    }
}
