package net.zalvodex.vaplayer.catalog;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the player's catalog: a local path or a share url (smb://...). It travels in the
 * "catalog" extra, so any field added here must also be serializable.
 */
public class CatalogItem implements Serializable {
    private String path;
    private boolean playing;
    private boolean updating = false;
    /**
     * The duration in ms; 0 until it is known.
     */
    private int progress = 0;

    /**
     * size and modified are not shown by the player.
     */
    public CatalogItem(String path, boolean playing, Long size, Date modified) {
        this.path = path;
        this.playing = playing;
    }

    public String getPath() {
        return path;
    }

    /**
     * The last path segment, e.g. "b.mp3" for "/music/b.mp3".
     */
    public String getFileName() {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Everything before the last "/", e.g. "/music" for "/music/b.mp3".
     */
    public String getFolder() {
        return path.substring(0, Math.max(path.lastIndexOf("/"), 0));
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
