package net.zalvodex.easysmb.utils;

import android.os.FileObserver;

import java.io.File;

/**
 * Watches one folder and hands the absolute path of each event's file to its Listener. Events
 * arrive on the observer's own thread.
 */
public class FileWatcher extends FileObserver {

    public interface Listener {
        void onChanged(String path);
    }

    private String folder;
    private Listener listener;

    public FileWatcher(String path, int mask, Listener listener) {
        super(path, mask);
        this.folder = path;
        this.listener = listener;
    }

    @Override
    public void onEvent(int event, String path) {
        // A null path is an event on the watched folder itself.
        if (path != null) {
            listener.onChanged(new File(folder, path).getAbsolutePath());
        }
    }
}
