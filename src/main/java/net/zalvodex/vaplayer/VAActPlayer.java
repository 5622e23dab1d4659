/*
 * Runs the playback screen for VAPlayerService: it starts the service from the launching intent's
 * extras when it is not running, binds to it in each onResume, and builds the page in initPage
 * once the binding connects. Player type 0 gets the audio layout, with a list that highlights and
 * scrolls to the current item; any other type gets a full-screen video surface whose control bars
 * hide themselves after a delay. A Handler loop calls updateUi about once a second while playing
 * to sync the seek bar, times, play/pause button, list highlight and loading overlay, and updateUi
 * shows a blocking dialog once the service reports its transfer limit. In onPause audio keeps
 * running under a foreground notification unless the limit was hit, and video powers the service
 * off.
 */
package net.zalvodex.vaplayer;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.zalvodex.vaplayer.catalog.CatalogItem;
import net.zalvodex.vaplayer.services.VAPlayerService;
import net.zalvodex.vaplayer.util.AppUtils;
import net.zalvodex.easysmb.utils.PreferenceStore;

public class VAActPlayer extends AppCompatActivity {
    private static String TAG = "player3";

    /**
     * Null until the first binding connects; the click, touch and progress handlers dereference
     * it, which is why they are installed in initPage rather than in onCreate.
     */
    VAPlayerService service;
    boolean bound = false;
    private LinearLayout topBar, bottomBar;
    private TextView titleText, subtitleText, mediaTitle, elapsedTime, catalogInfo, totalTime;
    private ImageButton closeButton, playPauseButton, prevButton, nextButton, rewindButton, forwardButton;
    private SeekBar seekBar;
    private LinearLayout loadingLayout;

    private ListView audioList;
    private SurfaceView videoSurface;

