/*
 * Its shown implementation accepts null info and clears artist, album and genre.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * Receives a track's metadata on the main thread once it has been read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
