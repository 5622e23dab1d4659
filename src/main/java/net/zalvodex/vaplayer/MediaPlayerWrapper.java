/*
 * Wraps one Android MediaPlayer and exposes it through MediaController's player-control interface,
 * keeping the player, path, surface, seek target, buffer percentage and capability flags in static
 * fields that every wrapper instance shares. setMediaPath stores the path and calls openMedia,
 * which builds the player, attaches the internal listeners, binds any surface already known and
 * starts asynchronous preparation. The internal listeners move the shared playbackState integer
 * and then forward each event to an optional client listener. Control methods reach the player
 * only while isInPlaybackState holds; a seek asked for earlier is held in pendingSeek and applied
 * when preparation ends.
 */
package net.zalvodex.vaplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.IOException;

public class MediaPlayerWrapper implements MediaController.MediaPlayerControl {
    /**
     * Values written here: 0 at start, 1 after prepareAsync, 2 in onPrepared, 3 after start, 4
     * after pause or release, 5 on completion and -1 on error; it is public so callers outside the
     * class can read it.
     */
    public static int playbackState = 0;

    private Context context;
    /**
     * Static, so every wrapper drives the same player; null means none exists, openMedia creates
     * one only when null and release sets it back to null.
     */
    private static MediaPlayer mediaPlayer;
    private static MediaController mediaController;
    private static String mediaPath;

    /**
     * Target in milliseconds kept while the player cannot seek yet; 0 means nothing is pending,
     * which costs nothing because onPrepared seeks to 0 in that case anyway.
     */
    private static int pendingSeek;
    /**
     * Last percentage reported by the player, cached so getBufferPercentage needs no player call.
     */
    private static int bufferPercent;
    private static boolean canPauseFlag, canSeekBackFlag, canSeekForwardFlag;
    private static int videoWidth, videoHeight;

    /**
     * Kept across players so a new player can be pointed at the texture that already exists.
     */
    private static Surface surface;
    private static SurfaceTexture surfaceTexture;

    private int timeoutMs = 2000;

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnInfoListener infoListener;
    private PlaybackListener seekListener;

    interface PlayStateListener {
        void onPlay();
        void onPause();
    }
    private PlayStateListener playStateListener;

    /**
     * onSeek fires just before the player is asked to seek, and onSeekComplete relays the player's
     * own completion callback.
     */
    public interface PlaybackListener {
        void onSeek(int pos);
        void onSeekComplete(MediaPlayer mp);
    }

    public MediaPlayerWrapper(Context c) {
        context = c;
    }

