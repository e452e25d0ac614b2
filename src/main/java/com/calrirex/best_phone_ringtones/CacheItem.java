package com.calrirex.best_phone_ringtones;

/**
 * One cached URL: the name of its file in the cache directory, whether that file has been
 * downloaded, its status, and the duration and playback position of the audio in milliseconds.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int duration;
    public int currentTime;

    /**
     * A new item with no file, not downloaded and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
