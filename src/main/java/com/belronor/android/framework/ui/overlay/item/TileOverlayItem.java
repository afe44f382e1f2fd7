/*
 * Keeps one map tile's marker image and an ordered list of animation frames, each a time plus a
 * file to decode. Frames are stored with setLoopingFrameBytes. prepareForBinding decodes one frame
 * into a pending drawable, and bindFrameDrawable then swaps it in as the marker. Each replaced
 * bitmap is handed to BitmapRecycler. The synchronized methods share the frame list, the pending
 * drawable, tileTime and cleanedForRemoval, so frame loading and drawing stay consistent. After
 * clearImagery(true), which onDestroy also calls, new frames are ignored and new static drawables
 * are recycled instead of shown.
 */
package com.belronor.android.framework.ui.overlay.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.belronor.android.framework.settings.LayerTransparency;
import com.belronor.android.framework.ui.overlay.BitmapRecycler;
import com.belronor.android.framework.wxdata.tiles.TileDescriptor;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;
import com.belronor.android.weather.utils.Destroyable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TileOverlayItem extends WSIOverlayItem implements Destroyable {

	public static final int DEFAULT_EDGE_SIZE = 256;

	public static String TAG = TileOverlayItem.class.getSimpleName();

	private List<Pair<Long, String>> tileFiles;

	private TileDescriptor tileDescriptor;

	private long tileTime = 0;
	
	/**
	 * Set by clearImagery. While true, frames are not stored or bound, and static drawables are
	 * recycled on arrival. Calling clearImagery(false) turns it back off.
	 */
	private boolean cleanedForRemoval;

	/**
	 * Holds the bitmap decoded for a frame until bindFrameDrawable makes it the marker or
	 * recyclePrepared releases it.
	 */
	private BitmapDrawable prepared;

	private LayerTransparency transparency;

	private Field geoField;

	/**
	 * Bounds are kept apart from the marker, so a marker set later by setMarker gets the last
	 * rectangle passed to setBounds. It starts empty, at (0,0,0,0).
	 */
	private Rect bounds = new Rect();

	public TileOverlayItem(GeoPoint point, TileDescriptor tileDescriptor,
			LayerTransparency transparency) {
		super(point);
		this.tileDescriptor = tileDescriptor;
		this.transparency = transparency;

		// Looks up the reflective field here, because setGeoPoint depends on it.
		setupGeoField();
	}

	/**
	 * Gives a square from the origin, so sz 256 gives (0,0,256,256). A null drawable is returned
	 * unchanged.
	 */
	static public Drawable tileBound(Drawable balloon, int sz) {
		if (balloon != null)
			balloon.setBounds(0, 0, sz, sz);
		return balloon;
	}

	public TileDescriptor getTileDescriptor() {
		return tileDescriptor;
	}

	public void setMarker(Drawable marker) {
		if (marker != null) {
			// Alpha is reapplied on every replacement, so a changed transparency takes effect from
			// the next marker on.
			marker.setAlpha(transparency.getTransparencyValueActual());
			marker.setBounds(bounds);
		}
		mMarker = marker;
	}

	public String toString() {
		return "Tile [desc=" + tileDescriptor + ", geo=(" + String.valueOf(mPoint)
				+ ")" + ", marker=" + String.valueOf(mMarker) + "]";
	}

	public long getTileTime() {
		return tileTime;
	}

	public synchronized void setStaticDrawable(BitmapDrawable d, long time) {
		if (cleanedForRemoval) {
			recycleDrawable(d);
		} else {
			// The old marker is captured before the swap so its bitmap is scheduled for recycling
			// only after the new one is in place.
			Drawable oldBitmap = getMarker(0);

			setMarker(d);
			tileTime = time;

			recycleDrawable(oldBitmap);
		}
	}

	/**
	 * Stores frame idx. An idx equal to the size appends. A smaller idx replaces the frame in
	 * that slot. A larger idx pads the gap with nulls, e.g. size 1, idx 3
	 * fills slots 1 and 2 with null, then adds at 3.
	 */
	public synchronized void setLoopingFrameBytes(int idx, String bytes,
			long time) {
		if (!cleanedForRemoval) {
			if (tileFiles == null)
				tileFiles = new ArrayList<Pair<Long, String>>();

			// prepareForBinding later passes the second value to
			// ServiceUtils.getBitmapFromFileErrorFree as the file to decode.
			Pair<Long, String> pair = new Pair<Long, String>(time, bytes);

			if (idx == tileFiles.size()) {
				tileFiles.add(pair);
			} else {
				if (idx < tileFiles.size()) {
					tileFiles.set(idx, pair);
				} else {
					// Null slots in the gap are later logged and skipped by prepareForBinding and
					// bindFrameDrawable, and getFrameTime reports 0 for them.
					for (int i = tileFiles.size(); i < idx; i++)
						tileFiles.add(i, null);
					tileFiles.add(idx, pair);
				}
			}
		}
	}

	public synchronized void prepareForBinding(Context context, int frameIdx) {
		// An index past the end, a missing list, or a cleared item leaves prepared unchanged. A
		// null slot or a failed decode sets prepared to null.
		if ((tileFiles != null) && (frameIdx < tileFiles.size())
				&& (!cleanedForRemoval)) {
			Pair<Long, String> pair = tileFiles.get(frameIdx);
			if (pair != null) {
				Bitmap bitmap = ServiceUtils.getBitmapFromFileErrorFree(
						context, pair.second);
				if (bitmap != null){
					prepared = new BitmapDrawable(context.getResources(), bitmap);
					// Returning here skips the reset of prepared below.
					return;
				}
				else {

					Log.e(TAG,
							"Cannot get the tile bitmap from the internal storage file '"
									+ pair.second + "'.");
				}
			} else {
				Log.e(TAG,
						"Failed to prepare a tile for binding: the file for index "
								+ frameIdx + " is null.");
			}

			prepared = null;
		}
	}

	public synchronized void bindFrameDrawable(int frameIdx) {
		// Must follow prepareForBinding for the same index. Otherwise prepared may be null, and
		// the marker is then cleared while tileTime still takes that frame's time.
		if ((tileFiles != null) && (frameIdx < tileFiles.size())
				&& (!cleanedForRemoval)) {
			Pair<Long, String> pair = tileFiles.get(frameIdx);
			if (pair != null) {
				Drawable oldBitmap = getMarker(0);
				setMarker(prepared);
				tileTime = tileFiles.get(frameIdx).first;

				// The bitmap now belongs to the marker. Clearing prepared stops a later
				// recyclePrepared from recycling the bitmap on display.
				prepared = null;
				recycleDrawable(oldBitmap);
			} else {
				recyclePrepared();

				Log.e(TAG,
						"Failed to bind a tile bitmap to a frame: the file for index "
								+ frameIdx + " is null.");
			}
		}
	}

	/**
	 * Recycles the marker and any pending bitmap. True drops the whole list, so later frames are
	 * ignored and getFrameTime returns 0. False empties the list and allows frames to be stored
	 * again.
	 */
	public synchronized void clearImagery(boolean cleanForRemoval) {
		Drawable oldBitmap = getMarker(0);
		setMarker(null);
		recycleDrawable(oldBitmap);
		if (tileFiles != null) {
			if (cleanForRemoval) {
				tileFiles = null;
			} else if (!tileFiles.isEmpty()) {
				tileFiles.clear();
			}
			recyclePrepared();
		}
		cleanedForRemoval = cleanForRemoval;
	}

	public LayerTransparency getTransparency() {
		return transparency;
	}

	public void setTransparency(LayerTransparency transparency) {
		this.transparency = transparency;
	}

	/**
	 * Returns 0 when the list is missing, the index is out of range, or the slot is empty.
	 */
	public synchronized long getFrameTime(int frame) {
		if (tileFiles != null) {
			if (frame < tileFiles.size()) {
				Pair<Long, String> pair = tileFiles.get(frame);
				if ((pair != null) && (pair.first != null)) {
					return pair.first;
				}
			}
		}
		return 0;
	}

	public synchronized void removeFramesAfter(int firstRemovedIdx) {
		if ((tileFiles != null) && (!tileFiles.isEmpty())) {
			// Removes from the end down to one past the argument, so that index itself is kept.
			// For example, size 5 and argument 2 keep slots 0, 1 and 2, and a negative argument
			// empties the list.
			for (int i = tileFiles.size() - 1; i > firstRemovedIdx; i--) {
				tileFiles.remove(i);
			}
		}
	}

	public boolean isDrawableSet() {
		return getMarker(0) != null;
	}

	public void setGeoPoint(GeoPoint newGeo) {
		// Writes OverlayItem's own point field by reflection. Equal points are skipped, and null
		// is always written.
		if ((newGeo == null) || !newGeo.equals(mPoint)) {
			try {
				geoField.set(this, newGeo);
			} catch (IllegalArgumentException e) {
				Log.e("TileOverlayItem",
						"setupGeoField: can't access geo field", e);
			} catch (IllegalAccessException e) {
				Log.e("TileOverlayItem",
						"setupGeoField: can't access geo field", e);
			}
		}
	}

	public void setBounds(int left, int top, int right, int bottom) {
		// Stored even with no marker present, so the next setMarker applies it.
		bounds.set(left, top, right, bottom);
		if (mMarker != null) {
			mMarker.setBounds(bounds);
		}
	}

	// Reflective access to OverlayItem's point field, used by setGeoPoint to replace it.
	private void setupGeoField() {
		try {
			geoField = OverlayItem.class.getDeclaredField("mPoint");
			geoField.setAccessible(true);
		} catch (SecurityException e) {
			Log.e("TileOverlayItem", "setupGeoField: can't access geo field", e);
		} catch (NoSuchFieldException e) {
			Log.e("TileOverlayItem", "setupGeoField: can't access geo field", e);
		}
	}

	private static void recycleDrawable(Drawable d) {
		// Only bitmaps from a BitmapDrawable are scheduled. Other drawables and null are left
		// alone.
		if (d != null && d instanceof BitmapDrawable) {
			BitmapRecycler.getRecycler().scheduleRecycling(
					((BitmapDrawable) d).getBitmap());
		}
	}

	private void recyclePrepared() {
		if (prepared != null) {
			BitmapRecycler.getRecycler().scheduleRecycling(
					prepared.getBitmap());
			prepared = null;
		}
	}

	@Override
	public void onDestroy() {
		// Because it cleans for removal, frames or drawables that arrive after destruction are
		// dropped or recycled, not shown.
		clearImagery(true);
		tileDescriptor = null;
	}

}
