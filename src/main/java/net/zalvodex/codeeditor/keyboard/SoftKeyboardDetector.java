package net.zalvodex.codeeditor.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells when the soft keyboard shows or hides: the keyboard is taken to be up while it leaves the
 * window less than three quarters of the screen's height.
 */
public class SoftKeyboardDetector {

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private static final Map<Activity, ViewTreeObserver.OnGlobalLayoutListener> registered = new HashMap<>();

    /**
     * Reports each change to the listener until unregisterAll; registering the same activity
     * again replaces its listener.
     */
    public static void register(Activity activity, final VisibilityListener listener) {
        final View root = activity.getWindow().getDecorView();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean visible = false;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getRootView().getHeight();
                boolean nowVisible = height - frame.height() > height / 4;
                if (nowVisible != visible) {
                    visible = nowVisible;
                    listener.onVisibilityChanged(visible);
                }
            }
        };
        ViewTreeObserver.OnGlobalLayoutListener old = registered.put(activity, layoutListener);
        if (old != null) {
            root.getViewTreeObserver().removeGlobalOnLayoutListener(old);
        }
        root.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static void unregisterAll() {
        for (Map.Entry<Activity, ViewTreeObserver.OnGlobalLayoutListener> entry : registered.entrySet()) {
            entry.getKey().getWindow().getDecorView().getViewTreeObserver()
                    .removeGlobalOnLayoutListener(entry.getValue());
        }
        registered.clear();
    }
}
