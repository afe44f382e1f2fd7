package com.weather.dal.fileconnections;

import com.google.common.base.Preconditions;
import com.weather.dal.cache.ObjectBuilder;

import javax.annotation.Nonnull;

/**
 * Builder class to build a FileBackedConnectionCache
 * 
 * This config file should be used with an ObjectBuilder to create an in-memory cache of a memory efficient object (perhaps a Bitmap with the right size and compression)
 * 
 * The type parameter 'T' represents the value type of the object that can be built from the raw bytes. Objects of class 'T' are cached through the MemCache. This cache should
 * be optimized for performance, and should hold objects in an optimal representation.
 * 
 * @param <T> The object type to be built
 */
public class FileBackedConnectionCacheBuilder<T> {

    /**
     * A value of -1 marks a setting as unset; build() rejects any negative value, so zero is
     * accepted.
     */
    private int objCacheMaxSize = -1;
    private int fileCacheMaxSize = -1;
    private int objCacheExpirationInMinutes = -1;
    private int fileCacheExpirationInMinutes = -1;
    private String fileCacheId = null;
    private ObjectBuilder<T> objectBuilder = null;
    /**
     * Defaults to text, so the builder receives file contents unless the flag is turned off.
     */
    private boolean isTextFile = true;

    @Nonnull
    public FileBackedConnectionCacheBuilder<T> objCache(int objCacheMaxSize, int objCacheExpirationInMinutes) {
        this.objCacheMaxSize = objCacheMaxSize;
        this.objCacheExpirationInMinutes = objCacheExpirationInMinutes;
        return this;
    }

    @Nonnull
    public FileBackedConnectionCacheBuilder<T> fileCache(int fileCacheMaxSize, int fileCacheExpirationInMinutes, String fileCacheId) {
        // Rejects a null id here; the separate fileCacheId setter does not, and build() catches a
        // null there instead.
        Preconditions.checkNotNull(fileCacheId);
        this.fileCacheMaxSize = fileCacheMaxSize;
        this.fileCacheExpirationInMinutes = fileCacheExpirationInMinutes;
        this.fileCacheId = fileCacheId;
        return this;
    }

    @Nonnull
    public FileBackedConnectionCacheBuilder<T> objectBuilder(ObjectBuilder<T> objectBuilder, boolean isTextFile) {
        Preconditions.checkNotNull(objectBuilder);
        this.objectBuilder = objectBuilder;
        this.isTextFile = isTextFile;
        return this;
    }

    /** Sets the cache max size for the object and the file cache */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> cacheMaxSize(int cacheMaxSize) {
        // Sets both sizes; a later size setter for either cache overrides its own.
        objCacheMaxSize = cacheMaxSize;
        fileCacheMaxSize = cacheMaxSize;
        return this;
    }

    /** Sets the cache max size for the object cache */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> objCacheMaxSize(int objCacheMaxSize) {
        this.objCacheMaxSize = objCacheMaxSize;
        return this;
    }

    /** Sets the cache max size for the file cache */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> fileCacheMaxSize(int fileCacheMaxSize) {
        this.fileCacheMaxSize = fileCacheMaxSize;
        return this;
    }

    /** Sets the expiration for the object and the file cache */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> expirationInMinutes(int expirationInMinutes) {
        // For example, 30 here and then fileCacheExpirationInMinutes(120) gives the objects 30
        // minutes and the files 120.
        objCacheExpirationInMinutes = expirationInMinutes;
        fileCacheExpirationInMinutes = expirationInMinutes;
        return this;
    }

    /** Sets the expiration for the object cache */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> objCacheExpirationInMinutes(int objCacheExpirationInMinutes) {
        this.objCacheExpirationInMinutes = objCacheExpirationInMinutes;
        return this;
    }

    /** Sets the expiration for the file cache */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> fileCacheExpirationInMinutes(int fileCacheExpirationInMinutes) {
        this.fileCacheExpirationInMinutes = fileCacheExpirationInMinutes;
        return this;
    }

    /** Sets the id of the file cache */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> fileCacheId(String fileCacheId) {
        // Has no null check, so a null id passes here and is caught only by build().
        this.fileCacheId = fileCacheId;
        return this;
    }

    /** Sets the object builder */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> objectBuilder(ObjectBuilder<T> objectBuilder) {
        Preconditions.checkNotNull(objectBuilder);
        this.objectBuilder = objectBuilder;
        return this;
    }

    /** Sets if this is a text file */
    @Nonnull
    public FileBackedConnectionCacheBuilder<T> isTextFile(final boolean isTextFile) {
        // False means the builder receives a file path instead of text.
        this.isTextFile = isTextFile;
        return this;
    }

    /**
     * Build a new FileBackedConnectionCache based on this configuration
     * 
     * @return The newly created cache
     * @throws IllegalStateException if a required setting was not set.
     */
    @Nonnull
    public FileBackedConnectionCache<T> build() throws IllegalStateException {

        // Each required value is checked in turn, and the first unset one is named in the
        // exception.
        if (this.objCacheMaxSize < 0) {
            throw new IllegalStateException("objCacheMaxSize not set");
        }
        if (this.fileCacheMaxSize < 0) {
            throw new IllegalStateException("fileCacheMaxSize not set");
        }
        if (this.objCacheExpirationInMinutes < 0) {
            throw new IllegalStateException("objCacheExpirationInMinutes not set");
        }
        if (this.fileCacheExpirationInMinutes < 0) {
            throw new IllegalStateException("fileCacheExpirationInMinutes not set");
        }

        if (this.fileCacheId == null) {
            throw new IllegalStateException("fileCacheId not set");
        }
        if (this.objectBuilder == null) {
            throw new IllegalStateException("objectBuilder not set");
        }

        // The constructor reads the values through the package-private getters.
        return new FileBackedConnectionCache<T>(this);
    }

    /**
     * These getters exist for FileBackedConnectionCache, which lives in the same package.
     */
    int getObjCacheMaxSize() {
        return this.objCacheMaxSize;
    }

    int getFileCacheMaxSize() {
        return this.fileCacheMaxSize;
    }

    int getObjCacheExpirationInMinutes() {
        return this.objCacheExpirationInMinutes;
    }

    int getFileCacheExpirationInMinutes() {
        return this.fileCacheExpirationInMinutes;
    }

    String getFileCacheId() {
        return this.fileCacheId;
    }

    ObjectBuilder<T> getObjectBuilder() {
        return this.objectBuilder;
    }

    boolean isTextFile() {
        return this.isTextFile;
    }
}
