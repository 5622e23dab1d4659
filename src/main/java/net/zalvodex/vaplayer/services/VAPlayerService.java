/*
 * Plays a catalog of media items through a MediaPlayerWrapper, as an Android service that clients
 * can start and bind, and mirrors playback in an ongoing notification. onStartCommand dispatches
 * on the intent action. Poweron builds the player, catalog and adapter from the intent extras and
 * plays the selected item; the other actions map to play, pause, seek, skip and power-off methods.
 * Each item plays either from a local path or through a ProxyServer, depending on playerFileType.
 * Player listeners and a one-second scheduled task keep playbackState, bufferedPosition and
 * playing current, and updateNotification rebuilds both notification layouts from those fields.
 */
package net.zalvodex.vaplayer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.zalvodex.vaplayer.PlaybackStates;
import net.zalvodex.vaplayer.PlayerServiceCallbacks;
import net.zalvodex.vaplayer.MediaPlayerWrapper;
import net.zalvodex.vaplayer.R;
import net.zalvodex.vaplayer.VAActPlayer;
import net.zalvodex.vaplayer.catalog.CatalogAdapter;
import net.zalvodex.vaplayer.catalog.CatalogItem;
import net.zalvodex.vaplayer.proxy.MediaInfo;
import net.zalvodex.vaplayer.proxy.ProxyServer;
import net.zalvodex.vaplayer.util.AppUtils;

public class VAPlayerService extends Service implements PlayerServiceCallbacks{
    public static String TAG = VAPlayerService.class.getSimpleName();

    /**
     * Type 0 releases resources before each item, reads catalog durations, lets buffering updates
     * drive the state and advances to the next item on completion. Type 1 captures the video size
     * when prepared and seeks back to the start on completion.
     */
    private int playerType = 0;
    /**
     * 0 plays the catalog path directly; 1 routes it through the proxy and looks for the cached
     * copy under cacheFolder when reading durations.
     */
    private int playerFileType = 0;

    private MediaPlayerWrapper player = null;

    /**
     * Set by showTransferLimitNotification; nothing in this class clears it again.
     */
    public boolean transferLimitReached = false;

    /**
     * Milliseconds, derived from the buffering percent: 40% of a 300000 ms duration gives 120000.
     */
    private int bufferedPosition = 0;

    private ArrayList<CatalogItem> catalog;
    private CatalogAdapter catalogAdapter;

    /**
     * Both come from the poweron extras, with defaults of 700 and the AppUtils cache directory,
     * and are handed to the proxy setup.
     */
    private int cacheSize;
    private String cacheFolder;

    private ProxyServer proxyServer = null;
    /**
     * Stays null when the poweron intent has no smb_params; playProxiedUrl passes its thumbnail,
     * artist and album to the proxy.
     */
    private MediaInfo smbParams;

    /**
     * A single worker thread runs the progress updater, so the updater reads fields that the main
     * thread writes.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture updateTask;

    private IBinder binder = new LocalBinder();

    /**
     * Tracked separately from player.isPlaying(): play, pause and playItem set it, and the updater
     * clears it when the player has stopped.
     */
    private boolean playing = false;
    /**
     * Replaced only by intents that carry player_type. Notification button intents carry no
     * extras, so they leave the poweron extras in place for buildNotification.
     */
    private Bundle extras;

    /**
     * Gates scheduleProgressUpdates; the running updater also stops once this turns false.
     */
    private boolean foreground = false;

    @Override
    public void onCreate(){
        super.onCreate();
        Log.i(TAG, "onCreate");

    }

