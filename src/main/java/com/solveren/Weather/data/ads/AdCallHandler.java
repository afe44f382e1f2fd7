/*
 * Fetches an ad description over HTTP and parses the XML with itself as the SAX content handler.
 * It keeps the image source, the full and collapsed heights, the clickable areas and a third-party
 * impression URL. Load first tries to reuse the last handler that finished parsing for identical
 * inputs; otherwise it resets its state and sends the request, whose callback parses the response
 * and then notifies the PostHandler. Once loaded, setBitmap draws the collapsed slice of the
 * creative or a fallback image. doAction and doNonExpandingAction turn a tap into a tracking
 * request plus an Intent or a return code.
 */
package com.solveren.Weather.data.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solveren.Weather.R;
import com.solveren.Weather.activities.AdActivity;
import com.solveren.Weather.data.AdImage;
import com.solveren.Weather.data.DataPointType;
import com.solveren.Weather.data.HTTP_Request;
import com.solveren.Weather.data.WeatherOverlayStyle;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.interfaces.BeaconPage;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AdCallHandler extends DefaultHandler {
	private static final String TAG = "AdCallHandler";
	private static final String OPEN_AD_FUNCTION_CALL = "OPEN_AD_FUNCTION_CALL";
	private static final String CLOSE_AD_FUNCTION_CALL = "CLOSE_AD_FUNCTION_CALL";
	/**
	 * Return codes of the tap methods: RC_NOP when an Intent was started or nothing matched,
	 * RC_CLOSE for the close pseudo-link in doAction, RC_MAP for maps: links, which the caller
	 * must handle itself.
	 */
	public static final int RC_NOP = 0;
	public static final int RC_CLOSE = 1;
	public static final int RC_MAP = 2;

	public String mSection;
	public boolean mNoCreative;
	public ArrayList<AdArea> mArrAdArea;
	public PostHandler mHandler;
	public twcCurrentConditions mTwcCC;

	public boolean mExpandable;
	public int mIntCollapsedHeight;
	public int mIntHeight;
	public String m3rdPartyImp;
	public String mStrImage;
	/**
	 * Becomes true only after a response is parsed, even when parsing failed, or after a reuse;
	 * every tap, tracking and drawing method checks it first.
	 */
	private boolean mBoolLoaded = false;
	private WeatherOverlayStyle mLayer;
	private DataPointType mPlaces;
	public boolean mUsingDefaultCreative;
	/**
	 * Index in mArrAdArea of the area whose href is OPEN_AD_FUNCTION_CALL, or -1 when the last
	 * parse found none.
	 */
	private int mOpenArea;


	/**
	 * Tests the tap against each area in list order, with inclusive edges, and acts only on the
	 * first match. For example, the tap (10,5) hits the area (0,0)-(10,5).
	 */
	public int doAction(float x, float y, AdActivity c) {
		// While the activity reports an Intent in progress, taps are ignored so that a second
		// activity is not launched.
		if (mBoolLoaded && !c.isInIntent()) {
			for (int i = 0; i < mArrAdArea.size(); i++) {
				AdArea a = mArrAdArea.get(i);
				if (a.getTopLeftX() <= x && a.getTopLeftY() <= y
					 && a.getBotRightX() >= x && a.getBotRightY() >= y) {
					// Tracking fires before the href is examined, so close and map taps are
					// tracked too.
					trackAction(c, a.getTrack());
					String HREF = a.getHref();
					Intent intent = new Intent();

					intent.setData(Uri.parse(HREF));

					if (0 == HREF.compareTo(CLOSE_AD_FUNCTION_CALL)) {
						return RC_CLOSE;

					} else if (HREF.startsWith("maps:")) {
						return RC_MAP;

					} else if (HREF.startsWith("tel:")) {
						intent.setAction(Intent.ACTION_DIAL);

					} else if (HREF.startsWith("twcsearch:")) {
						LocationManager locMgr = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
						// The twcsearch: prefix becomes http: and a fixed near= coordinate pair is
						// appended, which stands unless a device fix is found below.
						String newHREF = HREF.replace("twcsearch:", "http:") + "&near=33.895187,-84.46367";
						intent.setData(Uri.parse(newHREF));


						if (locMgr != null) {
							Criteria locCriteria = new Criteria();
							locCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
							locCriteria.setAltitudeRequired(false);
							locCriteria.setBearingRequired(false);
							locCriteria.setCostAllowed(false);
							locCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
							locCriteria.setSpeedRequired(false);
							// getBestProvider may return null; the helper turns the
							// IllegalArgumentException that causes into a null location, keeping
							// the fallback URL.
							String provider = locMgr.getBestProvider(locCriteria, true);
							Location loc = getLastKnownLocation(locMgr, provider);
							if (loc != null) {
								String newHREFlocated = HREF.replace("twcsearch:", "http:") + "&near=" + loc.getLatitude() + "," + loc.getLongitude();
								intent.setData(Uri.parse(newHREFlocated));
							}
						}
						intent.setAction(Intent.ACTION_VIEW);

					} else {
						intent.setAction(Intent.ACTION_VIEW);
					}
					// The in-Intent flag is set before launching and is cleared only if the launch
					// throws; a successful launch leaves it set.
					try {
						c.inIntent();
						c.startActivity(intent);
					} catch (Exception e) {
						c.outOfIntent();
					}


					// Stopping at the first match means RC_NOP is returned even when an Intent was
					// started.
					break;
				}
			}
		}
		return RC_NOP;
	}

	/**
	 * Ignores where the tap landed and always acts on the first area. It returns RC_MAP for maps:
	 * links before anything else and RC_NOP in every other case, with tracking sent first.
	 */
	public int doNonExpandingAction(AdActivity c) {
		if (mBoolLoaded && !c.isInIntent()) {
			// A null or empty area list makes the call a no-op.
			if ((null != mArrAdArea) && (mArrAdArea.size() > 0)) {
				AdArea a = mArrAdArea.get(0);
				trackAction(c, a.getTrack());
				String HREF = a.getHref();
				Intent intent = new Intent();

				intent.setData(Uri.parse(HREF));

				if (HREF.startsWith("maps:")) {
					return RC_MAP;
				}

				if (0 == HREF.compareTo(CLOSE_AD_FUNCTION_CALL)) {
					// the close call sets no action
				} else if (HREF.startsWith("tel:")) {
					intent.setAction(Intent.ACTION_DIAL);

				} else if (HREF.startsWith("twcsearch:")) {
					LocationManager locMgr = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
					String newHREF = HREF.replace("twcsearch:", "http:") + "&near=33.895187,-84.46367";
					intent.setData(Uri.parse(newHREF));


					if (locMgr != null) {
						Criteria locCriteria = new Criteria();
						locCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
						locCriteria.setAltitudeRequired(false);
						locCriteria.setBearingRequired(false);
						locCriteria.setCostAllowed(false);
						locCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
						locCriteria.setSpeedRequired(false);
						String provider = locMgr.getBestProvider(locCriteria, true);
						Location loc = getLastKnownLocation(locMgr, provider);
						if (loc != null) {
							String newHREFlocated = HREF.replace("twcsearch:", "http:") + "&near=" + loc.getLatitude() + "," + loc.getLongitude();
							intent.setData(Uri.parse(newHREFlocated));
						}
					}
					intent.setAction(Intent.ACTION_VIEW);

				} else {
					intent.setAction(Intent.ACTION_VIEW);
				}

				try {
					c.inIntent();
					c.startActivity(intent);
				} catch (Exception e) {
					c.outOfIntent();
				}
			}
		}
		return RC_NOP;
	}


	public boolean IsLoaded() {
		return mBoolLoaded;
	}

	/** Callback handler**/
	public abstract static class PostHandler {
		/** Callback after everything has finished **/
		public void run(AdCallHandler dc) {

		}

		/** Callback after each intermediate status change*/
		public void status(String status, AdCallHandler dc) {

		}

		/** Callback on error */
		public void error(int nError, String error, AdCallHandler dc) {

		}
	}

	public void setHandler(PostHandler h) {
		mHandler = h;
	}

	/**
	 * Static and shared by all instances: the last handler whose response finished parsing, set at
	 * the end of ProcessResponse.
	 */
	private static AdCallHandler _lastHandler;

	/**
	 * Reuse requires a loaded previous handler with the same conditions object (by reference), an
	 * equal section string, and the same layer and places. On a match, each parsed field is copied
	 * and the area list is shared rather than duplicated.
	 */
	private boolean useLastIfSame(twcCurrentConditions cc, String section, WeatherOverlayStyle layer, DataPointType places) {
		if (_lastHandler != null)
			Log.d(TAG, "useLast:" + section);

		if (_lastHandler != null && _lastHandler.IsLoaded()) {
			if (
					(_lastHandler.mTwcCC == cc) &&
							((null != _lastHandler.mSection) && (0 == section.compareTo(_lastHandler.mSection))) &&
							(_lastHandler.mLayer == layer) &&
							(_lastHandler.mPlaces == places)
					) {
				mBoolLoaded = true;
				mStrImage = _lastHandler.mStrImage;
				mArrAdArea = _lastHandler.mArrAdArea;
				mTwcCC = cc;
				mLayer = layer;
				mPlaces = places;
				mNoCreative = _lastHandler.mNoCreative;
				mUsingDefaultCreative = _lastHandler.mUsingDefaultCreative;
				mOpenArea = _lastHandler.mOpenArea;
				m3rdPartyImp = _lastHandler.m3rdPartyImp;
				mExpandable = _lastHandler.mExpandable;
				mIntCollapsedHeight = _lastHandler.mIntCollapsedHeight;
				mIntHeight = _lastHandler.mIntHeight;
				mSection = section;
				return true;
			}
		}
		return false;
	}


	/**
	 * Overload with no overlay layer and no places.
	 */
	public void Load(BeaconPage c, twcCurrentConditions cc, String section, String adServerUrl) {
		Load(c, cc, section, adServerUrl, WeatherOverlayStyle.None, DataPointType.None);
	}

	/**
	 * On a reuse hit mHandler.run is called synchronously, so setHandler must come before Load.
	 * Otherwise the state is reset before the request, so readers see not-loaded until
	 * ProcessResponse ends. A null adServerUrl leaves the handler reset and unloaded with no
	 * callback.
	 */
	public void Load(BeaconPage c,
					 final twcCurrentConditions cc,
					 String section,
					 String adServerUrl,
					 WeatherOverlayStyle layer,
					 DataPointType places) {
		if (useLastIfSame(cc, section, layer, places)) {
			mHandler.run(this);
		} else {
			mBoolLoaded = false;
			mNoCreative = false;
			mExpandable = false;
			m3rdPartyImp = null;
			mTwcCC = cc;
			mSection = section;
			mLayer = layer;
			mPlaces = places;
			Log.d(TAG, "New Ad Call");
			mArrAdArea = new ArrayList<AdArea>();
			if (null != adServerUrl) {
				// DynamicConfig.replacePlaceholders builds the request URL from the template,
				// conditions, section and page.
				String strUrl = DynamicConfig.replacePlaceholders(adServerUrl, cc, section, c);
				HTTP_Request r = new HTTP_Request(strUrl);
				r.setHandler(
						new HTTP_Request.PostHandler() {
							@Override
							public void run(String response, Object extra) {
								// These exceptions come from creating the parser, since errors
								// inside parse are caught in ProcessResponse. When one occurs, the
								// handler stays unloaded and mHandler.run is not called.
								try {
									ProcessResponse(response);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (SAXException e) {
									e.printStackTrace();
									Log.e(TAG, response);
								} catch (ParserConfigurationException e) {
									e.printStackTrace();
								}

								// The impression URL found in the ad is pinged once after parsing,
								// without following redirects or reading the reply.
								if (m3rdPartyImp != null && m3rdPartyImp.trim().length() > 0) {
									HTTP_Request recorder = new HTTP_Request(m3rdPartyImp);
									recorder.dontFollowRedirects();
									recorder.ignoreResults();
									recorder.go();
								}
							}

							@Override
							public void error(int nError, String error, Object extra) {
								ProcessError(nError, error);
							}

							@Override
							public void status(String status) {
								ProcessStatus(status);

							}
						}
				);
				r.go();
			}
		}

	}

	/** The provider's last fix, or null when there is no provider or no permission to read it. */
	private static Location getLastKnownLocation(LocationManager locMgr, String provider) {
		try {
			return locMgr.getLastKnownLocation(provider);
		} catch (IllegalArgumentException e) {
			return null;
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Builds ten digits, each from nextInt(9), so only 0 through 8 appear.
	 */
	private String getRandomString() {
		Random rn = new Random();
		String rtn = "";
		for (int i = 0; i < 10; i++) {
			rtn = rtn + rn.nextInt(9);
		}
		return rtn;
	}

	/**
	 * This object is the content handler, so startElement fills the fields during parse. A parse
	 * error sets mNoCreative but still marks the handler loaded, calls run and stores it as
	 * _lastHandler, so later matching Loads reuse the no-creative result.
	 */
	private void ProcessResponse(String response) throws IOException, SAXException, ParserConfigurationException {
		/* Get a SAXParser from the SAXPArserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		// Reset before parsing so that an ad without an open area does not keep the index from an
		// earlier response.
		mOpenArea = -1;
		/* Get the XMLReader of the SAXParser we created. */
		XMLReader xr = sp.getXMLReader();
		/* Create a new ContentHandler and apply it to the XML-Reader*/
		xr.setContentHandler(this);
		/* Never load external entities. */
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});

		/* Parse the xml-data from the response. */
		StringReader sr = new StringReader(response);
		try {
			xr.parse(new InputSource(sr));
		} catch (Exception e) {
			mNoCreative = true;
		}
		mBoolLoaded = true;

		mHandler.run(this);

		_lastHandler = this;
	}

	private void ProcessError(int nError, String strError) {

		mHandler.error(nError, strError, this);
	}

	private void ProcessStatus(String status) {

		mHandler.status(status, this);
	}

	@Override
	public void startElement(String uri, String name, String qname, Attributes atts) {
		if (null != name) {
			name = name.trim();
			if (name.equals("image")) {
				setMStrImage(atts == null ? null : atts.getValue("", "source"));
				// A missing height or collapseHeight makes parseInt throw NumberFormatException,
				// which ends the parse and sets mNoCreative.
				mIntHeight = atts == null ? 40 : Integer.parseInt(atts.getValue("", "height"));
				mIntCollapsedHeight = atts == null ? 40 : Integer.parseInt(atts.getValue("", "collapseHeight"));
				mExpandable = mIntHeight != mIntCollapsedHeight;
			} else if (name.equals("Area")) {
				AdArea adArea = new AdArea();
				adArea.setTopLeftX(atts == null ? 0 : Integer.parseInt(atts.getValue("", "topLeftX")));
				adArea.setTopLeftY(atts == null ? 0 : Integer.parseInt(atts.getValue("", "topLeftY")));
				adArea.setBotRightX(atts == null ? 0 : Integer.parseInt(atts.getValue("", "bottomRightX")));
				adArea.setBotRightY(atts == null ? 0 : Integer.parseInt(atts.getValue("", "bottomRightY")));
				String href = atts == null ? null : atts.getValue("", "href");
				adArea.setTrack(atts.getValue("", "track"));
				adArea.setHref(href);
				// Areas keep document order: doAction tests them in this order and
				// doNonExpandingAction uses index 0.
				mArrAdArea.add(adArea);
				if (null != href) {
					if (0 == href.compareTo(OPEN_AD_FUNCTION_CALL)) {
						// When several areas carry the open call, the last one wins.
						mOpenArea = mArrAdArea.size() - 1;
					}
				}
			} else if (name.equals("third_party_imp")) {
				set3rdPartyImage(atts == null ? null : atts.getValue("", "source"));
			}
		}
	}

	private void set3rdPartyImage(String thirdPartyImage) {
		m3rdPartyImp = thirdPartyImage;
	}

	private void setMStrImage(String mStrImage) {
		this.mStrImage = mStrImage;
	}

	public String getMStrImage() {
		return mStrImage;
	}

	/**
	 * Sets both the image's max height and the frame's bottom margin to the negated offset; an
	 * offset of 10 gives -10. The frame's layout params must be RelativeLayout params or the cast
	 * throws.
	 */
	public void clearBitmap(ImageView iv, FrameLayout fl, int offset) {
		iv.setAdjustViewBounds(true);
		iv.setMaxHeight(0 - offset);
		if (null != fl) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fl.getLayoutParams();
			lp.bottomMargin = 0 - offset;
			fl.setLayoutParams(lp);
		}
	}

	/**
	 * Draws only once loaded. Without a creative it uses a stored default file, or a bundled
	 * drawable if that is missing. With a creative it uses adImage's bitmap, or a bundled no-ad
	 * drawable if that bitmap is null. Each fallback sets the collapsed height to the bitmap's
	 * full height and clears mExpandable. A null adImage returns without drawing, and every
	 * Throwable is swallowed.
	 */
	public void setBitmap(Context c, ImageView iv, FrameLayout fl, int offset, AdImage adImage) {
		try {
			if (mBoolLoaded) {
				Bitmap bmp;
				if (mNoCreative) {
					mUsingDefaultCreative = true;
					bmp = BitmapFactory.decodeFile("/data/data/com.solveren.Weather/files/twcAdDefaultCreative");
					if (null == bmp) {
						iv.setImageResource(R.drawable.twcadcreative);
						BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
						bmp = bd.getBitmap();
						mIntCollapsedHeight = bmp.getHeight();
						mExpandable = false;
					} else {
						mIntCollapsedHeight = bmp.getHeight();
						mExpandable = false;
					}
				} else {
					mUsingDefaultCreative = false;
					if (adImage == null) {
						return;
					}
					bmp = adImage.getImage(c);
					if (null == bmp || bmp.getHeight() < 0 || bmp.getWidth() < 0) {
						mUsingDefaultCreative = true;
						iv.setImageResource(R.drawable.twcnoadcreative);
						BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
						bmp = bd.getBitmap();
						mIntCollapsedHeight = bmp.getHeight();
						mExpandable = false;
					}
				}

				// Crops the bottom rows: a 100-pixel-tall image with a collapsed height of 40
				// starts at row 60 and copies 40 rows, while a collapsed height of 150 is clamped
				// to the whole image.
				iv.setImageBitmap(Bitmap.createBitmap(bmp, 0, Math.max(0, bmp.getHeight() - mIntCollapsedHeight), bmp.getWidth(), Math.min(mIntCollapsedHeight, bmp.getHeight())));
				iv.setAdjustViewBounds(true);
				iv.setMaxHeight(mIntCollapsedHeight);
				iv.setMaxWidth(bmp.getWidth());

				if (null != fl) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fl.getLayoutParams();
					// The margin only grows: it keeps the larger of its current value and
					// collapsed height minus offset, so 0 versus 50 - 10 gives 40.
					lp.bottomMargin = Math.max(lp.bottomMargin, mIntCollapsedHeight - offset);
					fl.setLayoutParams(lp);
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Sends a fire-and-forget request that does not follow redirects; a null or blank URL or an
	 * unloaded handler sends nothing.
	 */
	public void trackAction(Context c, String track) {
		if (mBoolLoaded && null != track && track.trim().length() > 0) {
			HTTP_Request request = new HTTP_Request(track);
			request.dontFollowRedirects();
			request.ignoreResults();
			request.go();
		}
	}

	public boolean isDefaultCreative() {
		return mUsingDefaultCreative;
	}

	/**
	 * Tracks the area marked with the open call; nothing is sent when mOpenArea is -1 or past the
	 * end of the list.
	 */
	public void trackOpen(AdActivity adActivity) {
		if (mBoolLoaded && !adActivity.isInIntent() && (mArrAdArea.size() > mOpenArea) && (mOpenArea >= 0)) {
			AdArea a = mArrAdArea.get(mOpenArea);
			trackAction(adActivity, a.getTrack());
		}

	}
}
