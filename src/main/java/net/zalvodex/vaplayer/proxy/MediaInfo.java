/*
 * Serializable holder for a media item's title, artist, album, thumbnail and url.
 */
package net.zalvodex.vaplayer.proxy;

import java.io.Serializable;

public class MediaInfo implements Serializable {
    public String title;
    public String artist;
    public String album;
    public String thumbnail;
    public String url;
}
