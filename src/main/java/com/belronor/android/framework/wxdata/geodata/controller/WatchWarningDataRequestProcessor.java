/*
 * Fetches watch/warning geo data through a bound service and hands the result to the overlay
 * holder. The constructor starts an asynchronous bind, and the connection callback stores the
 * service proxy and wakes any thread waiting on this object's monitor. retrieveGeoData builds the
 * request URL, calls retrieveOnWorkerProcess, and retries after refreshing the geo features when
 * the error points to a stale feature list. retrieveOnWorkerProcess blocks until the proxy exists,
 * then rebuilds the collection from the parcel bytes the service returns. processCollection stores
 * that collection and, if the overlay is enabled, notifies listeners and schedules the next poll.
 * When retrieval finishes, the binding is released.
 */
package com.belronor.android.framework.wxdata.geodata.controller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BadParcelableException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.DataRequestException;
import com.belronor.android.framework.wxdata.exceptions.IPCException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.helpers.IWatchWarningBoxUtilService;
import com.belronor.android.framework.wxdata.geodata.helpers.RemoteDownloadingResult;
import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.GeoPolygonArea;
import com.belronor.android.framework.wxdata.geodata.items.ww.WatchWarningBoxCollection;
import com.belronor.android.framework.wxdata.geodata.parsers.GeoObjectDataParser;
import com.belronor.android.framework.wxdata.geodata.parsers.WatchWarningDataParser;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.framework.wxdata.utils.tessera.GeoDataRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;
import com.belronor.android.weather.ui.MapApplication;
import com.belronor.android.weather.utils.WatchWarningBoxUtilService;

import java.io.FileNotFoundException;
import java.io.IOException;

public class WatchWarningDataRequestProcessor extends GeoDataRequestProcessor {

	private static final String TAG = WatchWarningDataRequestProcessor.class
			.getSimpleName();

	/**
	 * Set only by the connection callbacks: null until the bind completes and again after a
	 * disconnect; retrieveOnWorkerProcess waits on this object's monitor while it is null.
	 */
	private IWatchWarningBoxUtilService wwUtilService;

	/**
	 * Refreshed from the holder at the start of every retrieval, then sent to the service and
	 * returned by getCategoryFeatureId.
	 */
	private String featureId;

	private MapApplication mapApp;

