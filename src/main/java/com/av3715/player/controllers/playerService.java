/*
 * Android service that owns audiobook playback and exposes it to the system media controls.
 * onCreate starts a local stream proxy, builds the players, takes the wake and Wi-Fi locks and
 * opens a MediaSessionCompat; setBook then picks a player and hands it, with the proxy address, to
 * a PlaylistPlayer. Almost every playback call is passed straight to that PlaylistPlayer, and its
 * state and progress events come back here, update the media session, and go on to the listener
 * set with setProgressListener. Session transport actions and media button key events go back out
 * through the playerController set with setPlayerController, so that controller must be set before
 * the session delivers them.
 */
package com.av3715.player.controllers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.av3715.player.MainActivity;
import com.av3715.player.R;
import com.av3715.player.StreamProxy;
import com.av3715.player.bookplayer.BookPlayerController;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.bookplayer.OnPlaybackProgressListener;
import com.av3715.player.bookplayer.PlayerInterface;
import com.av3715.player.interfaces.PlaybackNotification;
import com.av3715.player.interfaces.playerControlInterface;
import com.av3715.player.interfaces.playerProgressListener;
import com.av3715.player.mediaplayer.MusicPlayer;
import com.av3715.player.structures.PlaybackState;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.timeUtils;

public class playerService extends Service implements OnPlaybackProgressListener, playerControlInterface, PlaybackNotification, playerProgressListener {

    public void setFileId(int id) {
    }

    /**
     * Local stream proxy, started in onCreate and stopped in onDestroy; setBook builds pp's proxy
     * URL from its port, and setSessionID gives it the same id as pp.
     */
    StreamProxy sp = null;
    /**
     * Playlist player that receives almost every call made on this service; onCreate registers the
     * service as its progress listener, so its events come back through onStateChanged and
     * onPlayerProgress.
     */
    PlaylistPlayer pp = null;
    /**
     * Outside listener that gets state and progress events after the media session is updated;
     * while it is null, state changes are only logged and progress is not passed on.
     */
    playerProgressListener ppPlayerProgressListener = null;
    /**
     * Stays null when the CPU ABI is x86, and then setBook always picks musicPlayer.
     */
    BookPlayerController bookPlayer = null;
    private MusicPlayer musicPlayer = null;

    /**
     * Partial wake lock, acquired in onCreate through setLocks and released in onDestroy, so the
     * CPU keeps running for the whole life of the service.
     */
    PowerManager.WakeLock mWakeLock = null;
    /**
     * Created only if MainActivity.mThis exists when onCreate runs; otherwise it stays null and
     * both setLocks and releaseLocks skip it.
     */
    WifiManager.WifiLock mWifiLock = null;

    /**
     * Three-state flag: null until setBook can read MainActivity's encoder capabilities, then
     * fixed at their availability and not read again.
     */
    Boolean mediaEncoderOK = null;

    /**
     * Set by the first onStartCommand so that the channel and foreground notification are built
     * only once.
     */
    boolean started = false;

    /**
     * 0 makes session position and duration cover the whole book; any other value makes them
     * relative to the current file, in onPlayerProgress, updateMetadata and onSeekTo.
     */
    int seekMode = 0;
    /**
     * prefNextPreviousToRewind makes the next and previous media keys seek even while playing;
     * relativeDuration is passed to timeUtils.relative and unrelative together with the tempo.
     */
    boolean prefNextPreviousToRewind = false, relativeDuration = false;
    boolean __HACK__needMetadataUpdate = true;

    NotificationManager mNotificationManager;
    int mNotificationId = 1;
    String channelId = "my_channel_01";

    playerController playerController = null;

