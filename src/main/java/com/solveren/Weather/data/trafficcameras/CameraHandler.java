package com.solveren.Weather.data.trafficcameras;

import android.util.Log;

import com.solveren.Weather.utils.StringLocation;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/***
 * This SAX parser recognizes the cameras in the BASE_URL
 * response and parses them into appropriate objects.
 */
public class CameraHandler
extends DefaultHandler
{
	/** bonkRequest URL that gets results that are valid for mobile */
	private static final String BASE_URL =
			"http://www.weatherbonk.com/servlet/GenericAggregator?_searchRequestClass=weathermaps.weather.user.BonkCamRequest&_output=xml&category=traffic&approvedForMobile=true";

	/** bonkRequest URL that gets the first 10 results that are valid for mobile */
	private static final String GET_10_RESULTS =
			BASE_URL + "&numResultsPerPage=10&startAt=0";

	/** bonkRequest URL that does NOT return camera metadata, only "totalResults" is useful */
	private static final String GET_COUNT_ONLY =
			BASE_URL + "&numResultsPerPage=0";

	/***
	 * "&where=" param contains _locID_
	 * -or-
	 * "&locId=" contains a type 1 LOCID.
	 */
	private static final String WHERE_PARAM = "&where=";
	/**
	 * Used instead of WHERE_PARAM only when the whole id matches TYPE_1_LOCID_PATTERN.
	 */
	private static final String LOCID_PARAM = "&locId=";
	
	/***
	 * "&where=" param contains lat,lon
	 */
	private static final String LAT_LON_FORMAT = WHERE_PARAM + "%.2f,%.2f";

	/***
	 * matches regular expression: [A-Z]{4}[0-9]{4}
	 */
	private static final Pattern TYPE_1_LOCID_PATTERN= Pattern.compile("[A-Z]{4}[0-9]{4}");
	
	/*** SAX Parser for "cams" list */
	private boolean inName = false;   
	private boolean inAttribution = false;
	private boolean inImageUrl = false;
	private boolean inSiteUrl = false;
	/** Text of the current name, imageUrl or siteUrl element, joined across chunks */
	private StringBuilder textBuffer = new StringBuilder();
	/**
	 * Null between camInfo elements, and after a camInfo without an id or with a bad point; child
	 * elements are then ignored.
	 */
	private Camera currentCamera = null;

	/**
	 * Value of the totalResults param = "/cams[totalResults=xxx]"
	 */
	private int numCamerasForLocation = 0;
	
	/**
	 * Contains a list of the cameras being built from XML response
	 */
	private List<Camera> camList; 

	
	public CameraHandler() {
		camList = new ArrayList<Camera>();
	}
	
	
	/***
	 * Returns TRUE if there is at least ONE traffic camera
	 * within the locId (LOCID or lat,lon).
	 * 
	 * @param locId
	 * @return TRUE if there is at least ONE traffic camera
	 */
	public static boolean locationHasCameras(String locId) {
		URL url;
		try {
			url = new URL(GET_COUNT_ONLY + buildWhereParamFromLocId (locId));
			CameraHandler myHandler = parseDocument(url);
			// Only the count in the cams element's totalResults is read; any failure, network or
			// parse, reads as "no cameras".
			return (myHandler.numCamerasForLocation > 0) ? true : false;
		} catch (Exception e) {
			Log.e("CameraHandler", "locationHasCameras(" + locId + ")", e);
		}
		
		return false;
	}

	/***
	 * Returns TRUE if there is at least ONE traffic camera
	 * within the StringLocation.
	 * 
	 * @param loc
	 * @return TRUE if there is at least ONE traffic camera
	 */
	public static boolean locationHasCameras(StringLocation loc) {
		URL url;
		try {
			url = new URL(GET_COUNT_ONLY + buildWhereParamFromStringLocation (loc));
			CameraHandler myHandler = parseDocument(url);
			return (myHandler.numCamerasForLocation > 0) ? true : false;
		} catch (Exception e) {
			Log.e("CameraHandler", "locationHasCameras(" + loc.getPreferencesString() + ")", e);
		}
		
		return false;
	}

	
	/***
	 * Gets the cameras associated with the target location
	 * and returns them in a List.
	 * 
	 * @param locId Location ID to find cameras
	 * @return list of Cameras in locId
	 */
	public static List<Camera> getCamerasForLocation(String locId) {
		URL url;
		try {
			// At most the first 10 cameras are requested. Callers get null on any failure, not an
			// empty list.
			url = new URL(GET_10_RESULTS + buildWhereParamFromLocId(locId));
			CameraHandler myHandler = parseDocument(url);
			return myHandler.getCameras();
		} catch (Exception e) {
			Log.e(CameraHandler.class.getName(), "getCamerasForLocation(" + locId + ")", e);
		}

		return null;
	}

	
	/***
	 * Gets the cameras associated with the target location
	 * and returns them in a List.
	 * 
	 * @param loc StringLocation to find cameras
	 * @return list of Cameras in StringLocation
	 */
	public static List<Camera> getCamerasForLocation(StringLocation loc) {
		URL url;
		try {
			url = new URL(GET_10_RESULTS + buildWhereParamFromStringLocation(loc));
			CameraHandler myHandler = parseDocument(url);
			return myHandler.getCameras();
		} catch (Exception e) {
			Log.e(CameraHandler.class.getName(), "getCamerasForLocation(" + loc.getPreferencesString() + ")", e);
		}

		return null;
	}
	
	
	public List<Camera> getCameras() {
		return camList;
	}
	
	@Override 
	public void startElement(String namespaceURI, String localName,  
						String qName, Attributes atts) {
		if (localName != null) {
			localName = localName.trim();
			if (localName.equals("camInfo")) {
				String camId = (atts == null) ? null : atts.getValue("", "id");
				if (camId != null) {
					currentCamera = new Camera();
					currentCamera.setId(camId);
				}
			} else if (localName.equals("cams")) {
				if (atts != null) {
					try {
						// A missing or non-numeric totalResults leaves the count at 0.
						numCamerasForLocation = Integer.parseInt(atts.getValue("", "totalResults"));
					} catch (Exception e) {
					}
				}
			} else if (currentCamera != null) {
				if (localName.equals("point")) {
					float lat = 0;
					float lon = 0;
					try {
						lat = Float.parseFloat( atts.getValue("", "lat"));
						lon = Float.parseFloat( atts.getValue("", "lng"));
						// Positions outside ±90 latitude or ±180 longitude are treated the same as
						// unparsable ones, and the whole camera is dropped.
						if (Math.abs(lat) > 90 ||
							Math.abs(lon) > 180) {
							throw new Exception();
						}
					} catch (Exception e) {
						// drop the camera whose position could not be parsed
						currentCamera = null;
					}
					if (currentCamera != null) {
						currentCamera.setLatitude( lat );
						currentCamera.setLongitude( lon );
					}
				} else if (localName.equals("name")) {
					textBuffer.setLength(0);
					inName = true;
				} else if (localName.equals("imageUrl")) {
					textBuffer.setLength(0);
					inImageUrl = true;
				} else if (localName.equals("siteUrl")) {
					textBuffer.setLength(0);
					inSiteUrl = true;
				} else if (localName.equals("attr")) {
					inAttribution = true;
				}
			}
		}
	}
	
	@Override
		public void characters( char [] ch, int start, int length) {
		if (currentCamera != null) {
			if (inName) {
				textBuffer.append(ch, start, length);
				currentCamera.setName(textBuffer.toString());
			} else if (inAttribution) {
				if (currentCamera.getAttribution() == null) {
					currentCamera.setAttribution(new String(ch, start, length));
				} else {
					currentCamera.setAttribution(currentCamera.getAttribution() + new String(ch, start, length));
				}
			} else if (inSiteUrl) {
				textBuffer.append(ch, start, length);
				currentCamera.setSiteUrl(textBuffer.toString());
			} else if (inImageUrl) {
				textBuffer.append(ch, start, length);
				currentCamera.setImageUrl(textBuffer.toString());
			}
		}
	}
	
	@Override 
	public void endElement(String namespaceURI, String localName,  
							String qname) {
		if (localName != null) {
			localName = localName.trim();
			if (localName.equals("camInfo")) {
				if (currentCamera != null) {
					finalizeCamera( currentCamera );
					camList.add(currentCamera);
				}
				// Cleared even when null, so text after a camInfo never leaks into the next
				// camera.
				currentCamera = null;
			} else if (localName.equals("name")) {
				inName = false;
			} else if (localName.equals("imageUrl")) {
				inImageUrl = false;
			} else if (localName.equals("siteUrl")) {
				inSiteUrl = false;
			} else if (localName.equals("attr")) {
				inAttribution = false;
			}
		}
	}
	
	/**
	 * Runs once per finished camera, after all of its text chunks have been joined.
	 */
	void finalizeCamera(Camera c) {
		c.setAttribution( removeMarkup( c.getAttribution()) );
		c.setImageUrl( removePound( c.getImageUrl()) );
	}
	
	/***
	 * Parses the returned XML response and creates a list
	 * of Camera objects with the details of camera metadata.
	 * 
	 * @return CameraHandler instance that contains parsed request results
	 * 
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	static CameraHandler parseDocument ( URL url )
		throws SAXException, ParserConfigurationException, IOException
	{
		/* Get a SAXParser from the SAXParserFactory */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		XMLReader xr = sp.getXMLReader();
		/* Don't resolve external entities from the remote document */
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the reader doesn't support these features
		}
		/* Create a new ContentHandler and apply it to the XML-Reader*/
		CameraHandler handler = new CameraHandler();
		xr.setContentHandler( handler );
		
		/* Open a Stream from the URL */
		
		xr.parse( new InputSource(url.openStream()) );
		return handler;
	}

	
	/***
	 * Creates WHERE parameter from Type 1 locid or lat,lon
	 * @param locId location to build URL param
	 * @return URL param string
	 */
	static String buildWhereParamFromLocId(String locId) {
		Matcher locidMatcher = TYPE_1_LOCID_PATTERN.matcher(locId);
		
		// For example "USGA0028" gets "&locId=USGA0028"; anything else, like a zip code, is sent
		// as "&where=".
		String processedLoc = (locidMatcher.matches()) ? LOCID_PARAM : WHERE_PARAM;
		
		return processedLoc + locId;
	}

	/***
	 * Creates WHERE param from StringLocation
	 * 
	 * @param loc StringLocation
	 * @return URL param string
	 * @throws IllegalArgumentException
	 */
	static String buildWhereParamFromStringLocation(StringLocation loc)
		throws IllegalArgumentException
	{
		double latitude;
		double longitude;
		String locId;
		
		try {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
			locId = loc.getLocationID();
		} catch (Exception e) {
			// Failures reading the location are rethrown unchecked, so the public callers' catch
			// turns them into false or null.
			throw new IllegalArgumentException(e);
		}
		
		// Double.MAX_VALUE in either coordinate means "no coordinates", and the location id is
		// used instead. A 0,0 location still goes by coordinates.
		if ((latitude < Double.MAX_VALUE) && (longitude < Double.MAX_VALUE)) {
			// Locale.US keeps '.' as the decimal separator whatever the device locale is.
			return String.format(Locale.US, LAT_LON_FORMAT, latitude, longitude);
		}
		return buildWhereParamFromLocId(locId);
	}

	/***
	 * Removes all markup from a string
	 * @param text containing potential XML markup
	 * @return a String without any markup
	 */
	static String removeMarkup(String text) {
		// Non-greedy tags: "<b>Dot</b> cam " becomes "Dot cam".
		return (text == null) ? null : text.replaceAll("<[^>]+?>", "").trim();
	}

	
	/***
	 * Removes all # symbols from a string
	 * @param text containing potential #
	 * @return a String without any #
	 */
	static String removePound(String text) {
		return (text == null) ? null : text.replaceAll("#", "");
	}
}
