/*
 * Runs one MediaPlayer at a time for the current playlist. onStartCommand turns each action into a
 * call: play picks the track, or parks the request until a playlist manager delivers that playlist
 * through the static hooks. playTrack builds a fresh player, sets its source and prepares it
 * asynchronously; onPrepared applies any waiting seek and then starts or pauses, and onCompletion
 * advances or stops. Every state change goes through setState, which mirrors it into the playlist
 * and broadcasts it, and while Playing a main-thread ticker broadcasts the position each second.
 * Player callbacks compare against the current player, so calls from a released one are ignored.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist through MediaPlayer: play, pause, stop, rewind and seek, next and previous
 * following the playlist's repeat and shuffle modes, and on to the next track when one ends. It
 * shows a notification while a track is loaded, and tells the screens what it does with local
 * broadcasts.
 *
 * Screens bind to it (ServiceBinder) to read its state and hand it their playlist, and send it
 * the actions (getPlayAction and so on) with startService. An episode the audio cache holds plays
 * from its downloaded file; any other remote episode is streamed.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
     * prepared, so position reads -1 and duration 0 before that.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Also the package part of the activity class name the notification opens, so it must match
     * the package the screens live in.
     */
    private static final String PREFIX = "uk.dralarix.gospel.sermons.christian.podcasts.";

    /**
     * START only records the player type; it loads and plays nothing.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Sent with LocalBroadcastManager, so only receivers inside this app's process get them.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Read from PLAY intents and written into STATE_CHANGED and TRACK_CHANGED broadcasts.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * A start position in milliseconds for PLAY; when absent it reads as -1, meaning none.
     */
    public static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    /**
     * The position in milliseconds carried by POSITION_CHANGED, with FILE naming the track's uri.
     */
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_FILE = PREFIX + "extra.FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The audio cache's shared map, where downloaded episodes are looked up. */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * Period of the position broadcasts while playing.
     */
    private static final int POSITION_INTERVAL_MILLISECONDS = 1000;

    /**
     * A weak reference, so the static hooks can reach a live service without keeping a destroyed
     * one in memory; onCreate sets it and onDestroy clears it.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /**
     * The kind of screen whose list is played, as sent in PLAYER_TYPE: 2 for a podcast.
     */
    public int playerType;
    /**
     * Written only through setState; volatile so a read on another thread sees the latest value.
     */
    public volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * The playlist index of the loaded track, -1 when none.
     */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null while no track is loaded; each playTrack makes a new one, and the listener callbacks
     * drop calls from any other instance.
     */
    private MediaPlayer player;
    /**
     * Meaningful only while state is not Stopped; isStreaming and isPlayingLocalFile both check
     * that first.
     */
    private boolean playingLocalFile;
    private boolean active;
    private boolean autoPlay = true;
    /**
     * Milliseconds to seek to once prepared; -1 means none, and onPrepared applies only values
     * above 0.
     */
    private int pendingSeek = -1;

    /** A play request for a playlist not here yet: its id, index and start position. */
    private String awaitedPlaylistId;
    /**
     * -1 means no index was asked for; deliverPlaylist then starts at 0.
     */
    private int awaitedIndex = -1;
    private int awaitedSeek = -1;

    private LocalBroadcastManager broadcastManager;
    /**
     * Bound to the main looper, so the ticker and its position broadcasts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while Playing, so any move to another state ends the
            // chain even if nothing removes it.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLISECONDS);
            }
        }
    };

    /**
     * A playlist manager loaded a saved playlist. A play request that waits for it plays now.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // When no service instance is alive, the playlist is dropped; no request is waiting for it
        // then.
        AudioService service = runningService.get();
        if (service != null) {
            service.deliverPlaylist(playlist);
        }
    }

    /**
     * A playlist manager expanded a playlist; the argument is the list it expanded. A play request
     * that waits for that list plays once it has tracks.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService service = runningService.get();
        if (service != null) {
            service.deliverPlaylist(playlist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = new WeakReference<AudioService>(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder wrapping this instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A service with nothing loaded ends when the last screen unbinds; one that is preparing,
        // playing or paused keeps running behind its notification. Returning false means later
        // binds get onBind again rather than onRebind.
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // The ticker goes first so no position broadcast runs against a released player.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        // Clears the static reference only if a newer instance has not already replaced it.
        if (runningService.get() == this) {
            runningService = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist moves its own current index by its modes; when it reports false nothing
            // changes and the loaded track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // After the system kills the process, the service is not recreated until a new start
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * PLAY with a track index plays that track, from SEEK_TO when given; the track already loaded
     * resumes or keeps playing. Without an index the current track plays. A request naming a
     * playlist the service does not hold sends PLAYLIST_LOAD_INTENT and plays once the playlist
     * manager has loaded it.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seek = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: PLAY naming playlist "b" while "a" is held stores b's id, index and seek, fires
        // the load intent and returns; playback starts only when deliverPlaylist receives a
        // non-empty "b". A later PLAY for another id replaces the wait.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            awaitedSeek = seek;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the wait, so a later delivery of that playlist
                    // does not start playing by itself.
                    awaitedPlaylistId = null;
                }
            }
            return;
        }
        // Also reached when PLAYLIST_ID is absent and no playlist was ever set.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            // No index given: the playlist's current track, or the first when it has none.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        // Loaded means the player exists and already holds this very index and item; a list that
        // changed under the same index counts as not loaded.
        boolean loaded = player != null && index == trackIndex
                && AudioItem.areSame(playlist.getItem(index), currentItem);
        // Three cases: loaded and paused resumes, seeking first when SEEK_TO was given; not
        // loaded, or stopped, starts the track afresh; loaded and playing or preparing stays as it
        // is and ignores SEEK_TO. Example: PLAY for index 3 while 3 plays does nothing; for index
        // 4 it loads 4.
        if (loaded && state == PlaybackState.Paused) {
            if (seek >= 0) {
                player.seekTo(seek);
            }
            resume();
        } else if (!loaded || state == PlaybackState.Stopped) {
            playTrack(index, seek);
        }
    }

    private void deliverPlaylist(Playlist loaded) {
        // Other ids and empty lists leave the wait in place, so an expansion that brings the
        // tracks later still plays. The id is cleared before playing so one wait starts playback
        // once.
        if (loaded != null && awaitedPlaylistId != null && awaitedPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            // An index the delivered list doesn't have, -1 included, falls back to the first
            // track.
            int index = loaded.isValidIndex(awaitedIndex) ? awaitedIndex : 0;
            playTrack(index, awaitedSeek);
        }
    }

    /**
     * Loads the track and starts it once prepared, from the given position in milliseconds when
     * above 0.
     */
    private void playTrack(int index, int seek) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // An index outside the playlist leaves everything as it was, including a track already
            // playing.
            return;
        }
        // The old player goes first, so its late callbacks no longer match player and are dropped.
        releasePlayer();
        // Track fields are set before any broadcast so STATE_CHANGED and TRACK_CHANGED carry the
        // new track.
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        active = true;
        // 0 and -1 both start from the beginning, since onPrepared seeks only to positions above
        // 0.
        pendingSeek = seek;

        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        player = mediaPlayer;
        try {
            setDataSource(mediaPlayer, item);
        } catch (IOException | RuntimeException e) {
            // On a source that can't be set, the track stays current but nothing is loaded and the
            // state becomes Stopped.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_error_playing, item.title));
            return;
        }
        // prepareAsync comes last, so the track change, the Preparing broadcast and the foreground
        // notification all precede onPrepared.
        broadcastTrackChanged();
        setState(PlaybackState.Preparing);
        showNotification();
        mediaPlayer.prepareAsync();
    }

    /**
     * An asset plays from the playlist's folder in the assets, a downloaded episode from its file
     * in the audio cache, anything else from its address.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        // Holds for the asset and cache branches; only the remote branch below replaces it.
        playingLocalFile = true;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder "sermons" and uri "a.mp3" give "sermons/a.mp3"; a null or empty
            // folder gives "a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
                // closed at once, also when the call throws.
                descriptor.close();
            }
            return;
        }
        AudioCacheMap cache = AudioCacheService.findCache(AUDIO_CACHE_FILENAME);
        // A downloaded copy wins over the address; without a cache map, or when the episode isn't
        // downloaded, it streams.
        if (cache != null && item.isDownloadable() && cache.isDownloaded(item.uri)) {
            mediaPlayer.setDataSource(cache.getFilePath(item.uri));
            return;
        }
        playingLocalFile = item.isLocalFile();
        mediaPlayer.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player released by a later playTrack or stop is ignored.
        if (mediaPlayer != player) {
            return;
        }
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        pendingSeek = -1;
        // With autoPlay off, the track waits paused and the notification leaves the foreground.
        if (autoPlay) {
            resume();
        } else {
            setState(PlaybackState.Paused);
            showNotification();
        }
    }

    /**
     * The next track follows as the playlist's modes say; at the end of the list playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        // COMPLETED lets the playlist tell an ended track from a NEXT press; false ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Read before release, which leaves currentItem as it is; the title is empty when nothing
        // was loaded.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.audio_error_playing, title));
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion. The ticker needs no removal because the state is no longer Playing.
        return true;
    }

    private void resume() {
        // No player exists after an error or stop, so this does nothing; PLAY then loads the track
        // again through playTrack.
        if (player == null) {
            return;
        }
        player.start();
        setState(PlaybackState.Playing);
        showNotification();
        // Removing before posting keeps a single ticker chain; the post runs the first broadcast
        // at once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause() {
        // Pausing while preparing or already paused does nothing.
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            handler.removeCallbacks(positionTicker);
            setState(PlaybackState.Paused);
            // Sent after the state change so screens get the position where playback halted;
            // getPosition still answers while Paused.
            broadcastPosition();
            showNotification();
        }
    }

    /**
     * The track stays current in the playlist, so PLAY starts it again.
     */
    private void stop() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        // The service ends after this unless a screen is still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            // player is cleared before release, so callbacks from the released instance never
            // match it.
            MediaPlayer released = player;
            player = null;
            released.release();
        }
    }

    /**
     * Moves the loaded track to the position in milliseconds; before the track is prepared, it
     * starts there.
     */
    public void seekTo(int position) {
        // With no player at all, the stored value lasts only until the next playTrack sets its
        // own.
        if (player != null && isPrepared()) {
            player.seekTo(position);
            broadcastPosition();
        } else {
            // Also taken while Preparing: onPrepared applies the value if it is above 0.
            pendingSeek = position;
        }
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list only; the loaded track, trackIndex and state stay as they are.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The loaded track, or AudioItem.empty() when none was played yet.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while a track is loaded and ready: playing or paused.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while a track plays from the network.
     */
    public boolean isStreaming() {
        // Local covers assets, local files and downloads; anything else loaded counts as
        // streaming, even while Preparing.
        return state != PlaybackState.Stopped && !playingLocalFile;
    }

    /**
     * True while a track plays from a file on the device: an asset, a local file or a download.
     */
    public boolean isPlayingLocalFile() {
        return state != PlaybackState.Stopped && playingLocalFile;
    }

    /**
     * True once a screen has made the service its player, or a track was played, until STOP.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Whether a prepared track starts at once (true) or waits paused for PLAY.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The play position in milliseconds, -1 while no track is prepared.
     */
    public int getPosition() {
        return player != null && isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, 0 while no track is prepared.
     */
    public int getDuration() {
        return player != null && isPrepared() ? player.getDuration() : 0;
    }

    /**
     * The loaded track's title, or the no_track text.
     */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Does nothing without a playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    private void setState(PlaybackState newState) {
        // The one place state changes: every call broadcasts, even when the state is unchanged,
        // and mirrors into the playlist so whoever holds it sees the same state.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        // Sent as the constant's name, so receivers read it with valueOf and renaming a constant
        // breaks them.
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        // CURRENT_ITEM is absent before the first track, so receivers must handle it missing.
        if (currentItem != null) {
            broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastTrackChanged() {
        Intent broadcast = new Intent(BROADCAST_TRACK_CHANGED);
        broadcast.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcast.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(broadcast);

        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
    }

    private void broadcastPosition() {
        int position = getPosition();
        // No broadcast while nothing is prepared or no item is set.
        if (position != -1 && currentItem != null) {
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast.putExtra(EXTRA_FILE, currentItem.uri);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The notification names the track and offers pause or play, and stop; touching it opens the
     * screen the playlist belongs to. It keeps the service in the foreground while a track plays.
     */
    private void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android treats creating an existing channel as an update, so doing it on every refresh
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Recent Android versions require each PendingIntent to state its mutability;
        // UPDATE_CURRENT refreshes the extras of a matching one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getNowPlayingText())
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_notification_paused : R.string.audio_notification_playing))
                .setOnlyAlertOnce(true);
        if (playlist != null && playlist.ownerName != null) {
            Intent open = new Intent();
            // The screen's class is PREFIX plus ownerName, e.g. ownerName "Player" opens PREFIX +
            // "Player"; fromNotification marks the launch.
            open.setClassName(this, PREFIX + playlist.ownerName);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, flags));
        }
        // Paused offers play; Playing and Preparing offer pause.
        if (state == PlaybackState.Paused) {
            builder.addAction(0, getString(R.string.audio_context_menu_play),
                    PendingIntent.getService(this, RequestCodes.next(), new Intent(ACTION_PLAY, null, this, AudioService.class), flags));
        } else {
            builder.addAction(0, getString(R.string.audio_context_menu_pause),
                    PendingIntent.getService(this, RequestCodes.next(), new Intent(ACTION_PAUSE, null, this, AudioService.class), flags));
        }
        builder.addAction(0, getString(R.string.audio_context_menu_stop),
                PendingIntent.getService(this, RequestCodes.next(), new Intent(ACTION_STOP, null, this, AudioService.class), flags));
        // Foreground only while Playing or Preparing; otherwise stopForeground(false) keeps the
        // notification and notify refreshes it, so it stays up without pinning the service.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(R.id.audio_playback_notification, builder.build());
        } else {
            stopForeground(false);
            manager.notify(R.id.audio_playback_notification, builder.build());
        }
    }
}