    /**
     * Clearing pendingSeek drops a target set for the previous media; when a player already
     * exists, openMedia only reattaches listeners, so a new path is loaded only after release has
     * nulled the player.
     */
    public void setMediaPath(String path) {
        mediaPath = path;
        pendingSeek = 0;
        openMedia();
    }
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // State 2 makes isInPlaybackState true, so the seekTo below reaches the player rather
            // than being stored again; for example seekTo(30000) while preparing stored 30000,
            // which is applied here.
            playbackState = 2;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // These flags are set only here, so before the first preparation all three read false,
            // their static default.
            canPauseFlag = canSeekBackFlag = canSeekForwardFlag = true;
            if (pendingSeek != 0)
                seekTo(pendingSeek);
            else
                seekTo(0);

            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            if (preparedListener != null)
                preparedListener.onPrepared(mp);
        }
    };

    /**
     * Routes every player callback through the internal listeners first, so state and cached
     * values are updated before the client listeners hear of the event.
     */
    private void attachListeners() {
        mediaPlayer.setOnPreparedListener(internalPreparedListener);
        mediaPlayer.setOnCompletionListener(internalCompletionListener);
        mediaPlayer.setOnSeekCompleteListener(internalSeekListener);
        mediaPlayer.setOnErrorListener(internalErrorListener);
        mediaPlayer.setOnBufferingUpdateListener(internalBufferingListener);
        mediaPlayer.setOnInfoListener(internalInfoListener);
    }

    TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            // A Surface belongs to one texture: a new texture, as after rotation, gets a new one and
            // the old one is released.
            if (surface != null && st != surfaceTexture) {
                surface.release();
                surface = null;
            }
            // Remembered even with no player, so openMedia can bind it when a player is created
            // later.
            surfaceTexture = st;
            if (mediaPlayer != null) {
                if (surface == null) surface = new Surface(st);
                mediaPlayer.setSurface(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {

        }
    };

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    private void openMedia() {
        if (mediaPath == null)
            return;

        if (mediaPlayer == null) {
            try {
                bufferPercent = 0;
                // Creating the player resets the cached buffer percentage, so a value from earlier
                // media is not reported.
                mediaPlayer = new MediaPlayer();
                attachListeners();

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (surfaceTexture != null) {
                    if (surface == null) surface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(surface);
                }
                mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setDataSource(mediaPath);
                // prepareAsync returns at once; the state stays 1 until internalPreparedListener
                // sets it to 2.
                mediaPlayer.prepareAsync();
                playbackState = 1;
            } catch (IOException io) {
                playbackState = -1;
                internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
        else
            attachListeners();
    }

    private MediaPlayer.OnCompletionListener internalCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The check lets only the first completion since the last state change hide
                    // the controller and notify the client.
                    if (playbackState != 5) {
                        playbackState = 5;
                        if (mediaController != null)
                            mediaController.hide();
                        if (completionListener != null)
                            completionListener.onCompletion(mediaPlayer);
                    }
                }
            };

    private MediaPlayer.OnErrorListener internalErrorListener =
            new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
                    // State -1 makes isInPlaybackState false, so control calls no longer reach the
                    // player; returning true marks the error as handled, so MediaPlayer does not
                    // go on to call its completion listener.
                    playbackState = -1;
                    if (errorListener != null) {
                        if (errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                        }
                    }
                    return true;
                }
            };

    private MediaPlayer.OnBufferingUpdateListener internalBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercent = percent;
            if (bufferingListener != null)
                bufferingListener.onBufferingUpdate(mp, percent);
        }
    };

    private MediaPlayer.OnInfoListener internalInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (infoListener != null)
                infoListener.onInfo(mp, what, extra);
            return true;
        }
    };

    private MediaPlayer.OnSeekCompleteListener internalSeekListener =
            new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (seekListener != null)
                        seekListener.onSeekComplete(mp);
                }
            };

    public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }
    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }
    public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }
    public void setInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    @Override
    public void start() {
        // The play-state listener is told of play even when the player was not ready and nothing
        // started.
        if (isInPlaybackState()) {
            mediaPlayer.start();
            playbackState = 3;
        }
        if (playStateListener != null)
            playStateListener.onPlay();
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbackState = 4;
        }
        if (playStateListener != null)
            playStateListener.onPause();
    }

    /**
     * Stops and frees the native player, then clears the reference so the next setMediaPath builds
     * a new player.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            playbackState = 4;
            mediaPlayer = null;
        }
    }

    @Override
    public int getDuration() {
        // Gives -1 when nothing is playable, while getCurrentPosition below gives 0 in that case.
        if (isInPlaybackState()) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void setSeekListener(PlaybackListener listener) {
        seekListener = listener;
    }

    @Override
    public void seekTo(int pos) {
        // When playable, the seek listener is told first, then the player seeks and any stored
        // target is dropped; otherwise the new position replaces any earlier stored one.
        if (isInPlaybackState()) {
            if (seekListener != null) {
                seekListener.onSeek(pos);
            }
            mediaPlayer.seekTo(pos);
            pendingSeek = 0;
        }
        else
            pendingSeek = pos;
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null)
            return bufferPercent;
        return 0;
    }

    // error, idle and preparing states are not playable
    protected boolean isInPlaybackState() {
        // Only states 2, 3, 4 and 5, with a player present, pass this check.
        return (mediaPlayer != null &&
                playbackState != -1 &&
                playbackState != 0 &&
                playbackState != 1);
    }

    @Override
    public boolean canPause() {
        return canPauseFlag;
    }

    @Override
    public boolean canSeekBackward() {
        return canSeekBackFlag;
    }

    @Override
    public boolean canSeekForward() {
        return canSeekForwardFlag;
    }

    @Override
    public int getAudioSessionId() {
        // Returns -1 when no player exists.
        if (mediaPlayer != null)
            return mediaPlayer.getAudioSessionId();
        return -1;

    }
}