    /**
     * Returns START_STICKY for every action. When the OS restarts the service with a null intent,
     * the action falls back to serviceRestartedByOs, which only logs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStartCommand");

        String action = "net.zalvodex.vaplayer.action.player.serviceRestartedByOs";

        if(intent != null){
            action =  intent.getAction();
            if(intent.hasExtra("player_type")) {
                extras = intent.getExtras();
            }
            Log.i(TAG, "got extras");
        }

        Log.i(TAG, action);

        if (action.equals("net.zalvodex.vaplayer.action.player.poweron")) {

            Log.i(TAG, "Received Start Foreground Intent ");

            // A new wrapper is made on every poweron, after the player and proxy of an earlier one
            // are released. Listeners must be attached before playItem sets a path, or the
            // prepared callback that starts playback would be missing.
            releaseResources();
            player = new MediaPlayerWrapper(this);
            attachPlayerListeners();

            // The extras are read straight from the intent, because a poweron action can only have
            // come from a non-null intent.
            cacheFolder = intent.getExtras().getString("cache_folder", AppUtils.getCacheDirPath(this));
            cacheSize = intent.getExtras().getInt("cache_size", 700);

            playerType = intent.getExtras().getInt("player_type", 0);
            playerFileType = intent.getExtras().getInt("player_file_type", 0);

            String localPath = intent.getExtras().getString("file_ab_path", "");

            catalog = new ArrayList<>();

            // If the extra is missing or the list is empty, a single item is built from
            // file_ab_path, so the adapter always has something to select.
            if (intent.hasExtra("catalog")) {
                catalog = (ArrayList<CatalogItem>) intent.getSerializableExtra("catalog");
            }

            if(catalog.size() == 0){
                catalog.add(new CatalogItem(localPath, true, 0L, new Date()));
            }

            if(playerType == 0) {

                // Read the duration of every catalog file that is available on disk
                for (int i = 0; i < catalog.size(); i++) {
                    CatalogItem ci = catalog.get(i);
                    String path = ci.getPath();

                    if(playerFileType == 1){
                        // For proxied files, the duration is read from the cached copy, found by
                        // file name, because the catalog path is the one handed to the proxy.
                        path = cacheFolder + "/" + ci.getFileName();
                        Log.i(TAG, path);
                    }

                    File f = new File(path);
                    if (f.exists()) {
                        try {
                            Uri uri = Uri.parse(path);
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(this, uri);
                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // The duration in milliseconds is stored as the item's progress; any
                            // failure leaves the progress unchanged.
                            ci.setProgress(Integer.parseInt(duration));
                        } catch (Exception e) {
                        }
                    }
                }

            }

            catalogAdapter = new CatalogAdapter(this, android.R.layout.simple_list_item_1, catalog);

            smbParams = null;
            if(intent.hasExtra("smb_params")){
                smbParams = (MediaInfo) intent.getSerializableExtra("smb_params");
            }

            // The item whose path matches file_ab_path becomes selected, and playItem then loads
            // that same item.
            catalogAdapter.selectByPath(localPath);

            playItem(catalogAdapter.getSelectedItem());

        } else if (action.equals("net.zalvodex.vaplayer.action.player.play")) {

            Log.i(TAG, "Clicked play");
            play();

        } else if (action.equals("net.zalvodex.vaplayer.action.player.pause")) {

            Log.i(TAG, "Clicked pause");
            pause();

        } else if (action.equals("net.zalvodex.vaplayer.action.player.prev")) {

            Log.i(TAG, "Clicked prev");
            prev();

        } else if (action.equals("net.zalvodex.vaplayer.action.player.next")) {

            Log.i(TAG, "Clicked next");
            next();

        } else if (action.equals("net.zalvodex.vaplayer.action.player.rewind")) {

            Log.i(TAG, "Clicked rewind");
            rewind();

        } else if (action.equals("net.zalvodex.vaplayer.action.player.forward")) {

            Log.i(TAG, "Clicked forward");
            forward();

        } else if (action.equals("net.zalvodex.vaplayer.action.player.poweroff")) {

            powerOff();

        } else if (action.equals("net.zalvodex.vaplayer.action.player.serviceRestartedByOs")) {

            Log.i(TAG, "Received Stop Foreground Intent");

        }

        Log.i(TAG, "START_STICKY");
        return START_STICKY;
    }

    /**
     * Sets PLAYING at once, without waiting for a callback, and restarts the progress task, which
     * runs only while the service is in the foreground.
     */
    public void play() {
        playing = true;
        player.start();
        playbackState = PlaybackStates.Status.State.PLAYING;
        updateNotification();
        scheduleProgressUpdates();
    }

