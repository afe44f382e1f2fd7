package com.belronor.android.framework.ui.utils;

import android.content.Context;

/** Looks up the app's resources by name. */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /** The string resource of that name, or null when there is none. */
    public static String getString(String name, Context context) {
        // getIdentifier gives 0 when the app's own package has no string of that name.
        final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
