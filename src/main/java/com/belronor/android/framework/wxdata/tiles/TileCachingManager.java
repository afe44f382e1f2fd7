/*
 * Keeps downloaded tile image bytes as files in the app's private storage and tracks, per tile
 * descriptor, which generation timestamps have a file on disk. putTileToCache writes a file whose
 * name is built from the tile's x, y, zoom and time, then records that time; getTileFile returns
 * the name only for a recorded time, and the bitmap and byte readers load through it.
 * dropOldTiles, removeCachedTiles and cleanAll delete files and map entries together, and cleanAll
 * also deletes every stored "_t_" file, including ones the map does not know. Writing and removal
 * are synchronized on the instance; isInCache and the readers are not.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.utils.ServiceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides caching for map tiles.
 * 
 */
public class TileCachingManager {

    private final static String IMG_FILE_EXT = ".png";
    // The list size that lets hold cached generation timestamps for a tile efficiently for looping mode.
    private final static int LOOPING_MODE_APPROX_TILES = 12;

    private final Context appContext;
    /**
     * Maps each tile to the generation times written for it, without duplicates and in insertion
     * order; lookups rely on TileDescriptor equality, and dropOldTiles and removeCachedTile delete
     * a key once its times are gone.
     */
    private final Map<TileDescriptor, ArrayList<Long>> cache;

    public TileCachingManager(Context appContext) {
        this.cache = new HashMap<TileDescriptor, ArrayList<Long>>();
        this.appContext = appContext;
    }

    public boolean isInCache(TileDescriptor tile) {
        return cache.containsKey(tile);
    }

    /**
     * Yields a name only for a time recorded for this tile; a null tile, an unknown tile or an
     * unrecorded time gives null. contains boxes the long, so times are compared by value.
     */
    String getTileFile(TileDescriptor tile, long time) {
        String res = null;
        if (tile != null) {
            ArrayList<Long> tiles = cache.get(tile);
            if (tiles != null && tiles.contains(time)) {
                res = getFileName(tile, time);
            }
        }
        return res;
    }

    Bitmap getTileBitmap(TileDescriptor tile, long time) {
        return ServiceUtils.getBitmapFromFileErrorFree(appContext, getTileFile(tile, time));
    }

    byte[] getTileBytes(TileDescriptor tile, long time) {
        return ServiceUtils.readBytesErrorFree(appContext, getTileFile(tile, time));
    }

    /**
     * A file counts as cached when reading it returns non-null bytes, so this check reads the
     * whole file.
     */
    boolean containsCachedData(String fileName) {
        return (ServiceUtils.readBytesErrorFree(appContext, fileName) != null);
    }

    public synchronized String putTileToCache(TileDescriptor tileDescriptor, byte[] data,
            long time) {
        String fileName = null;
        // A null descriptor or null data writes nothing and returns null.
        if (tileDescriptor != null && data != null) {
            try {
                // Stores bitmap to the app cache
                fileName = getFileName(tileDescriptor, time);

                // The file is written before the time is recorded, so a failed write leaves the
                // map without that generation.
                ServiceUtils.writeBytes(appContext, data, fileName);

                // Adds tile to cache manager list
                updateTileCacheGenerations(tileDescriptor, time);

            } catch (Throwable t) {
                // Any Throwable, errors included, ends here and makes the method return null.
                fileName = null;
                Log.e(TileCachingManager.class.getSimpleName(),
                        "Failed to write a new image file: " + t);
            }
        }
        return fileName;
    }

    private void updateTileCacheGenerations(TileDescriptor tileDescriptor, long time) {
        ArrayList<Long> tileTimes = cache.get(tileDescriptor);
        if (tileTimes == null) {
            // Initializes the list of generations
            tileTimes = new ArrayList<Long>(LOOPING_MODE_APPROX_TILES);
            tileTimes.add(time);
            cache.put(tileDescriptor, tileTimes);
        } else if (!tileTimes.contains(time)) {
            tileTimes.add(time);
        }
    }