    /**
     * Doesn't touch the progress task; the task cancels itself on its next tick because the player
     * is no longer playing.
     */
    public void pause() {
        playing = false;
        player.pause();
        playbackState = PlaybackStates.Status.State.PAUSED;
        updateNotification();
    }

    public void rewind() {
        // Steps back 20000 ms with no clamping here; at 15000 ms the target passed to seekTo is
        // -5000.
        player.seekTo(player.getCurrentPosition() - 20000);
        updateNotification();
    }

    public void forward() {
        // Steps ahead 20000 ms; the target isn't checked against the duration before seekTo.
        player.seekTo(player.getCurrentPosition() + 20000);
        updateNotification();
    }

    public void prev() {
        // The adapter chooses the neighbouring item, and playItem marks it as selected.
        playItem(catalogAdapter.getPreviousItem());
        updateNotification();
    }

    public void next() {
        playItem(catalogAdapter.getNextItem());
        updateNotification();
    }

    public void powerOff() {
        // Removes the notification first; stopSelf leads to onDestroy, which releases the player
        // and proxy.
        stopForegroundNotification();
        stopSelf();
    }

    public void startForegroundNotification(){
        // foreground is set before scheduleProgressUpdates, which does nothing otherwise.
        // buildNotification reads player and catalogAdapter, so a poweron must have run first.
        foreground = true;
        playing = false;
        startForeground(561, buildNotification());
        scheduleProgressUpdates();
    }

