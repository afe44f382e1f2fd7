/*
 * Loads an ad and metrics configuration as XML and uses it to build and send tracking beacon
 * requests. Load reuses a privately stored copy for up to 12 hours and otherwise downloads it
 * through HTTP_Request. Either way the text goes to ProcessResponse, which clears the fields, runs
 * a SAX parse with this object as the content handler, saves the trimmed text and reports to the
 * PostHandler set by setHandler. The throw*Beacon methods choose a production or test URL from the
 * twcAdTestMode preference, then throwBeacon skips repeats, fills in placeholders, checks the
 * exclude lists and sends the request. Static duplicate-tracking fields and the package info are
 * shared by every instance.
 */
package com.solveren.Weather.data.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.solveren.Weather.R;
import com.solveren.Weather.activities.WeatherMainActivity;
import com.solveren.Weather.data.HTTP_Request;
import com.solveren.Weather.data.twcCurrentConditions;
import com.solveren.Weather.interfaces.BeaconPage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One object both receives the SAX callbacks and keeps the parsed values, so startElement,
 * characters and endElement write straight into the fields that the getters and beacon methods
 * read.
 */
public class DynamicConfig extends DefaultHandler{
	private final static String TAG = "DynamicConfig";
	
	/**
	 * Downloaded only when the stored copy is older than maxCacheAge or when the private file
	 * cannot be opened.
	 */
	private final static String TWC_DYNAMIC_CONFIG_URL = "http://adconfig.example/mobile/adconfig/android/android_dyn_cfg.xml";
	
	/**
	 * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms, compared with the twcDynamicConfigLastDL
	 * timestamp in twcprefs.
	 */
	private final static long maxCacheAge = 12*60*60*1000;
	/**
	 * Size in chars of the single buffer readConfigFile reads into, so a stored file longer than
	 * this is cut off.
	 */
	private final static int maxFileSize = 10000;

	/**
	 * Static so that the static replacePlaceholders can fill %%VERSION%%. It is set by each
	 * constructor and keeps an earlier value if a later lookup fails.
	 */
	private static PackageInfo mPackageInfo =null;
    /**
     * Key of the last beacon sent, shared across all instances. isSameBeacon compares against it
     * and throwBeacon updates it.
     */
    private static String _lastPoints=null;
    private static String _lastLayer=null;
    private static twcCurrentConditions _lastCC=null;
    private static String _lastSection=null;
	
	/**
	 * Every method has an empty body, so a subclass overrides only the callbacks it needs. run
	 * follows a successful parse, while status and error are passed on from the download request.
	 */
	public static abstract class PostHandler {
		public void run(DynamicConfig dc){};
		public void status(String status, DynamicConfig dc){};
		public void error(int i, String error, DynamicConfig dc){};
	}
	
	/**
	 * Application context rather than the caller's, so the stored object does not hold on to an
	 * Activity when it later writes the cache file.
	 */
	private Context mAppContext;
	private PostHandler mHandler;
	
	/**
	 * ProcessResponse sets the flag after its catch block, so it becomes true even when parsing
	 * failed. It only means a parse attempt has finished.
	 */
	public boolean IsLoaded(){
		return mBoolLoaded;
	}
	
	private boolean mBoolLoaded;
	private String mStrName;
	private String mStrTitle;
	private String mStrVersion;
	private String mStrAdsUrl;
	private String mStrMtrCsvrUrl;
	private String mStrAdsUrlTest;
	private String mStrMtrCsvrUrlTest;
	private String mStrDefaultCreativeUrl;
	private String mStrMtrcSvrUrlVideoStart;
	private String mStrMtrcSvrUrlVideoEnd;
	private String mStrMtrcSvrUrlPreFtl;
	private String mStrMtrcSvrUrlFtl;
	private String mStrSvrUrlVideoStartTest;
	private String mStrMtrcSvrUrlVideoEndTest;
	/**
	 * Entries have the form name=value and are matched as plain substrings of the finished beacon
	 * URL. The production list applies normally and the test list applies in test mode.
	 */
	private ArrayList<String> mProdExcludes;
	private ArrayList<String> mTestExcludes;
	
	public void setHandler(PostHandler h){
		mHandler = h;
	}

	/**
	 * A failed package lookup is ignored, and the placeholder code then uses the bare "Android"
	 * text for %%VERSION%%.
	 */
	public DynamicConfig(Context ctx){
		mBoolLoaded = false;
		
		mAppContext = ctx.getApplicationContext();
        PackageManager packageManager = mAppContext.getPackageManager();
        try {
			mPackageInfo = packageManager.getPackageInfo("com.solveren.Weather", 0);
		} catch (Throwable e) {
		}
	}