    /**
     * For x=3, y=5, zoom 7 and time 1000 this gives "_t_3_5_7_1000.png"; the "_t_" prefix is what
     * cleanAll and the size check match on.
     */
    private String getFileName(TileDescriptor tileDescriptor, long time) {
        return "_t_" + tileDescriptor.getX() + "_"
                + tileDescriptor.getY() + "_" + tileDescriptor.getZoomLevel() + "_" + time
                + IMG_FILE_EXT;
    }

    /**
     * Removes all cached generations of the tile from memory and storage
     */
    private void removeCachedTile(TileDescriptor tileDescriptor) {
        ArrayList<Long> tileTimes = cache.get(tileDescriptor);
        if (tileTimes != null) {
            for (long time : tileTimes) {
                ServiceUtils.deleteFile(appContext, getFileName(tileDescriptor, time));
            }
            tileTimes.clear();
            cache.remove(tileDescriptor);
        }
    }

    synchronized void dropOldTiles(long borderTime) {
        // A border time of 0 means no border, and nothing is dropped.
        if (borderTime != 0) {
            final List<TileDescriptor> removeTiles = new ArrayList<TileDescriptor>();
            // Collected times are removed only after each tile's loop, because removing inside the
            // for-each would break the iteration; the list is reused and cleared per tile.
            final List<Long> removeTimes = new ArrayList<Long>();
            for (TileDescriptor tileDescriptor : cache.keySet()) {
                ArrayList<Long> tileTimes = cache.get(tileDescriptor);
                if (tileTimes != null) {
                    for (long time : tileTimes) {
                        // Only strictly older times go: with times 100, 200, 300 and border 200,
                        // only 100 is deleted.
                        if (time < borderTime) {
                            removeTimes.add(time);
                            // Deletes the files of generations older than the border time
                            ServiceUtils.deleteFile(appContext, getFileName(tileDescriptor, time));
                        }
                    } 
                    if (!removeTimes.isEmpty()) {
                        for (long rmTm : removeTimes) {
                            // The long is boxed, so remove(Object) runs and removes by value, not
                            // by index.
                            tileTimes.remove(rmTm);
                        }
                        if (tileTimes.isEmpty()) {
                            removeTiles.add(tileDescriptor);
                        }
                        removeTimes.clear();
                    }
                }
            }
            // Keys are removed after the keySet loop for the same iteration reason.
            for (TileDescriptor rmTile : removeTiles) {
                cache.remove(rmTile);
            }
        }
    }

    public synchronized void removeCachedTiles(List<TileOverlayItem> tiles) {
        // With an empty map nothing happens, even if "_t_" files remain on disk.
        if (!cache.isEmpty()) {
            // A null or empty list of needed tiles means none are needed, so everything is
            // cleaned.
            if (tiles != null && !tiles.isEmpty()) {
                // Builds descriptors list of necessary tiles
                List<TileDescriptor> tileDescriptors = new ArrayList<TileDescriptor>(tiles.size());
                for (TileOverlayItem tileItem : tiles) {
                    tileDescriptors.add(tileItem.getTileDescriptor());
                }
    
                // Removes not used tiles from the cache
                List<TileDescriptor> ret = new ArrayList<TileDescriptor>(cache.keySet());
                for (TileDescriptor tileDescriptor : ret) {
                    if (!tileDescriptors.contains(tileDescriptor)) {
                        removeCachedTile(tileDescriptor);
                    }
                }
            } else {
                cleanAll();
            }
        }
    }

    /**
     * Cleans all the cached data in memory and storage
     */
    public synchronized void cleanAll() {
        cache.clear();
        // fileList names the app's private files, and every one with the tile prefix is deleted.
        for (String fileName : appContext.fileList()) {
            if (fileName.startsWith("_t_")) {
                ServiceUtils.deleteFile(appContext, fileName);
            }
        }
    }

    public boolean isCacheStorageThresholdExceeded() {
        // The limit is exclusive: a size of exactly 20971520 bytes is not over it.
        long cacheSize = ServiceUtils.getUsedSize(appContext, "_t_");
        // 20 MB
        return (cacheSize > 20971520L);
    }

}