    public void stopForegroundNotification(){
        // The cancel also removes any notification that updateNotification posted under the same
        // id; clearing foreground makes the updater stop on its next tick.
        stopForeground(true);
        ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).cancel(561);
        foreground = false;
        playing = true;
    }

    /**
     * Only player type 0 releases the proxy and player before loading; playProxiedUrl stops an earlier
     * proxy for either type. File type 0 plays the path directly, file type 1 goes through the
     * proxy, and any other value loads nothing.
     */
    public void playItem(CatalogItem ci){
        if(playerType == 0){
            releaseResources();
        }
        playing = true;
        // The state stays BUFFERING until the prepared listener starts playback and sets PLAYING.
        playbackState = PlaybackStates.Status.State.BUFFERING;

        switch (playerFileType){
            case 0:
                initLocalFile(ci.getPath());
                break;
            case 1:
                playProxiedUrl(ci.getPath());
                break;
        }

        // The selection is updated after loading, so the notification and adapter follow the item
        // that is now playing.
        scheduleProgressUpdates();
        catalogAdapter.setSelectedItem(ci);
    }

    public void releaseResources(){
        // Stops the proxy and releases the player but keeps both references, unlike
        // resetServiceData, which also nulls the player.
        if(proxyServer != null){
            proxyServer.stop();
        }

        if (player != null) {
            player.release();
        }
    }

    /**
     * Every call cancels the task scheduled before and schedules a new one-second task in
     * updateTask. The task ends itself when it sees foreground false or a stopped player, and
     * still posts one last update on that tick.
     */
    public void scheduleProgressUpdates(){

        if(foreground) {
            final Runnable updater = new Runnable() {
                @Override
                public void run() {
                    if(!foreground){
                        if(updateTask != null)
                            updateTask.cancel(false);
                        return;
                    }

                    if (player == null) {
                        playing = false;
                        if(updateTask != null)
                            updateTask.cancel(false);
                        return;
                    }

                    // A stopped player still falls through to one last updateNotification, so the
                    // final paused or completed state appears in the notification.
                    if (!player.isPlaying()) {
                        playing = false;
                        if(updateTask != null)
                            updateTask.cancel(false);
                    }

                    updateNotification();
                }
            };
            if(updateTask != null)
                updateTask.cancel(false);
            // The first run comes one second after scheduling, and then one every second.
            updateTask = scheduler.scheduleAtFixedRate(updater, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Must be called for each new wrapper, before a media path is set; the callbacks write
     * playbackState, bufferedPosition and the video size that the notification and getters read.
     */
    public void attachPlayerListeners(){
        player.setSeekListener(new MediaPlayerWrapper.PlaybackListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {

            }

            @Override
            public void onSeek(int pos) {

            }
        });

        player.setInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                boolean result = true;

                switch (what) {
                    // Buffering start and end switch the state; video rendering start is only
                    // logged. Codes that aren't handled return false.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        playbackState = PlaybackStates.Status.State.BUFFERING;
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        playbackState = PlaybackStates.Status.State.PLAYING;
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.i(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });

        player.setBufferingListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Integer arithmetic: 25 percent of a 200000 ms duration gives 50000.
                bufferedPosition = (percent * mp.getDuration()) / 100;
                Log.i(TAG, "setOnBufferingUpdateListener " + bufferedPosition + " - " + mp.getDuration());
                // Only type 0 lets buffering drive the state. Any state but PAUSED becomes
                // PLAYING, then becomes BUFFERING again when the position is within 5 s of the
                // buffered edge and buffering isn't complete. For example, with 50000 ms buffered,
                // a position of 46000 and a duration of 200000, the state becomes BUFFERING.
                if(playerType == 0) {
                    if (playbackState != PlaybackStates.Status.State.PAUSED) {
                        playbackState = PlaybackStates.Status.State.PLAYING;
                    }

                    if (playbackState == PlaybackStates.Status.State.PLAYING && mp.getCurrentPosition() >= (bufferedPosition - 5000) && bufferedPosition < mp.getDuration()) {
                        playbackState = PlaybackStates.Status.State.BUFFERING;
                    }
                }
            }
        });

        player.setPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.i(TAG, "ready, lets play");
                if(playerType == 1){
                    // The video size is captured only for type 1 and is exposed through
                    // getVideoWidth and getVideoHeight.
                    videoWidth = VAPlayerService.this.player.getMediaPlayer().getVideoWidth();
                    videoHeight = VAPlayerService.this.player.getMediaPlayer().getVideoHeight();
                }
                // Playback starts as soon as the media is prepared; nothing here checks for a
                // pause made while it was loading.
                VAPlayerService.this.player.start();
                playbackState = PlaybackStates.Status.State.PLAYING;
            }
        });

        player.setCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.i(TAG, "onCOmpletition " + mediaPlayer.getCurrentPosition() + " - " + mediaPlayer.getDuration());
                // A completion counts only within 6 s of the end: with a duration of 180000 ms, a
                // position of 175000 passes and one of 100000 is ignored.
                if (mediaPlayer.getCurrentPosition() >= (mediaPlayer.getDuration() - 6000)) {
                    playbackState = PlaybackStates.Status.State.COMPLETED;
                    // Type 1 loops back to the start; other types advance to the adapter's next
                    // item.
                    if(playerType == 1){
                        player.seekTo(0);
                    }else {
                        playItem(catalogAdapter.getNextItem());
                        updateNotification();
                    }
                }
            }
        });
    }

    public void initLocalFile(String path){
        Log.i(TAG, "init local file " + path);
        // The wrapper gets the path as is; its prepared listener starts playback.
        player.setMediaPath(path);
    }

    /**
     * Starts a fresh proxy and configures it with the cache folder, cache size, remote path and
     * metadata from smbParams; the player then reads from the proxy's own URL.
     */
    public void playProxiedUrl(String urlPath){
        Log.i(TAG, urlPath + " ftp_file_url");

        // A proxy left by an earlier item is stopped before it is replaced.
        if(proxyServer != null){
            proxyServer.stop();
        }
        proxyServer = new ProxyServer(this);
        proxyServer.start();

        proxyServer.setup(cacheFolder, cacheSize, urlPath, smbParams.thumbnail, smbParams.artist, smbParams.album);

        String proxyUrl = proxyServer.getProxyUrl();
        player.setMediaPath(proxyUrl);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the player and proxy; player stays null until the next poweron builds a new
        // wrapper.
        resetServiceData();
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        // Applies the same release as onDestroy, so a low-memory call drops the current player as
        // well.
        resetServiceData();
    }

    /**
     * Builds the compact and big layouts by the same rules. While the player plays, the button is
     * pause and a spinner or note shows depending on BUFFERING. While it is stopped but BUFFERING,
     * the button is pause with a spinner. Otherwise the button is play with the icon. The big
     * layout adds prev, next, rewind and forward. Reads extras, player and catalogAdapter, so a
     * poweron must have run first.
     */
    public Notification buildNotification(){
        Intent notificationIntent = new Intent(this, VAActPlayer.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The poweron extras go on the activity intent, so opening the player from the
        // notification gets the same parameters.
        notificationIntent.putExtras(extras);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);

        notification.setContentIntent(pendingIntent);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.va_notification);

        views.setTextViewText(R.id.title, catalogAdapter.getSelectedItem().getFileName());

        if (player.isPlaying()) {
            views.setOnClickPendingIntent(R.id.btn_play_pause, buildActionIntent("net.zalvodex.vaplayer.action.player.pause"));
            views.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_pause_32dp);
            views.setViewVisibility(R.id.icon, View.GONE );
            if(getPlaybackState() == PlaybackStates.Status.State.BUFFERING){
                views.setViewVisibility(R.id.prg_note, View.GONE);
                views.setViewVisibility(R.id.prg_buffering, View.VISIBLE);
            }else{
                views.setViewVisibility(R.id.prg_note, View.VISIBLE);
                views.setViewVisibility(R.id.prg_buffering, View.GONE);
            }
        } else {
            if(playbackState == PlaybackStates.Status.State.BUFFERING) {
                views.setOnClickPendingIntent(R.id.btn_play_pause, buildActionIntent("net.zalvodex.vaplayer.action.player.pause"));
                views.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_pause_32dp);
                views.setViewVisibility(R.id.icon, View.GONE);
                views.setViewVisibility(R.id.prg_note, View.GONE);
                views.setViewVisibility(R.id.prg_buffering, View.VISIBLE);
            }else{
                views.setOnClickPendingIntent(R.id.btn_play_pause, buildActionIntent("net.zalvodex.vaplayer.action.player.play"));
                views.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_play_arrow_32dp);
                views.setViewVisibility(R.id.icon, View.VISIBLE );
                views.setViewVisibility(R.id.prg_note, View.GONE);
                views.setViewVisibility(R.id.prg_buffering, View.GONE);
            }

        }

        // The secondary bar shows the buffered position and the primary bar the current position,
        // both scaled against the duration in milliseconds.
        views.setProgressBar(R.id.progress_secondary, player.getDuration(), getBufferedPosition(), false);
        views.setProgressBar(R.id.progress, player.getDuration(), player.getCurrentPosition(), false);

        views.setTextViewText(R.id.elapsed_time, formatTime(player.getCurrentPosition()));
        // Shows the adapter's selected position over its item count.
        views.setTextViewText(R.id.catalog_info, catalogAdapter.getSelectedPosition() + "/" + catalogAdapter.getCount());
        views.setTextViewText(R.id.total_time, formatTime(player.getDuration()));
        views.setOnClickPendingIntent(R.id.btn_stop, buildActionIntent("net.zalvodex.vaplayer.action.player.poweroff"));


        notification.setCustomContentView(views);

        RemoteViews bigViews = new RemoteViews(getPackageName(),
                R.layout.va_notification_big);

        bigViews.setTextViewText(R.id.title, catalogAdapter.getSelectedItem().getFileName());

        if (player.isPlaying()) {
            bigViews.setOnClickPendingIntent(R.id.btn_play_pause, buildActionIntent("net.zalvodex.vaplayer.action.player.pause"));
            bigViews.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_pause_32dp);
            bigViews.setViewVisibility(R.id.icon, View.GONE );
            if(getPlaybackState() == PlaybackStates.Status.State.BUFFERING){
                bigViews.setViewVisibility(R.id.prg_note, View.GONE);
                bigViews.setViewVisibility(R.id.prg_buffering, View.VISIBLE);
            }else{
                bigViews.setViewVisibility(R.id.prg_note, View.VISIBLE);
                bigViews.setViewVisibility(R.id.prg_buffering, View.GONE);
            }
        } else {
            if(playbackState == PlaybackStates.Status.State.BUFFERING) {
                bigViews.setOnClickPendingIntent(R.id.btn_play_pause, buildActionIntent("net.zalvodex.vaplayer.action.player.pause"));
                bigViews.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_pause_32dp);
                bigViews.setViewVisibility(R.id.icon, View.GONE);
                bigViews.setViewVisibility(R.id.prg_note, View.GONE);
                bigViews.setViewVisibility(R.id.prg_buffering, View.VISIBLE);
            }else{
                bigViews.setOnClickPendingIntent(R.id.btn_play_pause, buildActionIntent("net.zalvodex.vaplayer.action.player.play"));
                bigViews.setImageViewResource(R.id.btn_play_pause, R.drawable.ic_play_arrow_32dp);
                bigViews.setViewVisibility(R.id.icon, View.VISIBLE );
                bigViews.setViewVisibility(R.id.prg_note, View.GONE);
                bigViews.setViewVisibility(R.id.prg_buffering, View.GONE);
            }

        }

        bigViews.setProgressBar(R.id.progress_secondary, player.getDuration(), getBufferedPosition(), false);
        bigViews.setProgressBar(R.id.progress, player.getDuration(), player.getCurrentPosition(), false);

        bigViews.setTextViewText(R.id.elapsed_time, formatTime(player.getCurrentPosition()));
        bigViews.setTextViewText(R.id.catalog_info, catalogAdapter.getSelectedPosition() + "/" + catalogAdapter.getCount());
        bigViews.setTextViewText(R.id.total_time, formatTime(player.getDuration()));
        bigViews.setOnClickPendingIntent(R.id.btn_stop, buildActionIntent("net.zalvodex.vaplayer.action.player.poweroff"));
        bigViews.setOnClickPendingIntent(R.id.btn_prev, buildActionIntent("net.zalvodex.vaplayer.action.player.prev"));
        bigViews.setOnClickPendingIntent(R.id.btn_next, buildActionIntent("net.zalvodex.vaplayer.action.player.next"));

        bigViews.setOnClickPendingIntent(R.id.btn_rewind, buildActionIntent("net.zalvodex.vaplayer.action.player.rewind"));
        bigViews.setOnClickPendingIntent(R.id.btn_forward, buildActionIntent("net.zalvodex.vaplayer.action.player.forward"));


        notification.setCustomBigContentView(bigViews);

        notification.setSmallIcon(R.drawable.ic_music_note_32dp);

        notification.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_music_note_32dp));

        return notification.build();
    }

    public void updateNotification(){
        // Reposts under the same id as the foreground notification, replacing it; called both from
        // the main thread and from the scheduler thread.
        Notification n = buildNotification();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(561, n);
    }

    /**
     * The hours field appears only when the current media is at least an hour long, so both times
     * of a track share one format. With a duration of 4000000 ms, 3725000 becomes 01:02:05; with a
     * duration of 200000 ms, 125000 becomes 02:05.
     */
    public String formatTime(long ms){
        int hours = player.getDuration() / (1000 * 60 * 60);

        StringBuffer timeBuff = new StringBuffer();

        int hoursParsed = (int) (ms / (1000 * 60 * 60));
        int minutes = (int) ((ms % (1000 * 60 * 60)) / (1000 * 60));
        int seconds = (int) (((ms % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        if (hours > 0) {
            timeBuff.append(String.format("%02d", hoursParsed)).append(":");
        }
        timeBuff.append(String.format("%02d", minutes)).append(":").append(String.format("%02d", seconds));


        return timeBuff.toString();
    }

    /**
     * Every button uses request code 0; the PendingIntents still stay distinct because their
     * intents differ by action, which intent matching compares.
     */
    public PendingIntent buildActionIntent(String action){
        Intent btnIntent = new Intent(this, VAPlayerService.class);
        btnIntent.setAction(action);
        return PendingIntent.getService(this, 0,
                btnIntent, 0);
    }

    private void resetServiceData() {
        Log.i(TAG, "resetServiceData");
        // Unlike releaseResources, this also nulls the player, so later code can tell that no
        // player exists.
        if(proxyServer != null){
            proxyServer.stop();
        }
        if(player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        // Every client gets the same binder, which hands out this service instance.
        return binder;
    }

    public CatalogItem getCurrentItem(){
        return catalogAdapter.getSelectedItem();
    }

    public CatalogAdapter getAdapter(){
        return catalogAdapter;
    }

    public MediaPlayerWrapper getPlayer(){
        return player;
    }

    public int getBufferedPosition(){
        return bufferedPosition;
    }

    public int getPlayerType(){
        return playerType;
    }

    /**
     * Both stay 0 until a type 1 player has been prepared.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    public int getVideoWidth(){
        return videoWidth;
    }

    public int getVideoHeight(){
        return videoHeight;
    }

    /**
     * Starts as PAUSED and is written from the action methods and the player callbacks.
     */
    private int playbackState = PlaybackStates.Status.State.PAUSED;

    public int getPlaybackState(){
        return playbackState;
    }

    /**
     * Returns the service's own flag, which can differ from player.isPlaying(), for example after
     * startForegroundNotification sets it false.
     */
    public boolean isPlaying(){
        return playing;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Leaves the foreground and releases the player and proxy, then posts a text-only message
     * under the same notification id, so it replaces the player notification. The size is
     * formatted by the easysmb AppUtils, not the AppUtils imported here.
     */
    public void showTransferLimitNotification(Long availableBytes) {
        stopForegroundNotification();
        releaseResources();

        Log.i(TAG, "onabe " + net.zalvodex.easysmb.utils.AppUtils.formatFileSize(availableBytes));

        transferLimitReached = true;
        Notification n = buildMessageNotification(getString(R.string.transfer_limit_reached) + "...\n" + getString(R.string.available_bytes, net.zalvodex.easysmb.utils.AppUtils.formatFileSize(availableBytes)));
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(561, n);

    }

    /**
     * Reuses the compact layout with every control, progress bar and time hidden; it sets no
     * content intent and no big view.
     */
    public Notification buildMessageNotification(String message){

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.va_notification);

        views.setTextViewText(R.id.title, message);
        views.setViewVisibility(R.id.btn_play_pause, View.GONE );
        views.setViewVisibility(R.id.btn_stop, View.GONE );


        views.setViewVisibility(R.id.icon, View.VISIBLE );
        views.setViewVisibility(R.id.prg_note, View.GONE );
        views.setViewVisibility(R.id.prg_buffering, View.GONE );

        views.setViewVisibility(R.id.progress_secondary, View.GONE );
        views.setViewVisibility(R.id.progress, View.GONE );

        views.setViewVisibility(R.id.elapsed_time, View.GONE );
        views.setViewVisibility(R.id.catalog_info, View.GONE );
        views.setViewVisibility(R.id.total_time, View.GONE );

        notification.setCustomContentView(views);

        notification.setSmallIcon(R.drawable.ic_music_note_32dp);

        notification.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_music_note_32dp));

        return notification.build();
    }


    /**
     * Lets clients in the same process call the service's methods directly once bound.
     */
    public class LocalBinder extends Binder {
        public VAPlayerService getService() {
            return VAPlayerService.this;
        }
    }
}
