/*
 * Fields stay null unless set; onTrackInfo copies all but year.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * Metadata read from a track's file.
 */
public class TrackInfo {

    public String artist;
    public String album;
    public String genre;
    public String year;
}
