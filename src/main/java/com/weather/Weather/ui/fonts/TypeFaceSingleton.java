package com.weather.Weather.ui.fonts;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The typefaces of the app's font files, each loaded once; a font is named by its path in the
 * assets, such as "fonts/Handlee-Regular.ttf".
 */
public final class TypeFaceSingleton {

	private static final TypeFaceSingleton INSTANCE = new TypeFaceSingleton();

	private final Map<String, Typeface> fonts = new HashMap<String, Typeface>();

	private TypeFaceSingleton() {
	}

	public static TypeFaceSingleton getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized because the map is a plain HashMap, and two first calls for one font would
	 * otherwise both load it.
	 */
	public synchronized Typeface getFont(Context context, String name) {
		Typeface font = fonts.get(name);
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(), name);
			fonts.put(name, font);
		}
		return font;
	}
}
