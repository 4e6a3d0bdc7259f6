/*
 * Holds one managed material under its key: the built object and its size, optional cached raw
 * data with its size, load and creation timings, status, lock flag and any caught error. Fields
 * are package-private so classes in this package fill them; other code reads them through the
 * getters.
 */
package com.brarivo.app.jbmplay.mms;

import java.nio.ByteBuffer;
import java.util.Objects;

public class Material<KT extends Comparable<KT>, MT> {
    public enum Status {
        LOADING,
        LOADED,
        CACHED,
        DISPOSED,
        ERROR,
    };

    int index;
    int priority;
    String groupName;

    KT key;
    MT material;
    long materialSize;
    long timeCreateMaterialNanos;

    ByteBuffer data;
    long dataSize;
    long timeLoadDataNanos;
    Status status;

    boolean lock;

    Throwable exception;

    protected Material() {}
    
    public Status getStatus() { return status; }
    public String getGroupName() { return groupName; }
    public KT getKey() { return key; }
    public MT get() { return material; }
    public long getMaterialSize() { return materialSize; }
    public long getCachedDataSize() { return dataSize; }
    public Throwable getCaughtException() { return exception; }

    public boolean isLoading() { return status == Status.LOADING; }
    /**
     * Cached is judged by whether raw data is held, not by status CACHED.
     */
    public boolean isCached() { return Objects.nonNull(data); }
    public boolean isLocked() { return this.lock; }
    /**
     * Loaded is judged by whether the material object is present, not by status LOADED.
     */
    public boolean isLoaded() { return Objects.nonNull(material); }
    public boolean isError() { return status == Status.ERROR; }
}