	/**
	 * The cached path is synchronous and returns before any download. The network path returns at
	 * once, and results arrive later through the HTTP_Request callbacks.
	 */
	public void Load(Context c){
		mBoolLoaded = false;
		SharedPreferences prefs = c.getSharedPreferences("twcprefs",0);
		long lastLoaded = prefs.getLong("twcDynamicConfigLastDL", 0);
		long now = System.currentTimeMillis();
		// On first run lastLoaded defaults to 0, so diff equals the current epoch time, far above
		// 43,200,000, and a download follows. If the clock moves backwards, diff is negative and
		// the cache is used.
		long diff = now - lastLoaded;
		if (diff < maxCacheAge)
		{
			try {
				// A missing file makes openFileInput throw an IOException, which falls through to
				// the download. Parse errors are caught inside ProcessResponse, so a damaged
				// cached file does not lead to a download here.
				ProcessResponse(readConfigFile(c));
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
		}
		
		String strUrl = TWC_DYNAMIC_CONFIG_URL;
		HTTP_Request request = new HTTP_Request(strUrl);
		SharedPreferences.Editor editor = prefs.edit();
		// The timestamp records the attempt before any response arrives. A failed download still
		// marks the cache as fresh, and the next Load inside 12 hours tries the file first.
		editor.putLong("twcDynamicConfigLastDL",now);
		editor.commit();
		request.setHandler(new HTTP_Request.PostHandler(){
			@Override
			public void run(String response, Object extra){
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
			}
			
			@Override
			public void error(int i, String error, Object extra){
				// Network failures bypass ProcessResponse, so fields keep their earlier values and
				// mBoolLoaded stays false.
				DynamicConfig.this.ProcessError(i, error);
			}
			
			@Override
			public void status(String status){
				DynamicConfig.this.ProcessStatus(status);
			}
		});
		request.go();
	}
	
	/**
	 * Required before every parse because each setter appends to a non-null field. Without this
	 * reset, parsing twice would join the new text onto the old values. It also clears flags left
	 * over from a parse that failed partway.
	 */
	private void clearData(){
		mBoolLoaded = false;
		mStrName = null;
		mStrTitle = null;
		mStrVersion = null;
		mStrAdsUrl = null;
		mStrMtrCsvrUrl = null;
		mStrAdsUrlTest = null;
		mStrMtrCsvrUrlTest = null;
		mStrDefaultCreativeUrl = null;
		mStrMtrcSvrUrlVideoStart = null;
		mStrMtrcSvrUrlVideoEnd = null;
		mStrMtrcSvrUrlPreFtl = null;
		mStrMtrcSvrUrlFtl = null;
		mStrSvrUrlVideoStartTest = null;
		mStrMtrcSvrUrlVideoEndTest = null;
		inTitle = false;
		inVersion = false;
		inAdSvrUrl = false;
		inMtrcSvrUrl = false;
		inAdSvrUrlTest = false;
		inMtrcSvrUrlTest = false;
		inDefaultCreativeUrl = false;
		inMtrcSvrUrlVideoStart = false;
		inMtrcSvrUrlVideoEnd = false;
		inMtrcSvrUrlPreFtl = false;
		inMtrcSvrUrlFtl = false;
		inMtrcSvrUrlVideoStartTest = false;
		inMtrcSvrUrlVideoEndTest = false;
		inProdExclude = false;
		inTestExclude = false;
		mProdExcludes = new ArrayList<String>();
		mTestExcludes = new ArrayList<String>();
	}
	
	/**
	 * Synchronized because parsing rewrites shared fields and element flags, and both a cache
	 * parse and a network callback may reach this method.
	 */
	private synchronized void ProcessResponse(String response) 
			throws IOException, SAXException, ParserConfigurationException
	{
		clearData();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// do not resolve external entities where the parser allows turning them off
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
		}
		// Text in recognised elements ends up in this object's fields through the handler methods
		// below.
		xr.setContentHandler(this);
		try{
			// drop any data that follows the closing root tag
			String newResponse = response.substring(0, response.indexOf("</androiddyncfg>") + "</androiddyncfg>".length());
			xr.parse(new InputSource(new StringReader(newResponse)));
			// The text is stored and the handler called only when the parse did not throw. The
			// stored copy is the trimmed text, so a later cache read parses the same content.
			storeConfigFile(newResponse);
			mHandler.run(this);
		}catch(Exception e){
			Log.e(TAG,"Error parsing Dynamic Config");
			Log.e(TAG,e.toString());
			Log.e(TAG,response);
		}
		mBoolLoaded = true;
	}
	
