/*
 * An immutable pair of strings. file is the path taken from the download broadcast, not a File
 * object.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * What a finished download hands back: the track's web address and the local file it was saved to.
 */
public class Track {

    public final String url;
    public final String file;

    public Track(String url, String file) {
        this.url = url;
        this.file = file;
    }
}