    /**
     * Set only by toggleControls and hideRunnable; onBackPressed reads it to hide visible bars
     * before leaving the screen.
     */
    private boolean controlsVisible = false;
    private CatalogItem currentItem = null;
    /**
     * Last state handled by updateUi, so the playing item's updating flag and the list redraw
     * change only when the state does.
     */
    private int previousState = PlaybackStates.Status.State.IDLE;
    /**
     * pendingScroll is set by a tapped row so the next item change seen in updateUi does not
     * scroll the list under the user; videoSizeApplied lets updateUi fit the video only once,
     * while onConfigurationChanged refits it directly.
     */
    private boolean pendingScroll = false, videoSizeApplied = false;
    /**
     * Replaced in startProgressUpdates after its pending callbacks are removed, so only one loop
     * runs at a time.
     */
    private Handler progressHandler = null;
    /**
     * Reschedules itself every 1000 ms only while playing and below the transfer limit, so a pause
     * or limit ends the loop; play, prev, next and a tapped row restart it through
     * startProgressUpdates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // No refresh is done while the service has no player.
            if (service.getPlayer() != null) updateUi();
            if (!service.transferLimitReached && service.isPlaying())
                progressHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Non-null while a hide is pending; hideRunnable resets it to null when it runs.
     */
    private Handler hideHandler = null;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controlsVisible = false;
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            hideHandler = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.va_activity_act_player);
        // Without extras there is nothing to play, so the screen closes and none of its views are
        // looked up.
        if(getIntent().getExtras() == null)
            finish();
        else {
            // The service is started with this action and the launch extras only when not already
            // running, so an existing session is kept as it is.
            if(!AppUtils.isServiceRunning(this)) {
                //start service and initialize it
                Intent serviceIntent = new Intent(this, VAPlayerService.class);
                serviceIntent.setAction("net.zalvodex.vaplayer.action.player.poweron");
                serviceIntent.putExtras(getIntent().getExtras());
                startService(serviceIntent);
            }

            topBar = findViewById(R.id.top_bar);
            bottomBar = findViewById(R.id.bottom_bar);
            titleText = findViewById(R.id.txt_title);
            subtitleText = findViewById(R.id.txt_subtitle);
            closeButton = findViewById(R.id.btn_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // The null check covers a tap that arrives before the binding has connected.
                    if(service != null) service.powerOff();
                }
            });

            loadingLayout = findViewById(R.id.linear_loading);
            audioList = findViewById(R.id.list_audio);
            videoSurface = findViewById(R.id.surface_video);
            mediaTitle = findViewById(R.id.media_title);
            seekBar = findViewById(R.id.media_seek);
            elapsedTime = findViewById(R.id.media_elapsed_time);
            catalogInfo = findViewById(R.id.media_catalog_info);
            totalTime = findViewById(R.id.media_total_time);

            playPauseButton = findViewById(R.id.btn_play_pause);
            prevButton = findViewById(R.id.btn_prev);
            nextButton = findViewById(R.id.btn_next);
            rewindButton = findViewById(R.id.btn_rewind);
            forwardButton = findViewById(R.id.btn_forward);

            Log.i(TAG, "onCreate");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the service has stopped, for example after powerOff, the screen closes; otherwise it
        // binds on every resume, matching the unbind in onStop.
        if(!AppUtils.isServiceRunning(this)) finish();
        else {
            Log.i(TAG, "onResume");
            Intent i = new Intent(this, VAPlayerService.class);
            bindService(i, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    //Defines callbacks for service binding, passed to bindService()
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            Log.i(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder svc) {
            // cast the IBinder and get the service instance
            VAPlayerService.LocalBinder binder = (VAPlayerService.LocalBinder) svc;
            service = binder.getService();
            bound = true;
            Log.i(TAG, "onServiceConnected");
            initPage();
        }
    };

    public void initPage() {
        // The screen is in front, so the service's notification is dropped; onPause brings it back
        // for audio.
        service.stopForegroundNotification();
        RelativeLayout mainLayout = findViewById(R.id.activity_act_video);
        if(service.getPlayerType() == 0)
            mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.va_white_light));
        else
            mainLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.va_black));

        Log.i(TAG, "initPage");
        final CatalogItem item = service.getCurrentItem();
        //INIT player
        if(service.getPlayerType() == 0) {
            //initialize audio player
            audioList.setVisibility(View.VISIBLE);
            videoSurface.setVisibility(View.GONE);
            //highlight current item
            service.getAdapter().clearPlaying();
            item.setPlaying(true);
            service.getAdapter().notifyDataSetChanged();

            titleText.setText(item.getFileName());
            subtitleText.setText(item.getFolder());

            audioList.setAdapter(service.getAdapter());
            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CatalogItem item = (CatalogItem) parent.getAdapter().getItem(position);
                    Log.i(TAG, item.getPath() + " clicked");
                    titleText.setText(item.getFileName());
                    subtitleText.setText(item.getFolder());
                    //start playing
                    service.playItem(item);

                    //highlight new item
                    service.getAdapter().clearPlaying();
                    item.setPlaying(true);
                    service.getAdapter().notifyDataSetChanged();
                    // The tapped row is already on screen, so updateUi is told not to scroll when
                    // it sees the item change.
                    pendingScroll = true;
                    // A pause may have ended the one-second loop, so it is restarted as play,
                    // prev and next do.
                    startProgressUpdates();
                }
            });

            // The audio branch shows the bars without scheduling a hide and leaves controlsVisible
            // false, so they stay up and back leaves the screen.
            scrollToCurrentItem();
            showControls();
        }
        else {
            closeButton.setVisibility(View.GONE);
            audioList.setVisibility(View.GONE);
            videoSurface.setVisibility(View.VISIBLE);
            //initialize player
            SurfaceHolder holder = videoSurface.getHolder();
            // The holder is given the view's current pixel size before it is handed to the player.
            holder.setFixedSize(videoSurface.getWidth(), videoSurface.getHeight());
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            //set video surface
            service.getPlayer().getMediaPlayer().setDisplay(holder);

            // Flips the bars from their layout state; when they end up shown, a hide is scheduled.
            toggleControls();

            videoSurface.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    toggleControls();
                    return false;
                }
            });

            mediaTitle.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            catalogInfo.setVisibility(View.INVISIBLE);

            // Keeps the display awake while this window shows video.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        startProgressUpdates();

        //seek change
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the setProgress calls in updateUi report fromUser
                // false and cause no seek.
                if(fromUser) {
                    service.getPlayer().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the track changes, the list is re-highlighted and scrolled, and the loop
                // is restarted because a pause may have ended it.
                service.prev();
                updateUi();
                service.getAdapter().clearPlaying();
                service.getAdapter().getPlayingItem().setPlaying(true);
                service.getAdapter().notifyDataSetChanged();
                scrollToCurrentItem();
                startProgressUpdates();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.next();
                updateUi();
                service.getAdapter().clearPlaying();
                service.getAdapter().getPlayingItem().setPlaying(true);
                service.getAdapter().notifyDataSetChanged();
                scrollToCurrentItem();
                startProgressUpdates();
            }
        });
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.rewind();
                updateUi();
                // For video each press restarts the 3.5 s hide timer, so the bars stay up while
                // the user keeps pressing.
                if(service.getPlayerType() == 1) {
                    scheduleHide();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.forward();
                updateUi();
                if(service.getPlayerType() == 1) {
                    scheduleHide();
                }
            }
        });
    }

    public void toggleControls() {
        // The top bar's visibility decides the direction, and both bars are always set together.
        if(topBar.getVisibility() == View.GONE) {
            //SHOW
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            controlsVisible = true;
            scheduleHide();
        }
        else {
            //HIDE
            controlsVisible = false;
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    public void scheduleHide() {
        // Cancelling the pending hide before posting a new one extends the delay: a show at 0 s
        // and a forward press at 2 s hide the bars at 5.5 s.
        if(hideHandler != null)
            hideHandler.removeCallbacks(hideRunnable);

        hideHandler = new Handler();
        hideHandler.postDelayed(hideRunnable, 3500);
    }

    public void showControls() {
        // Unlike toggleControls this neither sets controlsVisible nor schedules a hide.
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding only when bound avoids unbinding a connection that never connected.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // While the bars are visible, the first back press only hides them.
        if(controlsVisible)
            toggleControls();
        else
            super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Still bound here, since the unbind happens later in onStop; audio keeps playing in the
        // background unless the limit was hit, while video stops the service.
        if(bound) {
            if(service.getPlayerType() == 0) {
                if(service.transferLimitReached)  service.powerOff();
                else service.startForegroundNotification();
            }
            else service.powerOff();
            Log.i(TAG, "onPause");
        }
    }

    public void startProgressUpdates() {
        // Pending ticks are removed before a new handler posts the first refresh 50 ms later, so
        // repeated calls never start two loops.
        if(progressHandler != null)
            progressHandler.removeCallbacks(progressUpdater);

        progressHandler = new Handler();
        progressHandler.postDelayed(progressUpdater, 50);
    }

    public void updateUi() {
        // Ends the loop and shows a dialog that cannot be cancelled and whose OK button closes the
        // screen; the message shows the stored byte count, formatted.
        if(service.transferLimitReached) {
            if(progressHandler != null)
                progressHandler.removeCallbacks(progressUpdater);
            //reset handler
            progressHandler = new Handler();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.transfer_limit_reached) + "...");
            builder.setMessage(getString(R.string.available_bytes,
                    net.zalvodex.easysmb.utils.AppUtils.formatFileSize(PreferenceStore.getStoredLong(this))));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
        else {
            // The playing row shows its updating mark only while the state is BUFFERING, and this
            // changes only on a state transition.
            if(previousState != service.getPlaybackState()) {
                //set changes
                if(service.getPlaybackState() == PlaybackStates.Status.State.BUFFERING)
                    service.getAdapter().getPlayingItem().setUpdating(true);
                else
                    service.getAdapter().getPlayingItem().setUpdating(false);
                service.getAdapter().notifyDataSetChanged();
                previousState = service.getPlaybackState();
            }

            //Update ui
            if(service.getPlayerType() == 0) {
                // For audio, the item's progress is set to the duration once it is known: progress
                // 0 with a duration of 215000 ms becomes 215000, and later ticks leave it alone.
                if(service.getCurrentItem().getProgress() <= 0 && service.getPlayer().getDuration() > 0) {
                    service.getCurrentItem().setProgress(service.getPlayer().getDuration());
                    service.getAdapter().notifyDataSetChanged();
                }
            }
            else {
                // Runs once, after the service reports both dimensions above zero, which also
                // keeps adjustVideoSize from dividing by a zero height.
                if(service.getVideoWidth() > 0 && service.getVideoHeight() > 0 && !videoSizeApplied) {
                    adjustVideoSize();
                    videoSizeApplied = true;
                }
            }

            // A reference comparison catches any change of playing item, whether from a tap, prev
            // or next, or the service; the scroll is skipped for a tapped row and pendingScroll is
            // cleared either way.
            if(currentItem != service.getAdapter().getPlayingItem()) {
                service.getAdapter().clearPlaying();
                service.getAdapter().getPlayingItem().setPlaying(true);
                service.getAdapter().notifyDataSetChanged();
                if (!pendingScroll) scrollToCurrentItem();
                pendingScroll = false;
                currentItem = service.getAdapter().getPlayingItem();
            }

            //Update play/pause button
            Log.i(TAG, service.getPlayer().playbackState + " ");
            // PLAYING and BUFFERING show the pause icon and bind pause, and every other state
            // shows play; the click listener is replaced on every refresh.
            if(service.getPlaybackState() == PlaybackStates.Status.State.PLAYING) {
                playPauseButton.setImageResource(R.drawable.ic_pause_32dp);
                playPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After the pause the loop's next tick sees isPlaying false and does not
                        // reschedule, so updateUi is called here to refresh the button right away.
                        service.pause();
                        service.getAdapter().clearPlaying();
                        service.getAdapter().notifyDataSetChanged();
                        //update ui
                        updateUi();
                    }
                });
                if(service.getPlayerType() == 1) hideLoading();
            }
            else if(service.getPlaybackState() == PlaybackStates.Status.State.BUFFERING) {
                playPauseButton.setImageResource(R.drawable.ic_pause_32dp);
                playPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        service.pause();
                        service.getAdapter().clearPlaying();
                        service.getAdapter().notifyDataSetChanged();
                        //update ui
                        updateUi();
                    }
                });
                service.getAdapter().getPlayingItem().setUpdating(true);

                // For video a loading overlay is shown while buffering; the other branches hide
                // it.
                if(service.getPlayerType() == 1 && service.getPlaybackState() != PlaybackStates.Status.State.PAUSED
                        && service.getPlaybackState() != PlaybackStates.Status.State.IDLE)
                    showLoading();
            }
            else {
                playPauseButton.setImageResource(R.drawable.ic_play_arrow_32dp);
                playPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playing restarts the loop that the pause had ended.
                        service.play();
                        service.getAdapter().getPlayingItem().setPlaying(true);
                        service.getAdapter().notifyDataSetChanged();
                        //update progress updates
                        startProgressUpdates();
                    }
                });
                if(service.getPlayerType() == 1) hideLoading();
            }
            playPauseButton.setColorFilter(ContextCompat.getColor(this, R.color.va_white_light));
            //update media ui
            mediaTitle.setText(service.getCurrentItem().getFileName());
            // The seek bar works in milliseconds, as seekTo does; the secondary bar shows the
            // service's buffered position.
            seekBar.setMax(service.getPlayer().getDuration());
            seekBar.setProgress(service.getPlayer().getCurrentPosition());
            seekBar.setSecondaryProgress(service.getBufferedPosition());
            seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.va_white_light_transparent_60), PorterDuff.Mode.MULTIPLY);
            elapsedTime.setText(service.formatTime(service.getPlayer().getCurrentPosition()));
            // Shows the playing position over the list size, for example "3/12".
            catalogInfo.setText(service.getAdapter().getPlayingPosition() + "/" + service.getAdapter().getCount());
            totalTime.setText(service.formatTime(service.getPlayer().getDuration()));

            titleText.setText(service.getCurrentItem().getFileName());
            subtitleText.setText(service.getCurrentItem().getFolder());
        }
    }

    private void scrollToCurrentItem() {
        // Scrolls to row index - 1, and not at all when the index is 0; a playing position of 5
        // brings row 4 to the top.
        int index = service.getAdapter().getPlayingPosition();
        if (index != 0)
            VAActPlayer.scrollListTo(audioList, index - 1);
    }

    public static void scrollListTo(final AbsListView view, final int position) {
        View child = VAActPlayer.getVisibleChild((AdapterView) view, position);
        // if child is on top, or is already visible, skip animation
        if (child == null || (child.getTop() != 0 && (child.getTop() <= 0 || view.canScrollVertically(1)))) {
            // Once the smooth scroll settles to idle, the listener removes itself and snaps
            // exactly to the row, since a smooth scroll can stop a little short.
            view.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        view.setOnScrollListener(null);
                        new Handler().post(new Runnable() {
                            @Override public void run() {
                                view.setSelection(position);
                            }
                        });
                    }
                }

                @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            });
            // Posted so the scroll starts after the current layout pass, when the adapter's new
            // data has been laid out.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    view.smoothScrollToPositionFromTop(position, 0);
                }
            });
        }
    }

    public static View getVisibleChild(AdapterView view, int position) {
        // Turns an adapter position into a child index: with first visible position 10, position
        // 12 gives child 2, and anything off screen gives null.
        int childIndex = position - view.getFirstVisiblePosition();
        if (childIndex >= 0 && childIndex < view.getChildCount())
            return view.getChildAt(childIndex);
        else
            return null;
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only video is refitted to the new screen size; the audio layout needs no change.
        if(service.getPlayerType() != 0) {
            Log.i(TAG, "orientation changed");
            adjustVideoSize();
        }
    }

    private void adjustVideoSize() {
        int videoWidth = service.getVideoWidth();
        int videoHeight = service.getVideoHeight();
        // Letterboxes the video: a 1280x720 video (ratio 1.778) on a 1080x2340 screen (ratio 0.46)
        // is wider, so it gets width 1080 and height 1080 / 1.778 = 607.
        float aspectRatio = (float) videoWidth / videoHeight;
        Log.i(TAG, videoWidth + " - " + videoHeight);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        ViewGroup.LayoutParams videoParams = videoSurface.getLayoutParams();
        // A 640x480 video (ratio 1.333) on a 2340x1080 screen (ratio 2.17) is narrower, so the
        // else branch gives height 1080 and width 1440.
        if(aspectRatio > (float) screenWidth / screenHeight) {
            videoParams.width = screenWidth;
            videoParams.height = (int) (screenWidth / aspectRatio);
        }
        else {
            videoParams.width = (int) (screenHeight * aspectRatio);
            videoParams.height = screenHeight;
        }
        videoSurface.setLayoutParams(videoParams);
    }
}