	public WatchWarningDataRequestProcessor(GeoDataType type,
			OverlayDataHolder holder) {
		super(type, holder);
		// The cast throws ClassCastException unless the holder's application context is a
		// MapApplication.
		mapApp = (MapApplication) holder.getAppContext();
		Intent bindIntent = new Intent(mapApp, WatchWarningBoxUtilService.class);
		bindIntent.setAction("wsi.intent.action.weather.GET_WATCH_WARNING_DATA");
		// The connection field initializer has already run after super(...), so it is non-null
		// here; the bind completes later, on the callbacks below.
		mapApp.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected GeoObjectDataParser<? extends GeoObject> createReponseParser() {
		return new WatchWarningDataParser();
	}

	@Override
	public GeoDataType getGeoDataType() {
		return GeoDataType.WEATHER_ALERT;
	}

	@Override
	protected void processCollection(
			GeoDataCollection<? extends GeoObject> collection) {
		WatchWarningBoxCollection wwc = (WatchWarningBoxCollection) collection;
		// The collection is tagged with the feature id used for this request before it is stored.
		wwc.setCategoryFeatureId(getCategoryFeatureId());
		// Without a holder the collection is dropped and nothing is scheduled.
		if (null != overlayDataHolder) {
			this.getGeoDataCollectionHolder().putGeoDataCollection(geoDataType,
				wwc);
			// A disabled overlay only stops its activity indicator, so no further polling is
			// scheduled from here.
			if (isGeoOverlayEnabled(geoDataType)) {
				notifyOnGeoDataUpdated(geoDataType, collection);
				scheduleGeoDataPollingUpdates(geoDataType);
			} else {
				stopServerActivityIndicationForGeoDataType(geoDataType);
			}
		}
	}

	@Override
	public void run() {
		long processStartTime = ServiceUtils.getCurrentTimeMs();
		super.run();
		// Integer division by 1000 truncates, so a 2500 ms run logs "2 sec.".
		Log.i(TAG,
				"Finished getting the Watch/Warning data. The process took "
						+ (ServiceUtils.getCurrentTimeMs() - processStartTime)
						/ 1000 + " sec.");
	}

	@Override
	protected GeoDataCollection<? extends GeoObject> retrieveGeoData()
			throws ConnectionException, XmlParseException,
			NullPointerException, WrongResourceTypeException,
			DataRequestException {
		if (ConfigInfo.DEBUG) {
			Log.d(TAG, "starting downloading of the "
					+ GeoDataType.WEATHER_ALERT.name()
					+ " on separate process");
		}
		// The feature id must be read before the URL is built, because retrieveOnWorkerProcess
		// sends both.
		featureId = overlayDataHolder
				.getGeoOverlayCategoryFeatureId(geoDataType);
		String requestURL = getGeoDataRequestUrl();
		try {
			// Counts feature-list refreshes, so a stale list is retried at most five times.
			int counter = 0;
			while (true) {
				try {
					if (ConfigInfo.DEBUG) {
						Log.i(TAG,
								"Requesting watch/warning data update using URL ["
										+ requestURL + "].");
					}
					try {
						// The first attempt is not forced; if unmarshalling fails, the service is
						// asked once more with forced set, and a second BadParcelableException
						// propagates.
						return retrieveOnWorkerProcess(requestURL, false);
					} catch (BadParcelableException e) {
						Log.e(TAG,
								"An error occurred while unmarshalling parcelable",
								e);
						return retrieveOnWorkerProcess(requestURL, true);
					}
				} catch (IPCException ipce) {
					Throwable causeEx = ipce.getCause();
					// Refresh the geo features and retry the request with a new URL
					if ((causeEx instanceof WrongResourceTypeException
							|| (causeEx instanceof ConnectionException
									&& causeEx.getCause() instanceof FileNotFoundException)) && ++counter <= 5) {
						if (ConfigInfo.DEBUG) {
							Log.d(TAG,
									"The geo features list seems to be expired.");
						}
						overlayDataHolder.updateGeoFeaturesFromServer();
						requestURL = getGeoDataRequestUrl();
					} else if (ipce.getCause() instanceof IOException) {
						throw new DataRequestException(
								"io error on w/w util service.",
								ipce.getCause());
					} else {
						throw ipce;
					}
				}
			}
		} catch (RemoteException e) {
			Log.e(TAG, "Unable to get the geo data from the remote service. ",
					e);
		} catch (FileNotFoundException e) {
			throw new DataRequestException(
					"Unable to get the parcel bytes from the storage.", e);
		} catch (IOException e) {
			throw new DataRequestException(
					"Unable to get the parcel bytes from the storage.", e);
		} finally {
			if (wwUtilService != null) {
				mapApp.unbindService(connection);
				mapApp = null;
			}
		}
		return null;
	}

	/**
	 * Waits for the bound proxy, asks the service to download with the polling period as its
	 * delay, and fails with IPCException when the result id is not 0. On success it reads the
	 * stored bytes and unmarshals them into a WatchWarningBoxCollection; an interrupted wait
	 * returns null, which retrieveGeoData passes back as its own result.
	 */
	private WatchWarningBoxCollection retrieveOnWorkerProcess(
			String requestURL, boolean forced) throws RemoteException,
			IOException, FileNotFoundException, IPCException {
		synchronized (this) {
			while (null == wwUtilService) {
				try {
					// wait releases the monitor until onServiceConnected calls notifyAll; the loop
					// re-checks the field against spurious wakeups.
					this.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		long delay = getGeoOverlayPollingPeriod(geoDataType);
		RemoteDownloadingResult result = wwUtilService
				.getWatchWarningBoxCollection(requestURL, geoDataType.getId(),
						featureId, delay, forced);
		if (result.getResultId() != 0) {
			throw new IPCException(result.getError());
		}
		byte[] bytes = ServiceUtils.readBytes(result.getaAdditionalData());
		Parcel in = Parcel.obtain();
		in.unmarshall(bytes, 0, bytes.length);
		// unmarshall leaves the read position at the end, so it must be reset before reading.
		in.setDataPosition(0);
		WatchWarningBoxCollection wwc = in
				.readParcelable(WatchWarningBoxCollection.class
						.getClassLoader());
		GeoPolygonArea.freePool();
		in.recycle();
		return wwc;
	}

	@Override
	public String getCategoryFeatureId() {
		return featureId;
	}

	/**
	 * Bind callbacks arrive on the main thread; notifyAll must hold the same monitor that
	 * retrieveOnWorkerProcess waits on.
	 */
	private final ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (ConfigInfo.DEBUG) {
				Log.d(TAG, "onServiceDisconnected");
			}
			// Later retrievals block again until the service reconnects.
			wwUtilService = null;
		}

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			if (ConfigInfo.DEBUG) {
				Log.d(TAG, "onServiceConnected");
			}
			wwUtilService = IWatchWarningBoxUtilService.Stub
					.asInterface(boundService);
			synchronized (WatchWarningDataRequestProcessor.this) {
				WatchWarningDataRequestProcessor.this.notifyAll();
			}
		}
	};

}
