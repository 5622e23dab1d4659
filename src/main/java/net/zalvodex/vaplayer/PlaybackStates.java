package net.zalvodex.vaplayer;

/**
 * Playback states of VAPlayerService, shown by VAActPlayer. They are not the MediaPlayerWrapper
 * codes, which are only logged.
 */
public class PlaybackStates {
    public static class Status {
        public static class State {
            public static final int IDLE = 0;
            public static final int PLAYING = 1;
            public static final int PAUSED = 2;
            public static final int BUFFERING = 3;
            public static final int COMPLETED = 4;
        }
    }
}
