package com.weather.dal.cache;

import android.content.Context;
import android.util.Log;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.weather.dal.DataAccessLayer;
import com.weather.dal.Logging;
import com.weather.dal.net.Receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * A cache of downloaded files on disk, one file per key in the folder named by the cache id. A
 * missing or expired file is loaded again through the FileCacheLoader; fetch returns its path. A
 * file's modification time is the time it was loaded.
 *
 * @param <K> the key type; its toString() names the file
 */
public class FileCache<K> extends BaseCache {

    private static final String TAG = "FileCache";

    /** Where the cache folder lives. */
    public enum FileCacheDirectory {
        /** Application files, kept until the app removes them. */
        APP_DIR,
        /** Cache files, which the system may delete when storage runs low. */
        CACHE_DIR
    }

    private final FileCacheLoader<K> loader;
    private final int maxSize;
    private final long expirationMillis;
    private final String cacheId;
    private final FileCacheDirectory directory;

    public FileCache(FileCacheLoader<K> loader, int maxSize, int expirationInMinutes, String cacheId, FileCacheDirectory directory, @Nullable Object unused) {
        this.loader = loader;
        this.maxSize = maxSize;
        // Kept in milliseconds to compare with file times; 20 minutes gives 1,200,000.
        this.expirationMillis = TimeUnit.MINUTES.toMillis(expirationInMinutes);
        this.cacheId = cacheId;
        this.directory = directory;
    }

    /** Returns the path of the key's file, loading it when it is missing, expired or a refresh is forced. */
    public synchronized String fetch(K key, boolean forceRefresh) throws Exception {
        final File file = fileFor(key);
        // A file exactly expirationMillis old already counts as expired.
        if (forceRefresh || !file.exists() || System.currentTimeMillis() - file.lastModified() >= expirationMillis) {
            if (Logging.LOG_FILE_CACHE) {
                Log.d(TAG, "loading " + cacheId + ": " + key);
            }
            // The download goes to a file beside the entry and is moved in only when complete. A
            // failed load leaves the old file in place.
            final File tmp = new File(file.getPath() + ".tmp");
            final InputStream in = loader.getContents(key);
            try {
                final OutputStream out = new FileOutputStream(tmp);
                try {
                    ByteStreams.copy(in, out);
                } finally {
                    // Closed before the move so every byte is on disk first.
                    out.close();
                }
            } finally {
                in.close();
            }
            Files.move(tmp, file);
            // Stamped after the move: expiry counts from here, and trim orders files by this time.
            file.setLastModified(System.currentTimeMillis());
            // Trimming happens only after a load, never on a cache hit.
            trim();
        }
        return file.getPath();
    }

    public void asyncFetch(K key, Receiver<String> receiver, @Nullable Object userData) {
        asyncFetch(key, false, receiver, userData);
    }

    /** Fetches on a worker thread and hands the path or the error to the receiver there. */
    public void asyncFetch(final K key, final boolean forceRefresh, final Receiver<String> receiver, @Nullable final Object userData) {
        fetchAsync(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return fetch(key, forceRefresh);
            }
        }, receiver, userData);
    }

    public synchronized void invalidate(K key) {
        fileFor(key).delete();
    }

    public synchronized void invalidateAll() {
        // Null when the folder cannot be listed. Then nothing is deleted.
        final File[] files = folder().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Deletes the oldest files past maxSize. */
    private void trim() {
        final File[] files = folder().listFiles();
        // maxSize counts the files in the folder. With maxSize 10 and 13 files, the 3 oldest go.
        if (files != null && files.length > maxSize) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Oldest first, so the loop deletes from the front.
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (int i = 0; i < files.length - maxSize; i++) {
                files[i].delete();
            }
        }
    }

    private File folder() {
        final Context context = DataAccessLayer.getAppContext();
        final File base = directory == FileCacheDirectory.APP_DIR ? context.getFilesDir() : context.getCacheDir();
        final File folder = new File(base, cacheId);
        // Called on every access, so a folder the system cleared from the cache directory is made
        // again.
        folder.mkdirs();
        return folder;
    }

    private File fileFor(K key) {
        // Named by the hex hash of toString: key "abc" (hash 96354) is file "17862". A negative
        // hash gives eight hex digits.
        return new File(folder(), Integer.toHexString(key.toString().hashCode()));
    }
}
