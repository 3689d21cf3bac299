/*
 * Holds the display fields and source of one playlist track; its type decides how AudioService and
 * the player screen open path.
 */
package com.dravotra.djopusapakahitucinta.offline;

/**
 * One track of a playlist, as a screen lists it. The type tells where path points: a file in the
 * app's assets, a file on the device, or a web address.
 */
public class AudioItem {

    public static final String TYPE_ASSET = "asset";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_WEB = "web";

    public String title;
    public String path;
    public String description;
    /**
     * Changed in place from TYPE_WEB to TYPE_FILE once the track has been downloaded.
     */
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
