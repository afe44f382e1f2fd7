package com.weather.Weather.dfpp.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.weather.Weather.backgroundads.BackgroundAdConfig;
import com.weather.Weather.backgroundads.BackgroundAdConfigConnection;
import com.weather.Weather.backgroundads.BackgroundAdImageConnection;
import com.weather.Weather.backgroundads.BackgroundAdInfoWrapper;
import com.weather.Weather.backgroundads.BitmapWrapper;
import com.weather.Weather.util.UIUtil;
import com.weather.dal.fileconnections.ConfigConnectionKey;
import com.weather.dal.net.Receiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.CheckForNull;

/**
 * Sets the backgrounds of the sponsored screens. Each screen registers under its label; a request
 * picks the picture for a weather condition (or, from the ad server, by its id) from the sponsored
 * background config, downloads it and shows it on the screen of the requesting activity, counts
 * the view with the picture's beacon and opens its link when the screen's touchable area is
 * tapped.
 */
public final class TwcCustomEventBanner {

	private static final String TAG = "TwcCustomEventBanner";

	/** A registered screen. */
	private static final class Registration {
		final String slotName;
		final UpdatableBackground background;
		final RemoteTouchableArea touchableArea;

		Registration(String slotName, UpdatableBackground background, RemoteTouchableArea touchableArea) {
			this.slotName = slotName;
			this.background = background;
			this.touchableArea = touchableArea;
		}
	}

	/**
	 * Keyed by label, and registering a label again replaces its screen. Concurrent so that
	 * registering and looking up may happen on different threads.
	 */
	private static final Map<String, Registration> REGISTRY = new ConcurrentHashMap<String, Registration>();

	private TwcCustomEventBanner() {
	}

	public static void register(String label, String slotName, UpdatableBackground background, RemoteTouchableArea touchableArea) {
		REGISTRY.put(label, new Registration(slotName, background, touchableArea));
	}

	/** The background of the registered screen shown by the activity, or null. */
	@CheckForNull
	public static UpdatableBackground getBackground(Activity activity) {
		final Registration registration = find(activity, null);
		return registration == null ? null : registration.background;
	}

	@CheckForNull
	private static Registration find(Activity activity, @CheckForNull String label) {
		// A label picks its screen directly, even one shown by another activity.
		if (label != null) {
			return REGISTRY.get(label);
		}
		// Without a label, the first registered fragment of this activity is used. The map has no
		// defined order, so with two such screens either may come back. A background that is not a
		// Fragment is never found this way.
		for (Registration registration : REGISTRY.values()) {
			if (registration.background instanceof Fragment && ((Fragment) registration.background).getActivity() == activity) {
				return registration;
			}
		}
		return null;
	}

	/**
	 * Starts setting a background: by the image id the ad server chose (serverParameter), or else
	 * by the weather condition. False when nothing was started: no registered screen, no usable
	 * config, or no picture for it.
	 */
	public static boolean requestBackgroundAdUpdate(@CheckForNull CustomEventBannerListener listener, final Activity activity,
			@CheckForNull String label, @CheckForNull String serverParameter, @CheckForNull String cnd, boolean omitAdCampaigns,
			final String caller) {
		final Registration registration = find(activity, label);
		if (registration == null) {
			Log.w(TAG, "bkad- no screen registered for " + activity + "; exit");
			return false;
		}
		final BackgroundAdConfig config;
		// Any exception from building the key or fetching the config ends the request with false.
		try {
			final Context context = activity.getApplicationContext();
			final TwcCfgObject.ServerType serverType = UserSelectionUtils.getServerType(context);
			config = BackgroundAdConfigConnection.get().fetch(new ConfigConnectionKey(
					TwcCfgManager.getConfigUrl(context, TwcCfgObject.ConfigType.CONFIG_SPONSORED_BACKGROUND, serverType),
					TwcCfgManager.getConfigRawFilename(context, TwcCfgObject.ConfigType.CONFIG_SPONSORED_BACKGROUND, serverType)));
		} catch (Exception e) {
			Log.w(TAG, "bkad- no sponsored background config", e);
			return false;
		}
		// A config read with errors is not used at all, even when some of its pictures are valid.
		if (config.getErrors().length() > 0) {
			Log.w(TAG, "bkad- config errors: " + config.getErrors());
			return false;
		}
		// With a server parameter the picture is chosen by id, and the condition is ignored.
		final boolean isDfp = serverParameter != null;
		final BackgroundAdConfig.ImageData image = isDfp ? config.getImageData(serverParameter, omitAdCampaigns) : config.findImageData(cnd, omitAdCampaigns);
		if (image == null) {
			return false;
		}
		// Tablets get the large picture and phones the medium one.
		final String url = UIUtil.isTablet(activity) ? image.getImageUriLarge() : image.getImageUriMedium();
		final BackgroundAdInfoWrapper info = new BackgroundAdInfoWrapper(listener, activity, label, image.getOnClickUri(), image.getBeaconUri(),
				image.isAd(), isDfp);
		BackgroundAdImageConnection.get().asyncFetch(url, new Receiver<BitmapWrapper>() {
			@Override
			public void onError(Throwable thrown, Object userData) {
				// The old background stays. The request already returned true.
				Log.w(TAG, "bkad- image not loaded: " + url, thrown);
			}

			@Override
			public void onCompletion(final BitmapWrapper bitmapWrapper, Object userData) {
				// The picture arrives on the fetch's thread, but views may only be changed on the
				// UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The beacon is sent and the link set only when the screen reports the
						// picture as shown.
						if (registration.background.updateBackground(info.isAd, info.isDfp, bitmapWrapper, caller)) {
							TwcCfgBeacons.sendBeacon(info.beaconUri);
							linkTouchableArea(registration, info);
						}
					}
				});
			}
		}, info, caller);
		// True means the download was started, not that the picture was shown.
		return true;
	}

	/** Makes a tap on the screen's touchable area open the picture's link, when it has one. */
	private static void linkTouchableArea(Registration registration, final BackgroundAdInfoWrapper info) {
		final View view = registration.touchableArea.getTouchableView();
		if (view != null) {
			// A picture without a link clears the earlier listener, so a tap no longer opens the
			// previous picture's link.
			view.setOnClickListener(info.onClickUri == null ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					info.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.onClickUri)));
				}
			});
		}
	}
}