    /**
     * Reused by each updateMetadata call, which overwrites the same four keys before building.
     */
    final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
    /**
     * Shared by every session state update: the advertised actions are set once here, and each
     * setState call replaces only the state, position and speed before build.
     */
    final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
        PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_SEEK_TO);

    /**
     * Null until initMediaSession runs in onCreate; LocalBinder hands out a null token while it is
     * null.
     */
    public MediaSessionCompat mediaSession = null;

    /**
     * The order matters: the proxy is started first so its port is ready for setBook, and the wake
     * lock must exist before setLocks reads isHeld.
     */
    @Override
    public void onCreate() {

        /* START Stream proxy reate */
        sp = new StreamProxy();
        sp.init();
        sp.start();
        /* END Stream proxy create */

        Logger.d("playerService", "onCreate");

        // On x86 no BookPlayerController is created, so every book falls back to MusicPlayer.
        if (!Build.CPU_ABI.equals("x86"))
            bookPlayer = new BookPlayerController();

        musicPlayer = new MusicPlayer();

        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                                            PowerManager.PARTIAL_WAKE_LOCK |
                                            PowerManager.ON_AFTER_RELEASE, "playerService");
        // The Wi-Fi lock is taken from the activity's system service, so it depends on the
        // activity having been created first.
        if (MainActivity.mThis != null)
            mWifiLock = ((WifiManager) MainActivity.mThis.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "playerService");

        pp = new PlaylistPlayer();
        // Makes this service the sink for pp's progress and state callbacks, which it mirrors into
        // the media session.
        pp.setProgressListener(this);

        setLocks();

        initMediaSession();
    }

    /**
     * Sets up the session so that it handles media buttons through mediaSessionCallback, opens
     * MainActivity when tapped, gets button broadcasts through MediaButtonReceiver, and is active
     * from the start.
     */
    private void initMediaSession() {
        mediaSession = new MediaSessionCompat(this, "playerService");
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(mediaSessionCallback);
        mediaSession.addOnActiveChangeListener(activeSessionsChangedListener);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // Recent Android versions require every PendingIntent to state its mutability, so both
        // intents here are made immutable.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setSessionActivity(pi);

        Intent mediaButtonIntent = new Intent(
                Intent.ACTION_MEDIA_BUTTON, null, context, MediaButtonReceiver.class);
        PendingIntent mbrIntent = PendingIntent.getBroadcast(
                context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(mbrIntent);

        mediaSession.setActive(true);
    }

    @Override
    public void setSessionID(String id) {
        pp.setSessionID(id);
        sp.setSessionID(id);
    }

    public void fixCallback()
    {
    }

    /**
     * Reposts with the same channel and id 12345 as the foreground notification from
     * onStartCommand, so it replaces that notification's text instead of adding a second one.
     */
    @Override
    public void updateNotification(String text) {
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP); // needed when you don't want to recreate the activity

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        String channelId = "av3715PocketReader";
        int notificationId = 12345;

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("av3715PocketReader")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .build();

        mNotifyMgr.notify(notificationId, notification);
    }

    /**
     * Each start command first gives its intent to the media session; only the first also creates
     * the channel and moves the service to the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.d("playerService", "onStartCommand");

        // Mandatory for media session support: every start command passes its intent (a media
        // button, say) to the media session; only the first one builds the foreground notification.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        if (started)
            return START_STICKY;

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        );

        // On API 26 and up the channel must exist before a notification is posted to it, so it is
        // created just before the build.
        createNotificationChannel();

        String channelId = "av3715PocketReader";
        int notificationId = 12345;

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle("av3715PocketReader")
                .setContentText("Начало воспроизведения книги")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        // Uses id 12345, the id updateNotification posts under, so later text updates replace this
        // notification.
        startForeground(notificationId, notification);

        started = true;

        return START_STICKY;
    }

    /**
     * Locks are released first, then the players and the proxy; the session is deactivated and its
     * listener removed before release, so onActiveChanged does not run on a released session.
     */
    @Override
    public void onDestroy() {
        releaseLocks();
        musicPlayer.release();
        musicPlayer = null;

        if (bookPlayer != null)
        {
            bookPlayer.release();
            bookPlayer = null;
        }
        sp.stop();

        Logger.d("playerService", "onDestroy");
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.removeOnActiveChangeListener(activeSessionsChangedListener);
            mediaSession.release();
        }
    }

    /**
     * Android creates services through this public no-argument constructor; all setup happens in
     * onCreate.
     */
    public playerService() {
    }

    /**
     * Binder for clients in the same process: it returns the service itself and the session token,
     * which a client can use to build a MediaController.
     */
    public class LocalBinder extends Binder {
        public playerService getService() {
            return playerService.this;
        }

        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession != null ? mediaSession.getSessionToken() : null;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d("playerService", "onBind");
        return mBinder;
    }

    @Override
    public void setProgressListener(playerProgressListener listener) {
        ppPlayerProgressListener = listener;
    }

    /**
     * Picks the player and then loads the book into pp; the book player is used only when it
     * exists, the encoder is available, check is true and the first resource's uri holds one of
     * two markers.
     */
    @Override
    public void setBook(doBookInfo bookInfo, boolean check) {
        // The encoder flag is read only once, and only if the activity and its capabilities exist;
        // until then mediaEncoderOK stays null and counts as unavailable.
        if (bookPlayer != null && mediaEncoderOK == null) {
            if (MainActivity.mThis != null && MainActivity.mThis.mediaEncoderCapabilities != null)
                mediaEncoderOK = new Boolean(MainActivity.mThis.mediaEncoderCapabilities.available);
        }

        // indexOf must be greater than 0, so a uri that begins with a marker at index 0 does not
        // count; an empty resource list also gives false.
        boolean isBook = bookPlayer != null &&
                Boolean.TRUE.equals(mediaEncoderOK) &&
                bookInfo.resources.size() > 0 &&
                (bookInfo.resources.get(0).uri.indexOf("do.av3715.ru/books/") > 0 ||
                        (bookInfo.resources.get(0).uri.indexOf("lkfsplits") > 0
                        ));

        // When check is false, musicPlayer is used even for a book that qualifies.
        pp.setPlayer( isBook && check ? bookPlayer : musicPlayer );
        pp.setProxy( String.format("http://127.0.0.1:%d", sp.getPort()) );
        pp.setPlaybackNotification(this);
        // Called last, so pp already has its player, proxy and notification target when it loads
        // the book.
        pp.setBook(bookInfo, check);
    }

    @Override
    public void playpause() {
        pp.playpause();
    }

    /**
     * The single-argument form always asks pp for an exact position.
     */
    @Override
    public void playposition(int position) {
        pp.playposition(position, true);
    }

    @Override
    public void playposition(int position, boolean exact) {
        pp.playposition(position, exact);
    }

    @Override
    public void playfile(int requiredFileId) {
        __HACK__needMetadataUpdate = true;
        pp.playfile(requiredFileId);
    }

    @Override
    public void playfile(int requiredFileId, int seekTo, boolean realSeek) {
        __HACK__needMetadataUpdate = true;
        pp.playfile(requiredFileId, seekTo, realSeek);
    }

    /**
     * Player callbacks such as completion and preparation are passed to pp, which drives the
     * playlist.
     */
    @Override
    public void onCompletion(PlayerInterface player) {
        pp.onCompletion(player);
    }

    @Override
    public int getDuration() {
        return pp.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return pp.getCurrentPosition();
    }

    @Override
    public void seek(int whereto) {
        pp.seek(whereto);
    }

    @Override
    public void seek(int whereto, boolean exact) {
        pp.seek(whereto, exact);
    }

    public double getRelativePos() {
        return pp.getRelativePos();
    }

    @Override
    public void onPrepared(PlayerInterface player) {
        Logger.w("playerService", "onPrepared");
        pp.onPrepared(player);
    }

    @Override
    public boolean isPlaying() {
        return pp.isPlaying();
    }

    @Override
    public boolean isPaused() {
        return pp.isPaused();
    }

    @Override
    public boolean isPreparing() {
        return pp.isPreparing();
    }

    @Override
    public void start() {
        __HACK__needMetadataUpdate = true;
        pp.start();
    }

    @Override
    public void pause() {
        pp.pause();
    }

    @Override
    public void stop() {
        pp.stop();
    }
    @Override
    public boolean bookEnd() {
        return pp.bookEnd();
    }

    @Override
    public int currentFileId() {
        return pp.currentFileId();
    }

    @Override
    public int filesCount() {
        return pp.filesCount();
    }

    @Override
    public void onPulse() {
        pp.onPulse();
    }

    /**
     * Logged at warning level on every progress tick before being passed to pp.
     */
    @Override
    public void onProgress(PlayerInterface player, int position, int duration, int cachedPosition) {
        Logger.w("playerService", "onProgress");
        pp.onProgress(player, position, duration, cachedPosition);
    }

    @Override
    public void onCacheFilled(PlayerInterface player) {
        pp.onCacheFilled(player);
    }

    @Override
    public long getFileStartPosition(int fileId) {
        return pp.getFileStartPosition(fileId);
    }

    public long getFileEndPosition(int fileId) {
        return pp.getFileEndPosition(fileId);
    }

    @Override
    public boolean setTempoSupported() {
        return pp.setTempoSupported();
    }

    @Override
    public void setTempo(int tempo) {
        pp.setTempo(tempo);
    }

    @Override
    public int getTempo() {
        return pp.getTempo();
    }

    /**
     * Called only from onCreate; if the wake lock is already held it logs and returns without
     * touching the Wi-Fi lock.
     */
    private void setLocks() {
        Logger.d("playerService", "setLocks");
        if (mWakeLock.isHeld()) {
            Logger.e("playerService", "setLocks without previos releaseLocks");
            return;
        }

        mWakeLock.acquire();
        if (mWifiLock != null)
            mWifiLock.acquire();
    }

    /**
     * Releases in reverse order of setLocks: Wi-Fi first, then the wake lock.
     */
    private void releaseLocks() {
        Logger.d("playerService", "releaseLocks");
        if (mWifiLock != null)
            mWifiLock.release();
        mWakeLock.release();
    }

    @Override
    public int getFileIdByPos(long position) {
        return pp.getFileIdByPos(position);
    }

    @Override
    public boolean isExperimentalModuleUsing() {
        return pp.isExperimentalModuleUsing();
    }

    @Override
    public boolean isDownloaded() {
        return pp.isDownloaded();
    }

    @Override
    public void setBookUserRate(int rate) {
        pp.setBookUserRate(rate);
    }

    @Override
    public void cleanup() {
        pp.cleanup();
    }

    /**
     * Maps player states onto session states, with position left unknown because onPlayerProgress
     * reports the real position; then passes the event to the outside listener.
     */
    @Override
    public void onStateChanged(PlayerInterface player, PlaybackState.State state) {
        Logger.w("playerService", "onStateChanged (" + state +")");

        switch (state) {
            case UNDEFINED:
                Logger.w("playerService", "onStateChanged UNDEFINED");
                break;
            case PLAY:
                Logger.w("playerService", "onStateChanged PLAY");
                if (mediaSession != null) {
                    // Metadata is refreshed before the playing state is published, so controllers
                    // show the current chapter and duration when playback starts.
                    updateMetadata();
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    1f).build()
                    );
                    // Reactivates the session, since COMPLETE and ERROR deactivate it.
                    mediaSession.setActive(true);
                    Logger.d("playerService", "mediaSessions.setPlaybackState(STATE_PLAYING, ...)");
                } else {
                    Logger.w("playerService", "mediaSesion is null!");
                }
                break;
            case PAUSE:
                Logger.w("playerService", "onStateChanged PAUSE");
                if (mediaSession != null) {
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    1f).build()
                    );
                    Logger.d("playerService", "mediaSessions.setPlaybackState(STATE_PAUSED, ...)");
                } else {
                    Logger.w("playerService", "mediaSesion is null!");
                }
                break;
            case COMPLETE:
                Logger.w("playerService", "onStateChanged COMPLETE");
                if (mediaSession != null) {
                    // Deactivating on completion lets other media sessions take media buttons
                    // until playback starts again.
                    mediaSession.setActive(false);
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    1f).build()
                    );
                    Logger.d("playerService", "mediaSessions.setPlaybackState(STATE_STOPPED, ...)");
                }
                break;
            case ERROR:
                Logger.w("playerService", "onStateChanged ERROR");
                if (mediaSession != null) {
                    mediaSession.setActive(false);
                    mediaSession.setPlaybackState(
                            stateBuilder.setState(PlaybackStateCompat.STATE_ERROR,
                                    PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                                    1f).build()
                    );
                    Logger.d("playerService", "mediaSessions.setPlaybackState(STATE_ERROR, ...)");
                }
                break;
            default:
                Logger.w("playerService", "onStateChanged default");
                break;

        }

        if (ppPlayerProgressListener != null)
            ppPlayerProgressListener.onStateChanged(player, state);
        else
            Logger.w("playerService", "progress listener is NULL");
    }

    /**
     * Publishes the current state, position and speed on each progress tick; the state starts as
     * NONE, becomes PAUSED if pp is paused, and PLAYING wins when both checks pass.
     */
    @Override
    public void onPlayerProgress(int fileId, int filesCount, int position, int duration, int played) {

        if (mediaSession != null) {

            String mediaSessionStateString = "STATE_NONE";
            int mediaSessionState = PlaybackStateCompat.STATE_NONE;

            if (isPaused()) {
                mediaSessionStateString = "STATE_PAUSED";
                mediaSessionState = PlaybackStateCompat.STATE_PAUSED;
            }


            if (isPlaying()) {
                mediaSessionStateString = "STATE_PLAYING";
                mediaSessionState = PlaybackStateCompat.STATE_PLAYING;
            }

            mediaSession.setPlaybackState(
                    stateBuilder.setState(
                            mediaSessionState,
                            timeUtils.relative(seekMode == 0 ? pp.getCurrentPosition() : pp.getCurrentFilePosition(), relativeDuration, pp.getTempo()),
                            (100f + pp.getTempo()) / 100f).build()
            );

            Logger.d("playerService", "mediaSession.setPlaybackState(" + mediaSessionStateString + ") ");

        }

        // Progress goes to the listener even when there is no media session.
        if (ppPlayerProgressListener != null)
            ppPlayerProgressListener.onPlayerProgress(fileId, filesCount, position, duration, played);
    }

    /**
     * Fills title from the current chapter, album from the book title and artist from the author;
     * the duration is whole-book or per-file by seekMode and goes through timeUtils.relative like
     * the progress position, so the two stay on the same scale.
     */
    private void updateMetadata() {
        if (mediaSession == null)
            return;

        MediaMetadataCompat mediaMetadata = metadataBuilder
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, pp.getCurrentChapter())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, pp.getBook().getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, pp.getBook().getAuthorName())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, timeUtils.relative(seekMode == 0 ? pp.getDuration() : pp.getFileDuration(), relativeDuration, pp.getTempo()))
                .build();

        Logger.w("playerService", "pp.getFileDuration() = " + pp.getFileDuration());

        mediaSession.setMetadata(mediaMetadata);
    }



    /**
     * Any exception from pp, such as when no book is loaded, gives 0 instead of reaching the
     * caller.
     */
    @Override
    public int getFileDuration() {
        try {
            return pp.getFileDuration();
        }catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Like getFileDuration, it reports 0 if pp throws.
     */
    @Override
    public int getCurrentFilePosition() {
        try {
            return pp.getCurrentFilePosition();
        }catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Affects only later progress ticks, metadata updates and seeks; the session duration changes
     * at the next PLAY state.
     */
    @Override
    public void setSeekMode(int mode) {
        seekMode = mode;
    }

    @Override
    public void setRelativeDuration(boolean relativeDuration) {
        this.relativeDuration = relativeDuration;
    }

    @Override
    public void setPreviousNextToRewindMode(boolean value) {
        prefNextPreviousToRewind = value;
    }

    @Override
    public void fadeOut(int seconds) {
        pp.fadeOut(seconds);
    }

    @Override
    public int getCurrentFileDuration() {
        return pp.getCurrentFileDuration();
    }

    /**
     * Only on API 26 and up; the channel id matches the one both notification builders use.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "av3715PocketReader";
            String channelName = "av3715PocketReader";

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("Официальное приложение библиотеки av3715.ru");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Receives the controller that every session callback and media key handler relies on.
     */
    @Override
    public void setPlayerController(playerController controller) {
        playerController = controller;
    }

    /**
     * Only logs whether the session is now active or inactive.
     */
    MediaSessionCompat.OnActiveChangeListener activeSessionsChangedListener = new MediaSessionCompat.OnActiveChangeListener() {
        @Override
        public void onActiveChanged() {
            Logger.d("playerService", "onActiveChanged (" + (mediaSession.isActive() ? "" : "in") + "active)");
        }
    };

    /**
     * Runs on the main looper; any message re-applies the button-handling flag and callback to the
     * session and reactivates it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setCallback(mediaSessionCallback);
            mediaSession.setActive(true);
            Logger.d("playerService", "callback fixed");

        }
    };

    /**
     * Turns session transport actions into playerController calls, logging any exception so a
     * failing action does not escape the callback.
     */
    MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        // Both onPlay and onPause call playPauseClick, so either action toggles the current state.
        @Override
        public void onPlay() {
            Logger.w("playerService", "ms.onPlay");
            try {
                playerController.playPauseClick();
            } catch (Exception e) {
                Logger.logException("playerService", "ms.onPlay", e);
            }
        }

        @Override
        public void onPause() {
            Logger.w("playerService", "ms.onPause");
            try {
                playerController.playPauseClick();
            } catch (Exception e) {
                Logger.logException("playerService", "ms.onPause", e);
            }
        }

        // Stop goes straight to pp through this service, not through the controller.
        @Override
        public void onStop() {
            Logger.w("playerService", "ms.onStop");
            stop();
        }

        // While paused it does one forward repeatSeek step; otherwise it calls left2right.
        @Override
        public void onSkipToNext() {
            Logger.w("playerService", "ms.onSkipToNext");
            try {
                if (isPaused())
                    playerController.repeatSeek(1, true, true);
                else
                    playerController.left2right();
            } catch (Exception e) {
                Logger.logException("playerService", "ms.onSkipToNext", e);
            }
        }

        // Mirror of onSkipToNext: a backward repeatSeek step while paused, otherwise right2left.
        @Override
        public void onSkipToPrevious() {
            try {
                if (isPaused())
                    playerController.repeatSeek(-1, true, true);
                else
                    playerController.right2left();
            } catch (Exception e) {
                Logger.logException("playerService", "ms.onSkipToPrevious", e);
            }
        }

        @Override
        public void onSeekTo(long whereTo)
        {
            Logger.w("playerService", "ms.onSeekTo(" + whereTo + ")");
            // In per-file seek mode the session position is relative to the current file, so the
            // file's start offset is added once the tempo/relative adjustment is undone; for
            // example, a start of 60000 and whereTo 5000 give 65000 at normal tempo.
            int absoluteSeekTo = (int) whereTo;
            absoluteSeekTo = timeUtils.unrelative(absoluteSeekTo, relativeDuration, pp.getTempo()) + (int) (seekMode == 0 ? 0 : pp.getFileStartPosition(pp.currentFileId()));
            // seek(int) passes no exact flag, so pp's default seek is used.
            seek(absoluteSeekTo);
        }

        // If the controller has repeatSeekWithSelfSupport on, this only sets
        // repeatSeekWithSelfSupportIsAlive to true; otherwise it does one forward repeatSeek step
        // with the last flag false.
        @Override
        public void onFastForward() {
            Logger.w("playerService", "ms.onFastForward");
            if (playerController.repeatSeekWithSelfSupport)
                playerController.repeatSeekWithSelfSupportIsAlive = true;
            else
                try {
                    playerController.repeatSeek(1, true, false);
                } catch (Exception e) {
                    Logger.logException("playerService", "ms.onFastForward", e);
                }
        }

        // Same as onFastForward, but the repeatSeek step goes backward.
        @Override
        public void onRewind() {
            Logger.w("playerService", "ms.onRewind");
            if (playerController.repeatSeekWithSelfSupport)
                playerController.repeatSeekWithSelfSupportIsAlive = true;
            else
            try {
                playerController.repeatSeek(-1, true, false);
            } catch (Exception e) {
                Logger.logException("playerService", "ms.onRewind", e);
            }
        }

        // pp.mediaButtonClick runs for every button event, including key-up and keys that are not
        // handled here, before the key code is read.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
        {
            Logger.d("playerService", "onMediaButtonEvent " + mediaButtonEvent);
            try {
                pp.mediaButtonClick();
            } catch (Exception e) {
                Logger.logException("playerService", "mediaButtonClick", e);
            }

            KeyEvent mediaButton = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Logger.d("playerService", "onMediaButtonEvent (command: " + mediaButton + ")");
            // Handled keys return true on both key-down and key-up but act only on key-down, so
            // one press gives one action and the default handling, which would call the callbacks
            // above, does not run.
            if (mediaButton != null) {

                switch (mediaButton.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:

                        Logger.d("playerService", "process media button by ourselfs");

                        if (mediaButton.getAction() == KeyEvent.ACTION_UP)
                            return true;

                        // Same choice as onSkipToPrevious, but prefNextPreviousToRewind also
                        // forces the seek step while playing.
                        if (isPaused() || prefNextPreviousToRewind)
                            try {
                                playerController.repeatSeek(-1, true, true);
                            } catch (Exception e) {
                                Logger.logException("playerService", "KEYCODE_MEDIA_PREVIOUS", e);
                            }
                        else
                            try {
                                playerController.right2left();
                            } catch (Exception e) {
                                Logger.logException("playerService", "KEYCODE_MEDIA_PREVIOUS", e);
                            }

                        return true;

                    case KeyEvent.KEYCODE_MEDIA_NEXT:

                        Logger.d("playerService", "process media button by ourselfs");

                        if (mediaButton.getAction() == KeyEvent.ACTION_UP)
                            return true;

                        if (isPaused() || prefNextPreviousToRewind)
                            try {
                                playerController.repeatSeek(1, true, true);
                            } catch (Exception e) {
                                Logger.logException("playerService", "KEYCODE_MEDIA_NEXT", e);
                            }
                        else
                            try {
                                playerController.left2right();
                            } catch (Exception e) {
                                Logger.logException("playerService", "KEYCODE_MEDIA_NEXT", e);
                            }

                        return true;

                    // All three play keys toggle through playPauseClick, whatever the key asks
                    // for.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:

                        Logger.d("playerService", "process media button by ourselfs");

                        if (mediaButton.getAction() == KeyEvent.ACTION_UP)
                            return true;

                        try {
                            playerController.playPauseClick();
                        } catch (Exception e) {
                            Logger.logException("playerService", "KEYCODE_MEDIA_PLAY_PAUSE", e);
                        }

                        return true;

                    default:
                        Logger.d("playerService", "don't process media button");
                }
            }

            // Other keys, and events with no KeyEvent, go to the default handling, which may call
            // the callbacks above.
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };
}