	private void storeConfigFile(String response){
		try {
			// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier file of the same name.
			FileOutputStream fOut = mAppContext.openFileOutput("twcDynamicConfig",0);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(response);
			osw.flush();
			osw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The result is always maxFileSize chars long because unread slots stay '\0'. ProcessResponse
	 * relies on the closing root tag to drop that padding. A single read call fills only what it
	 * returns at once.
	 */
	private String readConfigFile(Context c) throws IOException{
		char[] inputBuffer = new char[maxFileSize];
		FileInputStream fIn = c.openFileInput("twcDynamicConfig");
		InputStreamReader isr = new InputStreamReader(fIn);
		isr.read(inputBuffer);
		return new String(inputBuffer);
	}

	/**
	 * Forwards to the handler from setHandler. error and status reach this object only from the
	 * download path.
	 */
	private void ProcessError(int nError, String strError){
		mHandler.error(nError, strError, this);
	}
	
	private void ProcessStatus(String status){
		mHandler.status(status, this);
	}
	
    /**
     * Each flag is set when its element opens and cleared when it closes. characters stores text
     * only for the first set flag in its own if-chain order.
     */
    private boolean inTitle;
	private boolean inVersion;
	private boolean inAdSvrUrl;
	private boolean inAdSvrUrlTest;
	private boolean inMtrcSvrUrlTest;
	private boolean inMtrcSvrUrl;
	private boolean inDefaultCreativeUrl;
	private boolean inMtrcSvrUrlVideoStart;
	private boolean inMtrcSvrUrlVideoEnd;
	private boolean inMtrcSvrUrlPreFtl;
	private boolean inMtrcSvrUrlFtl;
	private boolean inMtrcSvrUrlVideoStartTest;
	private boolean inMtrcSvrUrlVideoEndTest;
	private boolean inProdExclude;
	private boolean inTestExclude;
	
	@Override
	public void startElement(String uri, String name,String qname,Attributes atts){
		if(name == null){
			return;
		}
		else if (name.trim().equals("androiddyncfg")){
			// Looks up the root's name attribute with an empty namespace URI, which matches an
			// unprefixed attribute.
			setMStrName(atts == null? null :	atts.getValue("", "name"));
		}
		else if (name.trim().equals("title")){
            inTitle = true;
        }
		else if (name.trim().equals("version")){
            inVersion = true;
        }
        else if (name.trim().equals("adsvrurl")){
            inAdSvrUrl = true;
        }
        else if (name.trim().equals("mtrcsvr_url")){
            inMtrcSvrUrl = true;
        }
        else if (name.trim().equals("adsvrurltest")){
            inAdSvrUrlTest = true;
        }
		else if(name.trim().equals("creative")){
			inDefaultCreativeUrl = true;
		}
		else if(name.trim().equals("mtrcsvr_url_test")){
			inMtrcSvrUrlTest = true;
		}
		else if(name.trim().equals("mtrcsvr_url")){
			inMtrcSvrUrl = true;
		}
		else if(name.trim().equals("mtrcsvr_url_video_start")){
			inMtrcSvrUrlVideoStart = true;
		}
		else if(name.trim().equals("mtrcsvr_url_video_end")){
			inMtrcSvrUrlVideoEnd = true;
		}
		else if(name.trim().equals("mtrcsvr_pre_ftl")){
			inMtrcSvrUrlPreFtl = true;
		}
		else if(name.trim().equals("mtrcsvr_mkt_ftl")){
			inMtrcSvrUrlFtl = true;
		}
		else if(name.trim().equals("mtrcsvr_url_test_video_start")){
			inMtrcSvrUrlVideoStartTest = true;
		}
		else if(name.trim().equals("mtrcsvr_url_test_video_end")){
			inMtrcSvrUrlVideoEndTest = true;
		}
		else if(name.trim().equals("prod_exclude")){
			inProdExclude = true;
		}
		else if(name.trim().equals("test_exclude")){
			inTestExclude = true;
		}
		else if(name.trim().equals("exclude")){
			// Looked up by qualified name. An exclude missing either attribute is skipped.
			String exname = atts.getValue("name");
			String exvalue = atts.getValue("value");
			if(exname != null && exvalue != null){
				if(inProdExclude){
					// For example name "pos" and value "1" are stored as "pos=1". An exclude
					// inside both sections goes into both lists.
					mProdExcludes.add(exname + "=" + exvalue);
				}
				if(inTestExclude){
					mTestExcludes.add(exname + "=" + exvalue);
				}
			}
		}
	}
	@Override
	public void endElement(String uri, String name, String qname){
		if(name.equals("title")){
			inTitle = false;
		}
		else if(name.equals("version")){
			inVersion = false;
		}
        else if(name.equals("adsvrurl")){
        	inAdSvrUrl = false;
        }
        else if(name.equals("adsvrurltest")){
        	inAdSvrUrlTest = false;
        }
		else if(name.equals("creative")){
			inDefaultCreativeUrl = false;
		}
		else if(name.equals("mtrcsvr_url_test")){
			inMtrcSvrUrlTest = false;
		}
		else if(name.equals("mtrcsvr_url")){
			inMtrcSvrUrl = false;
		}
		else if(name.equals("mtrcsvr_url_video_start")){
			inMtrcSvrUrlVideoStart = false;
		}
		else if(name.equals("mtrcsvr_url_video_end")){
			inMtrcSvrUrlVideoEnd = false;
		}
		else if(name.equals("mtrcsvr_pre_ftl")){
			inMtrcSvrUrlPreFtl = false;
		}
		else if(name.equals("mtrcsvr_mkt_ftl")){
			inMtrcSvrUrlFtl = false;
		}
		else if(name.equals("mtrcsvr_url_test_video_start")){
			inMtrcSvrUrlVideoStartTest = false;
		}
		else if(name.equals("mtrcsvr_url_test_video_end")){
			inMtrcSvrUrlVideoEndTest = false;
		}
		else if(name.equals("prod_exclude")){
			inProdExclude = false;
		}
		else if(name.equals("test_exclude")){
			inTestExclude = false;
		}
	}
	@Override
	public void characters(char[] ch, int start, int length){
		String val = new String(ch,start,length);
		if(inTitle)
            setMStrTitle( val);
		else if(inVersion)
			setMStrVersion( val);
        else if(inAdSvrUrl)
            setMStrAdsUrl( val);
		else if(inMtrcSvrUrl)
			setMStrMtrCsvrUrl( val);
        else if(inAdSvrUrlTest)
            setMStrAdsUrlTest( val);
		else if(inMtrcSvrUrlTest)
			setMStrMtrCsvrUrlTest( val);
		else if(inDefaultCreativeUrl)
			setMStrDefaultCreativeUrl(val);
		else if(inMtrcSvrUrlVideoStart)
			setMStrMtrcSvrUrlVideoStart(val);
		else if(inMtrcSvrUrlVideoEnd)
			setMStrMtrcSvrUrlVideoEnd(val);
		else if(inMtrcSvrUrlPreFtl)
			setMStrMtrcSvrUrlPreFtl(val);
		else if(inMtrcSvrUrlFtl)
			setMStrMtrcSvrUrlFtl(val);
		else if(inMtrcSvrUrlVideoStartTest)
			setMStrSvrUrlVideoStartTest(val);
		else if(inMtrcSvrUrlVideoEndTest)
			setMStrMtrcSvrUrlVideoEndTest(val);
	}
	/**
	 * Each setter assigns the first trimmed chunk and appends later chunks. It relies on clearData
	 * having reset the field to null before the parse.
	 */
	private void setMStrSvrUrlVideoStartTest(String val) {
		if(mStrSvrUrlVideoStartTest == null)
			mStrSvrUrlVideoStartTest = val.trim();
		else
			mStrSvrUrlVideoStartTest += val.trim();
		
	}
	private void setMStrMtrcSvrUrlFtl(String val) {
		if(mStrMtrcSvrUrlFtl == null)
			mStrMtrcSvrUrlFtl = val.trim();
		else
			mStrMtrcSvrUrlFtl += val.trim();
		
	}
	private void setMStrMtrcSvrUrlPreFtl(String val) {
		if(mStrMtrcSvrUrlPreFtl == null)
			mStrMtrcSvrUrlPreFtl = val.trim();
		else
			mStrMtrcSvrUrlPreFtl += val.trim();
		
	}
	private void setMStrMtrcSvrUrlVideoEnd(String val) {
		if(mStrMtrcSvrUrlVideoEnd == null)
			mStrMtrcSvrUrlVideoEnd = val.trim();
		else
			mStrMtrcSvrUrlVideoEnd += val.trim();
		
	}
	private void setMStrMtrcSvrUrlVideoStart(String val) {
		if(mStrMtrcSvrUrlVideoStart == null)
			mStrMtrcSvrUrlVideoStart = val.trim();
		else
			mStrMtrcSvrUrlVideoStart += val.trim();
		
	}
	private void setMStrMtrcSvrUrlVideoEndTest(String val) {
		if(mStrMtrcSvrUrlVideoEndTest == null)
			mStrMtrcSvrUrlVideoEndTest = val.trim();
		else
			mStrMtrcSvrUrlVideoEndTest += val.trim();
		
	}
	public String getMStrSvrUrlVideoStartTest() {
		return mStrSvrUrlVideoStartTest;
	}
	public String getMStrMtrcSvrUrlFtl() {
		return mStrMtrcSvrUrlFtl;
	}
	public String getMStrMtrcSvrUrlPreFtl() {
		return mStrMtrcSvrUrlPreFtl;
	}
	public String getMStrMtrcSvrUrlVideoEnd() {
		return mStrMtrcSvrUrlVideoEnd;
	}
	public String getMStrMtrcSvrUrlVideoStart() {
		return mStrMtrcSvrUrlVideoStart;
	}
	public String getMStrMtrcSvrUrlVideoEndTest() {
		return mStrMtrcSvrUrlVideoEndTest;
	}

	/**
	 * Public and appending. Calling it after a parse adds to the parsed name, and a root element
	 * without a name attribute passes null here.
	 */
	public void setMStrName(String mStrName) {
		if(this.mStrName == null)
			this.mStrName = mStrName.trim();
		else
			this.mStrName += mStrName.trim();
	}

	public String getMStrName() {
		return mStrName;
	}

	public void setMStrTitle(String mStrTitle) {
		if(this.mStrTitle == null)
			this.mStrTitle = mStrTitle.trim();
		else
			this.mStrTitle += mStrTitle.trim();
	}

	public String getMStrTitle() {
		return mStrTitle;
	}

	public void setMStrAdsUrl(String mStrAdsUrl) {
		if(this.mStrAdsUrl == null)
			this.mStrAdsUrl = mStrAdsUrl.trim();
		else
			this.mStrAdsUrl += mStrAdsUrl.trim();
	}

	/**
	 * Reads the test-mode preference on every call, so toggling takes effect without reloading.
	 * The test value is null if the configuration had no adsvrurltest element.
	 */
	public String getMStrAdsUrl(Context c) {
		return getAdTestMode(c)?mStrAdsUrlTest:mStrAdsUrl;
	}
	
	/**
	 * Flips and commits synchronously. This affects the URL getters, the beacon URLs, the exclude
	 * list used and the logo returned by getLogoId.
	 */
	public static void toggleTestMode(Context c){
		SharedPreferences prefs = c.getSharedPreferences("twcprefs",0);
		SharedPreferences.Editor editor = prefs.edit();
		boolean current = prefs.getBoolean("twcAdTestMode",false);
		editor.putBoolean("twcAdTestMode", !current);
		editor.commit();
	}

	/**
	 * Uses the same preference as getAdTestMode, so the icon shows whether test mode is on.
	 */
	public static int getLogoId(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("twcprefs",0);
		boolean current = prefs.getBoolean("twcAdTestMode",false);
		return current? R.drawable.icon_red : R.drawable.icon;
	}

	public static boolean getAdTestMode(Context c) {
		SharedPreferences prefs = c.getSharedPreferences("twcprefs",0);
		return prefs.getBoolean("twcAdTestMode",false);
	}

	public void setMStrMtrCsvrUrl(String mStrMtrCsvrUrl) {
		if(this.mStrMtrCsvrUrl == null)
			this.mStrMtrCsvrUrl = mStrMtrCsvrUrl.trim();
		else
			this.mStrMtrCsvrUrl += mStrMtrCsvrUrl.trim();
	}

	/**
	 * Same production or test choice as getMStrAdsUrl, applied to the metrics server URL.
	 */
	public String getMStrMtrCsvrUrl(Context c) {
		return getAdTestMode(c)?mStrMtrCsvrUrlTest:mStrMtrCsvrUrl;
	}

	public void setMStrAdsUrlTest(String mStrAdsUrlTest) {
		if(this.mStrAdsUrlTest == null)
			this.mStrAdsUrlTest = mStrAdsUrlTest.trim();
		else
			this.mStrAdsUrlTest += mStrAdsUrlTest.trim();
	}

	public String getMStrAdsUrlTest() {
		return mStrAdsUrlTest;
	}

	public void setMStrMtrCsvrUrlTest(String mStrMtrCsvrUrlTest) {
		if(this.mStrMtrCsvrUrlTest == null)
			this.mStrMtrCsvrUrlTest = mStrMtrCsvrUrlTest.trim();
		else
			this.mStrMtrCsvrUrlTest += mStrMtrCsvrUrlTest.trim();
	}

	public String getMStrMtrCsvrUrlTest() {
		return mStrMtrCsvrUrlTest;
	}

	public void setMStrVersion(String mStrVersion) {
		if(this.mStrVersion == null)
			this.mStrVersion = mStrVersion.trim();
		else
			this.mStrVersion += mStrVersion.trim();
	}

	public String getMStrVersion() {
		return mStrVersion;
	}

	public void setMStrDefaultCreativeUrl(String mStrDefaultCreativeUrl) {
		if(this.mStrDefaultCreativeUrl == null)
			this.mStrDefaultCreativeUrl = mStrDefaultCreativeUrl.trim();
		else
			this.mStrDefaultCreativeUrl += mStrDefaultCreativeUrl.trim();
	}

	public String getMStrDefaultCreativeUrl() {
		return mStrDefaultCreativeUrl;
	}

	/**
	 * Page, video start and video end beacons follow the test-mode switch. The two FTL beacons
	 * below always use the production field because no test element is parsed for them.
	 */
	public String throwPageBeacon(Activity c, BeaconPage beaconPage, twcCurrentConditions cc) {
		Log.d(TAG, "PageBeacon");
		String url = getAdTestMode(c)?mStrMtrCsvrUrlTest:mStrMtrCsvrUrl;
		return throwBeacon(url,c,beaconPage,cc);
	}
	public String throwVideoStartBeacon(Activity c, BeaconPage beaconPage, twcCurrentConditions cc) {
		Log.d(TAG, "VideoStart");
		String url = getAdTestMode(c)?mStrSvrUrlVideoStartTest:mStrMtrcSvrUrlVideoStart;
		return throwBeacon(url,c,beaconPage,cc);
	}
	public String throwVideoEndBeacon(Activity c, BeaconPage beaconPage, twcCurrentConditions cc) {
		Log.d(TAG, "VideoEnd");
		String url = getAdTestMode(c)?mStrMtrcSvrUrlVideoEndTest:mStrMtrcSvrUrlVideoEnd;
		return throwBeacon(url,c,beaconPage,cc);
	}
	public String throwFTLBeacon(Activity c, BeaconPage beaconPage, twcCurrentConditions cc) {
		Log.d(TAG, "FTL");
		String url = mStrMtrcSvrUrlFtl;
		return throwBeacon(url,c,beaconPage,cc);
	}
	public String throwFTLPreBeacon(Activity c, BeaconPage beaconPage, twcCurrentConditions cc) {
		Log.d(TAG, "FTL:Pre");
		String url = mStrMtrcSvrUrlPreFtl;
		return throwBeacon(url,c,beaconPage,cc);
	}
	/**
	 * cc and section are compared by reference with ==, so an equal but separate String counts as
	 * a new beacon. Points and layer are compared by value. Any null field makes the result false,
	 * so the beacon is sent.
	 */
	private boolean isSameBeacon(twcCurrentConditions cc, String section,String points,String layer){
		Log.d(TAG, section);
		if(_lastCC != null && _lastCC == cc &&
		   _lastSection != null && _lastSection == section &&
		   _lastPoints != null && points != null && _lastPoints.equals(points) &&
		   _lastLayer != null && layer != null && _lastLayer.equals(layer)){
			return true;
		}
		return false;
	}

	/**
	 * These tokens act as replaceAll patterns, but %, letters, spaces and underscores have no
	 * regex meaning, so they match literally. Each ends in %%, so %%TMP%% cannot match inside
	 * %%TMPR%% and the order of replacement does not matter.
	 */
	private static String TIME = "%%TIME%%";
	private static String DAY = "%%DAY%%";
	private static String PAGE = "%%PAGE%%";
	private static String PAGE_NUMBER = "%%PAGE_NUMBER%%";
	private static String OS = "%%OS%%";
	private static String SECTION = "%%SECTION%%";
	private static String VERSION = "%%VERSION%%";
	private static String UA = "%%UA%%";
	private static String RAND = "%%RAND%%";
	private static String DFP_RANDOM = "%%DFP RANDOM NUMBER%%";
	private static String CARRIER = "%%CARRIER%%";
	private static String DEVICE = "%%DEVICE%%";

	private static String AD_ENABLED = "%%AD_ENABLED%%";
	private static String NPOINTS = "%%NPOINTS%%";
	private static String LAYER = "%%LAYER%%";
	private static String CLIP = "%%CLIP%%";

	private static String LOCID = "%%LOCID%%";
	private static String CITY = "%%CITY%%";
	private static String LAT = "%%LAT%%";
	private static String LON = "%%LON%%";
	private static String DMA = "%%DMA%%";
	private static String STATE = "%%STATE%%";
	private static String COUNTRY = "%%COUNTRY%%";
	private static String ZIP = "%%ZIP%%";
	private static String TEMP = "%%TEMP%%";
	private static String WEATHER_COND = "%%WEATHER COND%%";
	private static String WEATHER_COND_D1 = "%%WEATHER COND_D1%%";
	private static String WEATHER_COND_N1 = "%%WEATHER COND_N1%%";
	private static String WEATHER_COND_D2 = "%%WEATHER COND_D2%%";
	private static String WEATHER_COND_N2 = "%%WEATHER COND_N2%%";
	private static String WIND_SPEED = "%%WIND_SPEED%%";
	private static String HUMIDITY = "%%HUMIDITY%%";
	private static String UV_LEVEL = "%%UV_LEVEL%%";
	private static String SEVERE_WEATHER_ALERT = "%%SEVERE%%";

	private static String CND="%%CND%%";
	private static String TMP="%%TMP%%";
	private static String TMPR="%%TMPR%%";

	private static String ENTRY="%%ENTRY%%";

	/**
	 * Missing data is filled with "nl". replaceAll reads the replacement text as a pattern
	 * replacement, so a $ or backslash in a substituted value is treated as a group reference or
	 * escape.
	 */
	public static String replacePlaceholders(String in, twcCurrentConditions cc, String section, BeaconPage beaconPage){
		String rtn = new String(in);

		if(cc != null && cc.IsLoaded()){
            rtn = rtn.replaceAll(LOCID,cc.LocationIdentifier());
            rtn = rtn.replaceAll(CITY,cc.LocationName());
            rtn = rtn.replaceAll(LAT,""+cc.Latitude());
            rtn = rtn.replaceAll(LON,""+cc.Longitude());
            rtn = rtn.replaceAll(DMA,cc.DMA());
            rtn = rtn.replaceAll(STATE,cc.State());
            rtn = rtn.replaceAll(COUNTRY,cc.Country());
            rtn = rtn.replaceAll(ZIP,cc.Zip());
            rtn = rtn.replaceAll(TEMP,""+cc.Temperature());
			rtn = rtn.replaceAll(WEATHER_COND,cc.adConditonString());
            rtn = rtn.replaceAll(WIND_SPEED,""+cc.WindSpeed());
            rtn = rtn.replaceAll(HUMIDITY,""+cc.Humidity());
            rtn = rtn.replaceAll(UV_LEVEL,cc.UvLevel());
			rtn = rtn.replaceAll(CND,cc.adConditonString());
			rtn = rtn.replaceAll(TMP,cc.adTmpString());
			rtn = rtn.replaceAll(TMPR,cc.adTmprString());

            // Forecast day 0 fills D1/N1 and day 1 fills D2/N2. With a count of 1, D1/N1 get
            // condition text and D2/N2 get "nl".
            if(cc.getForecastDayCount() > 0){
                rtn = rtn.replaceAll(WEATHER_COND_D1,cc.getForecastDay(0).getDayForecast().adConditonString());
                rtn = rtn.replaceAll(WEATHER_COND_N1,cc.getForecastDay(0).getNightForecast().adConditonString());
            }
            else{
                rtn = rtn.replaceAll(WEATHER_COND_D1,"nl");
                rtn = rtn.replaceAll(WEATHER_COND_N1,"nl");
            }
            
            if(cc.getForecastDayCount() > 1){
                rtn = rtn.replaceAll(WEATHER_COND_D2,cc.getForecastDay(1).getDayForecast().adConditonString());
                rtn = rtn.replaceAll(WEATHER_COND_N2,cc.getForecastDay(1).getNightForecast().adConditonString());
            }
            else{
                rtn = rtn.replaceAll(WEATHER_COND_D2,"nl");
                rtn = rtn.replaceAll(WEATHER_COND_N2,"nl");
            }

            // Only the first severe alert's phenomena is used, however many alerts exist.
            if(cc.getSevereWeatherAlertCount() > 0){
                rtn = rtn.replaceAll(SEVERE_WEATHER_ALERT,cc.getSevereWeatherAlert(0).phenomena());
            }else{
                rtn = rtn.replaceAll(SEVERE_WEATHER_ALERT,"nl");
            }
        }
        else{
            rtn = rtn.replaceAll(LOCID,"nl");
            rtn = rtn.replaceAll(CITY,"nl");
            rtn = rtn.replaceAll(LAT,"nl");
            rtn = rtn.replaceAll(LON,"nl");
            rtn = rtn.replaceAll(DMA,"nl");
            rtn = rtn.replaceAll(STATE,"nl");
            rtn = rtn.replaceAll(COUNTRY,"nl");
            rtn = rtn.replaceAll(ZIP,"nl");
            rtn = rtn.replaceAll(TEMP,"nl");
            rtn = rtn.replaceAll(WEATHER_COND,"nl");
            rtn = rtn.replaceAll(WIND_SPEED,"nl");
            rtn = rtn.replaceAll(HUMIDITY,"nl");
            rtn = rtn.replaceAll(UV_LEVEL,"nl");
            rtn = rtn.replaceAll(WEATHER_COND_D1,"nl");
            rtn = rtn.replaceAll(WEATHER_COND_N1,"nl");
            rtn = rtn.replaceAll(WEATHER_COND_D2,"nl");
            rtn = rtn.replaceAll(WEATHER_COND_N2,"nl");
            rtn = rtn.replaceAll(SEVERE_WEATHER_ALERT,"nl");
            rtn = rtn.replaceAll(CND,"nl");
            rtn = rtn.replaceAll(TMP,"nl");
            rtn = rtn.replaceAll(TMPR,"nl");
        }

		if(mPackageInfo != null){
			// The package versionName follows the literal "Android" directly, with no separator.
			rtn = rtn.replaceAll(VERSION,"Android"+mPackageInfo.versionName);
		}
		else{
			rtn = rtn.replaceAll(VERSION,"Android");
		}
        rtn = rtn.replaceAll(UA,WeatherMainActivity.mUA);
        rtn = rtn.replaceAll(RAND,getRandomString());
        // CARRIER is filled with the device brand from Build.BRAND.
        rtn = rtn.replaceAll(CARRIER,android.os.Build.BRAND);

        // "hh" is a 12-hour clock with no AM/PM marker, so 14:05 becomes "02:05". This and the
        // "EEE" weekday use the default locale.
        SimpleDateFormat fsDate = new SimpleDateFormat("hh:mm");
        Date now = new Date();
        rtn = rtn.replaceAll(TIME,fsDate.format(now));

        fsDate = new SimpleDateFormat("EEE");
        rtn = rtn.replaceAll(DAY,fsDate.format(now));
        rtn = rtn.replaceAll(PAGE,beaconPage.getPageName());
        rtn = rtn.replaceAll(PAGE_NUMBER,beaconPage.getPageNumber());
        rtn = rtn.replaceAll(OS,android.os.Build.VERSION.RELEASE);
        // throwBeacon always passes "nl", so beacons sent through it carry "nl" here.
        rtn = rtn.replaceAll(SECTION,section);
        rtn = rtn.replaceAll(DFP_RANDOM,getRandomString());
        rtn = rtn.replaceAll(DEVICE,android.os.Build.DEVICE);

        rtn = rtn.replaceAll(AD_ENABLED,beaconPage.adEnabled());
        rtn = rtn.replaceAll(NPOINTS,beaconPage.getPoints());
        rtn = rtn.replaceAll(LAYER,beaconPage.getLayer());
        rtn = rtn.replaceAll(CLIP,beaconPage.getClip());

		// Falls back to the text "icon" when WeatherMainActivity has no entry object.
		if (WeatherMainActivity.mEntry != null) {
			rtn = rtn.replaceAll(ENTRY, WeatherMainActivity.mEntry.getText());
		}else{
			rtn = rtn.replaceAll(ENTRY, "icon");
		}

        return rtn;
	}
	
	/**
	 * Returns null for a missing URL or a repeat beacon. Otherwise it returns the substituted URL,
	 * whether the request was sent or excluded.
	 */
	private String throwBeacon(String url, Activity c, BeaconPage beaconPage, twcCurrentConditions cc){
		if(url == null){
			Log.e(TAG, "No beacon URL");
			return null;
		}
		if(isSameBeacon(cc,beaconPage.getPageName(),beaconPage.getPoints(),beaconPage.getLayer())){
			Log.d(TAG,"Duplicate, Not sent");
			return null;
			
		}
		else{
			// The key is recorded before the exclude check, so an excluded beacon still blocks an
			// identical follow-up.
			_lastSection = beaconPage.getPageName();
			_lastCC = cc;
			_lastPoints = beaconPage.getPoints();
			_lastLayer = beaconPage.getLayer();
		}

		// replace place holders
		Log.d(TAG, "Before:"+url);
		url = replacePlaceholders(url, cc, "nl", beaconPage);
		Log.d(TAG, "After:"+url);
		
		boolean isExcluded = false;
		ArrayList<String> excludes;
		if(getAdTestMode(c))
			excludes = mTestExcludes;
		else
			excludes = mProdExcludes;
		// Stops at the first entry found anywhere in the URL. An empty list never excludes.
		for(String ex : excludes){
			if(url.contains(ex)){
				isExcluded = true;
				break;
			}
		}
		if(isExcluded){
			Log.d(TAG, "Excluded!");
		}
		else{
			// Sent without following redirects and with the response ignored, so the caller never
			// learns whether the beacon arrived.
			HTTP_Request request = new HTTP_Request(url);
			request.dontFollowRedirects();
			request.ignoreResults();
			request.go();
		}
		
		return url;		
	}
	/**
	 * Ten digits from nextInt(9), each from 0 to 8, so 9 never appears. A new Random is created
	 * for each call.
	 */
	private static String getRandomString(){
		Random rn = new Random();
		String rtn = "";
		for(int i=0;i<10;i++){
			rtn += rn.nextInt(9);
		}
		return rtn;
	}
}
