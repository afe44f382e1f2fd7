package com.weather.Weather.dfpp.ads;

import android.app.Activity;
import android.content.Context;

import com.google.ads.AdSize;
import com.weather.Weather.fields.TemperatureItem;
import com.weather.Weather.fields.WxIconItem;
import com.weather.Weather.util.DataConverter;
import com.weather.Weather.util.UIUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The values that ads and beacons are filled with: the banner size, the targeting of an ad request
 * and random cache busters. A value that is not known is "nl".
 */
public final class MacroValueUtils {

	/**
	 * Every targeting value that cannot be known is sent as this string, such as a missing
	 * location, condition, pollen or alert.
	 */
	private static final String NONE = "nl";
	/**
	 * One generator serves all calls; java.util.Random may be shared between threads.
	 */
	private static final Random RANDOM = new Random();

	private MacroValueUtils() {
	}

	/** A leaderboard on tablets, a banner on phones. */
	public static AdSize getAdSizeObj(Activity activity) {
		return UIUtil.isTablet(activity) ? AdSize.IAB_LEADERBOARD : AdSize.BANNER;
	}

	/**
	 * The key-values of an ad request: the slot ("slotName"), the location key ("loc"), the
	 * condition ("cnd"), the temperature band in Fahrenheit ("tmp"), the UV level ("uv"), the most
	 * severe alert ("sev"), the pollen level ("pln"), the units ("units") and the language
	 * ("lang").
	 */
	public static Map<String, Object> getAdTargeting(Context context, AdCallData adCallData, TwcAdView.WxData wxData) {
		final Map<String, Object> targeting = new HashMap<String, Object>();
		targeting.put("slotName", adCallData.slotName);
		targeting.put("loc", adCallData.location == null ? NONE : adCallData.location.getKey());
		targeting.put("cnd", wxData.cc.getWxIcon().exists() ? wxData.cc.getWxIcon().getFormatted(WxIconItem.NA).getAdString() : NONE);
		targeting.put("tmp", wxData.cc.getTemperature().exists()
				? new TemperatureItem(wxData.cc.getTemperature().get(0)).getAdString() : NONE);
		targeting.put("uv", wxData.cc.getUv().exists() ? wxData.cc.getUv().getFormatted(0).getAdString() : NONE);
		// A missing or empty alert list gives "nl" before getLowestSeverity is ever called.
		targeting.put("sev", wxData.alerts == null || wxData.alerts.size() == 0 ? NONE : String.valueOf(wxData.alerts.getLowestSeverity()));
		targeting.put("pln", wxData.pollen == null ? NONE : wxData.pollen.getMaxPollenLabel());
		// Locale.US makes the lower case the same on every device, whatever the default locale.
		targeting.put("units", DataConverter.getCurrentUnitType(context).name().toLowerCase(Locale.US));
		targeting.put("lang", Locale.getDefault().getLanguage());
		return targeting;
	}

	/** Ten random digits. */
	public static String getRandomString() {
		// A string keeps leading zeros, such as "0042918375", which a number type would drop.
		final StringBuilder digits = new StringBuilder(10);
		for (int i = 0; i < 10; i++) {
			digits.append(RANDOM.nextInt(10));
		}
		return digits.toString();
	}
}
