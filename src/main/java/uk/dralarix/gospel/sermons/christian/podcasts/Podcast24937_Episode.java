/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline download
 * through two bound services, an audio player service and an audio cache service. onStart picks
 * the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters them, so the service references are non-null
 * only between those two calls. loadTrack fills the detail views for trackIndex, which nearly
 * every helper reads through getCurrentFileUri. Playback state reaches the screen in two ways: by
 * polling the bound service (refreshPlaybackUi, progressUpdater) and by state, position, cache and
 * download broadcasts, each filtered to the episode on screen.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast24937_Episode extends AndromoActivity {

    /**
     * When false, onCreateOptionsMenu removes the share item from the menu; nothing in this class
     * assigns it, so the share item is shown.
     */
    private boolean shareEnabled = true;
    /**
     * Static, so every instance shares one flag; it gates the download, cancel and delete items in
     * onPrepareOptionsMenu and the download entries of the context menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Index into playlist of the episode on screen; -1 means nothing is loaded yet. loadTrack sets
     * it before filling any view, and onSaveInstanceState stores it under TRACK_STATE.
     */
    private int trackIndex = -1;

    // The podcast being viewed
    int podcastIndex = -1;

    // Current playlist
    private Playlist playlist = null;

    // Music service
    private AudioService audioService = null;
    /**
     * audioBound is true only while a live connection exists. audioBindRequested marks a bind that
     * has already been issued, so onStart and startAndBindAudio do not bind twice while a
     * connection is still pending. onStop resets both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    // Audio cache service
    private AudioCacheService audioCache = null;
    /**
     * Same pair of flags as for the audio service, used by onStart to choose between binding the
     * cache service and reloading its files.
     */
    private boolean cacheBound = false;
    private boolean cacheBindRequested = false;

    /**
     * The visibility the next blinker tick applies; each tick inverts it.
     */
    private boolean blinkVisible;

    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick applies blinkVisible and then inverts it, so the current-time text
            // alternates between shown and hidden. startBlinking forces it visible when blinking
            // starts; stopBlinking does not touch the view, so the text keeps whatever state the
            // last tick left.
            if (currentTimeText != null) {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Bundle key for trackIndex across activity recreation.
     */
    private static final String TRACK_STATE = "Track";

    private LocalBroadcastManager localBroadcastManager;
    private int headerColor;
    /**
     * Default until onStart reads the user's preference through PodcastPreferences.getPlayMode;
     * the play button and the Play context item pass this mode to playWithMode.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    private TextView statusText;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    private final Handler handler = new Handler();

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so updateGotoTrackItem and
     * updateCacheMenuItems check them before use.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Foreground color for the play and pause icons and the player texts; applyThemeColor
     * overwrites it from the given color or from the toolbar theme.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Single instances, so updatePlayPauseButtons can swap the listener on buttonsView without
     * allocating a new one.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

// Animated current time

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Acts only while the service has something playing or paused. The position is shown
            // only when the service holds this playlist and its track index equals trackIndex, so
            // another episode's position never appears on this seek bar.
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean onCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && audioService.trackIndex == trackIndex;
                if (onCurrentTrack) {
                    int position = audioService.getPosition();
                    // A position of zero or below is shown as 0:00 instead of being formatted.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Reposts itself every 1000 ms only while playing. A pause or stop ends the loop,
                // and refreshPlaybackUi posts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

// Service connections

    private ServiceConnection audioConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; when get() yields null the connection
            // is ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) return;
            audioBound = true;
            // Refreshes the seek bar and buttons first, from the service state as it is at connect
            // time, before the playlists are reconciled.
            refreshPlaybackUi();
            // If we have a playlist, (re)attach it to the service when needed
            if (playlist != null) {
                // Three cases: an empty service gets our playlist; the same playlist means we
                // adopt the service's instance, so the current index it moves is seen here; a
                // different playlist is replaced only when it is not preparing, playing or paused,
                // so another episode's audio is never interrupted.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has no playlist — attach ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Same playlist — keep our reference current
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                        && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                        && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                    // Different playlist and service is idle — take over
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-track and cache items depend on which playlist the service holds, so
                // the menu is rebuilt after reconciling.
                supportInvalidateOptionsMenu();
                // Service is paused on this exact item
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == AudioService.PlaybackState.Paused) {
                    // The service is paused on the very item shown here, so the time text stops
                    // blinking and stays steady.
                    AudioItem myItem = playlist.getCurrentItem();
                    if (myItem != null && myItem.isSameAs(audioService.getCurrentItem()))
                        stopBlinking();
                }
            }
            else {
                // No playlist yet — adopt the service's current playlist when it
                // belongs to this activity
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopts the service's playlist only if it is non-empty, uses player type 2, and
                // either names this activity's class or has an owner name contained in that class
                // name; it then shows the service's current track.
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String myClassName = getClass().getName();
                    if (myClassName.equals(servicePlaylist.activityClassName)
                            || myClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that every helper's null check on audioService treats the service as
            // absent until it reconnects.
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCache = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            if (audioCache != null) {
                // The shared cache file is selected first and this podcast's own file is then
                // merged into it; onStart repeats the same pair when the cache is already bound.
                audioCache.selectCache("audio_cache.dat");
                audioCache.loadAndMerge("Podcast24937_cache.dat");
                // Update UI with cache info for current track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        // Saved progress is applied only when the service is absent, holds another
                        // playlist or is on another track; otherwise the live position from
                        // refreshPlaybackUi and progressUpdater stays on the seek bar.
                        if (audioService == null || audioService != null && !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService != null && audioService.trackIndex != trackIndex)
                            updateProgressFor(item.uri);
                    }
                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

// Show a track

    private void loadTrack(int index) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves trackIndex and every view unchanged. trackIndex is set
        // first because getCurrentFileUri, updateCacheMenuItems, updateGotoTrackItem and
        // syncPlaybackState all read it later in this method.
        if (item != null) {
            // Store the current track index
            trackIndex = index;

            // Extract data from the item
            String title, artist, description, relativetime, pubdate;
            relativetime = "";
            title = item.title;
            description = item.description;
            pubdate = item.date;
            // No artist is shown for episodes
            artist = "";
            // A parsable date becomes an abbreviated relative span with minute resolution; an
            // unparsable one is shown as the raw string; a missing or empty date leaves
            // relativetime empty, which hides the date row below.
            if (pubdate != null && pubdate.length() > 0) {
                Date pd = DateParser.parse(pubdate);
                Date nd = new Date();
                if (pd != null)
                    relativetime = DateUtils.getRelativeTimeSpanString(pd.getTime(), nd.getTime(),
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                else
                    relativetime = pubdate;
            }

            // Populate the details
            TextView txtTitle = (TextView) findViewById(R.id.title_text);
            if (txtTitle != null) txtTitle.setText(title);

            TextView txtTrackText = (TextView) findViewById(R.id.track_text);
            // The count is 1-based: index 4 in a 12-item playlist passes 5 and 12 to x_of_y.
            if (trackIndex == -1 || playlist == null) {
                if (txtTrackText != null) txtTrackText.setVisibility(View.GONE);
            }
            else {
                String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                if (txtTrackText != null) {
                    txtTrackText.setText(trackText);
                    txtTrackText.setVisibility(View.VISIBLE);
                }
            }

            TextView txtPubdate = (TextView) findViewById(R.id.date_text);
            if (relativetime == null || relativetime.length() == 0) {
                if (txtPubdate != null) txtPubdate.setVisibility(View.GONE);
            }
            else {
                if (txtPubdate != null) {
                    txtPubdate.setText(relativetime);
                    txtPubdate.setVisibility(View.VISIBLE);
                }
            }

            TextView txtDescription = (TextView) findViewById(R.id.description_text);
            // Only a null description gets the placeholder; an empty string is shown as it is.
            if (description == null) description = getString(R.string.no_description);
            if (txtDescription != null) txtDescription.setText(description);

            TextView txtArtistHeading = (TextView) findViewById(R.id.artist_heading);
            View viewArtistLine = findViewById(R.id.artist_line);
            TextView txtArtistText = (TextView) findViewById(R.id.artist_text);
            // artist is always empty in this method, so this test always takes the branch that
            // hides the heading, divider and text.
            if (artist != null && artist.length() > 0) {
                if (txtArtistHeading != null) txtArtistHeading.setVisibility(View.VISIBLE);
                if (viewArtistLine != null) viewArtistLine.setVisibility(View.VISIBLE);
                if (txtArtistText != null) {
                    txtArtistText.setText(artist);
                    txtArtistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (txtArtistHeading != null) txtArtistHeading.setVisibility(View.GONE);
                if (viewArtistLine != null) viewArtistLine.setVisibility(View.GONE);
                if (txtArtistText != null) txtArtistText.setVisibility(View.GONE);
            }

            updateStatusFor(item.uri);
            // Hides the download bar unless this episode is downloading, so a bar left over from a
            // previously shown episode does not stay on screen.
            CacheItem.CacheStatus cs = getCacheStatus(item.uri);
            if (cs != CacheItem.CacheStatus.DOWNLOADING)
                hideDownloadProgress();

            // item.duration goes to formatSeconds, so it is in seconds; scaling by 1000 makes the
            // seek bar count milliseconds, e.g. 1800 s gives a max of 1,800,000. A zero duration
            // leaves the total text and max unchanged.
            if (item.duration > 0) {
                setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                if (getSeekBar() != null)
                    seekBar.setMax(item.duration * 1000);
            }

            // Saved progress is applied after the max is set, because the seek bar clamps progress
            // to its current max.
            updateProgressFor(item.uri);

            updateGotoTrackItem();
            updateCacheMenuItems();
            // Runs last so the service-driven status and controls replace the cache status set
            // above whenever the service is bound.
            syncPlaybackState();

            // Analytics are logged once per displayed track, under a category built from the
            // podcast's activity name.
            String podcastName = AppUtils.getActivityName(this, podcastIndex);
            String category = "Podcast (" + podcastName + ")";
            Analytics.logEvent(category, "Show Track", title);
        }
    }

    /**
     * Mirrors the STATE_CHANGED branch of AudioServiceReceiver but reads the state straight from
     * the bound service, so a newly loaded track gets correct controls without waiting for a
     * broadcast.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        boolean playing = audioService.isPlaying();
        updatePlayPauseButtons(playing);
        AudioService.PlaybackState state = audioService.getState();
        if (state == AudioService.PlaybackState.Playing) {
            refreshPlaybackUi();
            startBlinking();
            // A cache status other than NONE wins over the PLAYING label, through
            // resolveCacheStatus.
            setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        }
        else if (state == AudioService.PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheItem.CacheStatus.PAUSED);
        }
        else if (state == AudioService.PlaybackState.Stopped) {
            resetPlaybackProgress();
            startBlinking();
            setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        }
        else if (state == AudioService.PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                // Buffering is shown only for a downloadable item that has no local copy, or when
                // the cache is not bound and so cannot be asked.
                if (item != null && item.isDownloadable()
                        && (audioCache == null || !audioCache.hasLocalFile(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

// Listen for messages from the FileDownloader and AudioService

    private FileDownloaderReceiver downloaderReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every branch first drops events whose FROM_URI is missing, empty or for an episode
            // other than the one shown.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress update received
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                long downloadedBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                // With a known total, the status shows downloaded and total sizes, and the bar
                // runs through the same toProgressUnits conversion for both values, hiding once
                // progress reaches total. A total of 0 means unknown, so only the downloaded size
                // is shown and the bar is left as it is.
                if (totalBytes > 0) {
                    String msg = TimeFormatter.formatProgress(context, downloadedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                    setStatusMessage(msg);
                    int progress = TimeFormatter.toProgressUnits(downloadedBytes);
                    int total = TimeFormatter.toProgressUnits(totalBytes);
                    // Looked up lazily because the bar may not have been found yet when the first
                    // progress event arrives.
                    if (downloadProgress == null)
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    if (downloadProgress != null) {
                        downloadProgress.setMax(total);
                        downloadProgress.setProgress(progress);
                        downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                    }
                }
                else {
                    String msg = TimeFormatter.formatProgress(context, downloadedBytes, context.getString(R.string.downloading_x_bytesize));
                    setStatusMessage(msg);
                }
                updateCacheMenuItems();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                // A cancelled download clears the bar and lets the menu offer Download again.
                setStatusText(CacheItem.CacheStatus.CANCELLED);
                hideDownloadProgress();
                updateCacheMenuItems();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                // Download error occurred
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                String evtxt = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // A supplied error text is shown inside error_message; without one the generic
                // ERROR label is used.
                if (evtxt != null && evtxt.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, evtxt));
                }
                else {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
                hideDownloadProgress();
                updateCacheMenuItems();
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String newState =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem evtItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Only react if this event is for our track
                boolean isOurTrack = playerType == 2
                        && playlist != null
                        && evtItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && evtItem.isSameAs(playlist.getCurrentItem());
                if (!isOurTrack) {
                    // Another track - reset the UI
                    resetPlaybackProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
                else {
                    // newState must be an exact PlaybackState name, since valueOf throws for null
                    // or an unknown name. Only Playing shows the pause button.
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing ? true : false);
                    AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(newState);
                    if (st == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (st == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (st == AudioService.PlaybackState.Stopped) {
                        resetPlaybackProgress();
                        startBlinking();
                        setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (st == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()
                                    && (audioCache == null || !audioCache.hasLocalFile(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The goto-track item is refreshed only when playback starts, since that is
                    // when the service's current track can differ from the one shown.
                    if (AudioService.PlaybackState.valueOf(newState) == AudioService.PlaybackState.Playing)
                        updateGotoTrackItem();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position changed
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // isCurrentFile rejects null and empty names, so positions for other episodes are
                // ignored.
                if (!isCurrentFile(fileUri))
                    return;
                int seekPosition =
                        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                // The seek position uses the same millisecond scale as the seek bar's max.
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                // Persisting the position lets a later refreshPlaybackUi or updateProgressFor
                // restore it when the service is no longer on this track.
                if (audioCache != null)
                    audioCache.setProgress(fileUri, seekPosition);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Track change
                int newTrackIndex =
                        intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only while it plays this playlist; an
                // unchanged index does not reload the views.
                if (isServicePlayingPlaylist() && newTrackIndex != trackIndex)
                    loadTrack(newTrackIndex);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Playback error
                if (audioService != null)
                    setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Cache is ready - update UI
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Reacts only to the two cache files this activity selects and merges in onStart
                // and in the cache connection.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24937_cache.dat"))) {
                    updateCacheMenuItems();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download started
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
                    updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download complete or already in cache
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Completion and already-cached events share this path: the bar is hidden, the
                // menu switches to Delete and the status becomes DOWNLOADED.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                hideDownloadProgress();
                updateCacheMenuItems();
                setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                // Persist DOWNLOADED status to cache entry
                if (audioCache != null && playlist != null) {
                    // -1 means this track is not the one playing. When it is, the live position is
                    // stored together with the status so the resume point is kept; otherwise only
                    // the status is written.
                    int seekPosition = -1;
                    if (isCurrentTrackPlaying()) seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        audioCache.setProgressWithStatus(fromUri, seekPosition,
                                CacheItem.CacheStatus.DOWNLOADED);
                    else
                        audioCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // Download deleted
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                // The deleted notice stays for 4500 ms; the delayed task then restores the status
                // from the service (PLAYING or PAUSED) or from the cache, and refreshes the menu.
                setStatusMessage(context.getString(R.string.status_deleted));
                if (handler != null)
                    handler.postDelayed(new Runnable() {

                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying())
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                else if (audioService.isPaused())
                                    setStatusText(CacheItem.CacheStatus.PAUSED);
                                else if (audioCache != null)
                                    setStatusText(audioCache.getStatus(getCurrentFileUri()));
                            }
                            else if (audioCache != null)
                                setStatusText(audioCache.getStatus(getCurrentFileUri()));
                            updateCacheMenuItems();
                        }
                    }, 4500);
                // The toast confirms the delete even when the status line is later overwritten.
                Toast.makeText(Podcast24937_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                setStatusText(CacheItem.CacheStatus.CANCELLED);
                updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Download error occurred
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                String evtxt = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (evtxt != null && evtxt.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, evtxt));
                }
                else {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
                updateCacheMenuItems();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status change
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // This broadcast names the file in the FILE extra rather than FROM_URI. The STATUS
                // value must be an exact CacheStatus name for valueOf.
                if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(getCurrentFileUri()))
                    return;
                String status_name = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                if (status_name != null) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(status_name);
                    setStatusText(status);
                    updateCacheMenuItems();
                }
            }
        }
    }

// View touch listeners

    final class PlayClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // Plays with the user's preferred mode and logs a Play event for this podcast.
            playWithMode(playerMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24937");
        }
    }

    final class PauseClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // pausePlayback itself checks that the service is on this track, so a tap while
            // another episode plays has no effect.
            pausePlayback();
        }
    }

// Start playing the current track

    private void playWithMode(PlayMode mode) {
        // Needs a playlist and a trackIndex the playlist accepts; otherwise nothing happens.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        // Give the service our playlist and player type
        if (audioService != null) {
            // The service gets this playlist, player type 2 and autoplay before any PLAY intent,
            // so the TRACK_INDEX sent below refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null)
            return;

        // Local files and assets play at once. Downloadable non-live items go through the cache;
        // live streams and non-downloadable remote items match no branch, so only the hand-off
        // above happens.
        if (item.isLocalFile() || item.isAsset()) {
            // Local files and direct-play items are played straight away
            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The start point comes from the seek bar, e.g. a bar at 90000 sends SEEK_TO 90000,
            // and the same value is stored as the cache progress.
            int progressMsec = getSeekPosition();
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progressMsec);
            if (audioCache != null)
                audioCache.setProgress(item.uri, progressMsec);
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAndBindAudio(i);
        }
        else if (!item.isLiveStream() && item.isDownloadable()) {
            // Without the cache service the local-copy check cannot be made, so the user is told
            // and nothing starts.
            if (audioCache == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioCache.hasLocalFile(item.uri)) {
                // Local file exists - always play from file (ignore mode)
                Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int progressMsec = getSeekPosition();
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progressMsec);
                audioCache.setProgress(item.uri, progressMsec);
                // If the service is already streaming this same file, the label stays STREAMING;
                // otherwise it shows PLAYING for the local copy.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    setStatusText(CacheItem.CacheStatus.STREAMING);
                else
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                startAndBindAudio(i);
            } else if (mode == PlayMode.STREAM) {
                // Stream without downloading
                Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int progressMsec = getSeekPosition();
                i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progressMsec);
                audioCache.setProgress(item.uri, progressMsec);
                // If the service is already playing this file from a local copy, the label shows
                // PLAYING; otherwise STREAMING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                else
                    setStatusText(CacheItem.CacheStatus.STREAMING);
                startAndBindAudio(i);
            } else if (canDownload(item.uri)) {
                // Download then play (pass autoplay=true to cache service)
                String fromUri = item.uri;
                // Do the download
                if (fromUri != null && fromUri.length() > 0) {
                    // Reached only when the mode is not STREAM and canDownload allows it. External
                    // storage is required. Progress is saved before startDownload(fromUri, true),
                    // which asks the cache to play once downloaded; a false return means the
                    // download did not start and a toast says so.
                    if (StorageUtils.isExternalStorageAvailable()) {
                        int progressMsec = getSeekPosition();
                        audioCache.setProgress(item.uri, progressMsec);
                        if (!audioCache.startDownload(fromUri, true)) {
                            // Failed to start download
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar's position in milliseconds, or 0 when the seek bar view is not found.
     */
    private int getSeekPosition() {
        int progressMsec = 0;
        if (getSeekBar() != null)
            progressMsec = seekBar.getProgress();
        return progressMsec;
    }

// Pause playback

    private void pausePlayback() {
        // Pauses only when the service holds this playlist and is on the shown track.
        if (audioService != null && playlist != null) {
            // Only pause when the service is playing the track shown here
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.trackIndex == trackIndex;
            if (samePlaylist) {
                // PAUSED is written to the cache before the PAUSE intent, so the cache status is
                // set before the service acts.
                if (audioCache != null)
                    audioCache.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(i);
            }
        }
    }

// Start the audio service and bind to it if not yet bound

    private void startAndBindAudio(Intent i) {
        // startService comes first so the service keeps running independently of this activity's
        // binding. It binds only when no connection exists; an existing one just refreshes the UI.
        startService(i);
        if (!audioBound) {
            // Not yet bound - bind now
            audioBindRequested = true;
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

// Check if a download can be started

    private boolean canDownload(String downloadUri) {
        // Returns false when the cache is not bound; otherwise false only for QUEUED, DOWNLOADING,
        // DOWNLOADED or PLAYING, so NONE, PAUSED, CANCELLED and ERROR allow a new download.
        if (audioCache == null)
            return false;
        CacheItem.CacheStatus s = audioCache.getStatus(downloadUri);
        // Block if already queued, downloading, downloaded, or playing
        return s != CacheItem.CacheStatus.QUEUED && s != CacheItem.CacheStatus.DOWNLOADING && s != CacheItem.CacheStatus.DOWNLOADED && s != CacheItem.CacheStatus.PLAYING;
    }

   /**
    * Shows exactly one of the play and pause buttons, and the container's click action follows:
    * tapping it pauses while playing and plays otherwise.
    */
   private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener((isPlaying) ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
    }

    private void stopBlinking() {
        if (blinker != null) blinker.stop();
    }

   /**
    * Needs currentTimeText, which setCurrentTimeText finds lazily; until the time view has been
    * looked up, no blinking starts.
    */
   private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Prefers the cache's status for the file and falls back to the given status only when the
     * cache reports NONE or is not bound.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus cs = CacheItem.CacheStatus.NONE;
        if (audioCache != null)
            cs = audioCache.getStatus(file);
        return (cs != CacheItem.CacheStatus.NONE) ? cs : fallback;
    }

    @Override
    protected final boolean isHomeActivity() {
        // Always true for this screen; the base activity decides what that changes.
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // Read from the activity_000_classes array resource on each call.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

// Activity title

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24937_activity_title);
    }

// Ads enabled/disabled

    private static AdGate adController = new AdGate();
    /**
     * The decision is delegated to the shared static AdGate.
     */
    @Override
    protected final boolean shouldShowAds() { return adController.isAllowed(this, "none"); }

// Content layout resource

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final String getActivityType() { return "Podcast Episode"; }

// Update the cache menu items

    private void updateCacheMenuItems() {
        // Items are hidden when the cache service or playlist is unavailable
        boolean changed = false;
        // canCache means a downloadable item with no local copy. It stays false when the cache or
        // playlist is missing, which hides Download and Cancel; Delete needs the opposite, a local
        // copy.
        boolean canCache = false;
        String file = "";
        AudioItem item = null;
        if (audioCache != null && playlist != null) {
            file = getCurrentFileUri();
            item = playlist.getItem(trackIndex);
            canCache = (item != null) && item.isDownloadable() && !audioCache.hasLocalFile(file);
        }
        if (downloadItem != null) {
            boolean wasVisible = downloadItem.isVisible();
            boolean shouldShow = canCache && canDownload(file);
            if (wasVisible != shouldShow) { downloadItem.setVisible(shouldShow); changed = true; }
        }
        if (cancelDownloadItem != null) {
            boolean wasVisible = cancelDownloadItem.isVisible();
            boolean shouldShow = canCache && isDownloading(file);
            if (wasVisible != shouldShow) { cancelDownloadItem.setVisible(shouldShow); changed = true; }
        }
        if (deleteItem != null) {
            boolean wasVisible = deleteItem.isVisible();
            boolean shouldShow = (item != null) && item.isDownloadable() && audioCache != null && audioCache.hasLocalFile(getCurrentFileUri());
            if (wasVisible != shouldShow) { deleteItem.setVisible(shouldShow); changed = true; }
        }
        // The menu is rebuilt only when some visibility actually changed, since this method runs
        // on every progress and cache broadcast.
        if (changed)
            supportInvalidateOptionsMenu();
    }

    private boolean isServicePlayingPlaylist() {
        // True when the service holds this playlist, whichever track it is on.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCurrentTrackSelected() {
        // True when the playlist's current index is the track shown here.
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isCurrentTrackPlaying() {
        // True when the service holds this playlist and is on the shown track index, whether
        // playing, paused or stopped.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                && audioService.trackIndex == trackIndex;
    }

// Update the goto current track menu

    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            // Visible when the service plays this playlist but the playlist's current track is not
            // the one shown, so the user can jump to it.
            boolean visibleNew = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrackSelected();
            if (visible != visibleNew) {
                gotoTrackItem.setVisible(visibleNew);
                supportInvalidateOptionsMenu();
            }
        }
    }

// Current file URI

    private String getCurrentFileUri() {
        // Returns "" when there is no playlist or no item at trackIndex; isCurrentFile rejects
        // empty names, so "" never counts as a match.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    private boolean isCurrentFile(String file) {
        return ((file != null && file.length() > 0 && file.equals(getCurrentFileUri())) ? true : false);
    }

    private SeekBar getSeekBar() {
        // Found lazily and cached; onStop clears it, so the next call looks it up again.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    @Override
    protected final void applyThemeColors(int background, int foreground) {
        // -1 means no background color was given, so the stored header color and backgrounds are
        // left unchanged.
        if (background != -1) {
            headerColor = background;
            LinearLayout LinearLayoutControls = (LinearLayout) findViewById(R.id.music_controls);
            if (LinearLayoutControls != null)
                LinearLayoutControls.setBackgroundColor(headerColor);
            LinearLayoutControls = (LinearLayout) findViewById(R.id.episode_header);
            if (LinearLayoutControls != null)
                LinearLayoutControls.setBackgroundColor(headerColor);
        }
        applyThemeColor(foreground);
    }

    private void applyThemeColor(int foregroundColor) {
        // -1 falls back to the toolbar theme's text color. If the theme attribute resolves to 0,
        // textColor keeps its existing value.
        if (foregroundColor == -1) {
            // Use the color from the toolbar theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                foregroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = foregroundColor;
            }
        }
        else textColor = foregroundColor;

        // The same color tints both icons with SRC_IN and colors the time, status, track and date
        // texts.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null)
            currentText.setTextColor(textColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setTextColor(textColor);
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null)
            totalText.setTextColor(textColor);
        TextView titleText = (TextView) findViewById(R.id.track_text);
        if (titleText != null)
            titleText.setTextColor(textColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null)
            dateText.setTextColor(textColor);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first; then a banner is placed in contentAdLayout.
        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

// Activity created

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three receivers are registered with this local manager in onStart, so they hear only
        // broadcasts sent inside this app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24937_activity_title);

        // Inflate the player controls and hook up the button listeners
        ViewStub viewStubControls = (ViewStub) findViewById(R.id.music_controls);
        // Inflates episode_controls into the stub. NO_ID keeps the inflated root's own id, and a
        // null result hides the stub.
        if (viewStubControls != null) {
            viewStubControls.setLayoutResource(R.layout.episode_controls);
            viewStubControls.setInflatedId(View.NO_ID);
            View playerPanel = viewStubControls.inflate();
            if (playerPanel == null)
                viewStubControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play, pause and container views open onCreateContextMenu on long press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Get info about the podcast this is viewing
        if (podcastIndex == -1) {
            // Looked up once per instance; the index is then used for the activity name in
            // analytics.
            podcastIndex = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24937");
        }

        // Restore the saved track index
        if (savedInstanceState != null) {
            // The restored index is shown once the playlist is fetched, by onStart, which loads
            // any trackIndex other than -1.
            trackIndex = savedInstanceState.getInt(TRACK_STATE);
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
       }
       if (playlist != null && trackIndex == -1) {
          Intent intent = getIntent();
          if (intent != null) {
              int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
              playlist = Podcast24937_PlaylistManager.getCurrentPlaylist();
              loadTrack(trackIndex);
          }
        }

        // Set up the banner ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Hardware volume keys adjust the media stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes the player controls take the toolbar theme's text color.
        applyThemeColor(-1);
    }

// Context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Only the header is shown when the cache or playlist is missing, since every item depends
        // on the cache status.
        if (audioCache == null || playlist == null)
            return;
        AudioItem item = playlist.getItem(trackIndex);
        boolean isDownloadable = (item != null) && item.isDownloadable();
        boolean hasLocal = audioCache.hasLocalFile(getCurrentFileUri());
        // Items that need no download, or already have a local copy, get playback controls; other
        // downloadable items get download, cancel and stream choices plus pause, stop and rewind
        // for the current track.
        if (!isDownloadable || hasLocal) {
            if (audioService == null) {
                if (!isCurrentTrackPlaying() || (audioService != null && !audioService.isPlaying()))
                    addMenuItemIfAbsent(menu, CTX_MENU_ID_PLAY, R.string.audio_context_menu_play);
            }
            else {
                if (!isCurrentTrackPlaying() || (audioService != null && !audioService.isPlaying()))
                    addMenuItemIfAbsent(menu, CTX_MENU_ID_PLAY, R.string.audio_context_menu_play);
                if (isCurrentTrackPlaying() && audioService != null && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, CTX_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                if (isCurrentTrackPlaying() && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, CTX_MENU_ID_STOP, R.string.audio_context_menu_stop);
            }
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, CTX_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
            if (audioCache.hasLocalFile(getCurrentFileUri()))
                addMenuItemIfAbsent(menu, CTX_MENU_ID_DELETE, R.string.audio_context_menu_delete);
        }
        else {
            // Download choices need the static downloadsEnabled flag and a status canDownload
            // accepts.
            if (Podcast24937_Episode.downloadsEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, CTX_MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, CTX_MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFileUri()))
                addMenuItemIfAbsent(menu, CTX_MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            CacheItem.CacheStatus status = audioCache.getStatus(getCurrentFileUri());
            // Streaming is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            boolean canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                    && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING
                    && status != CacheItem.CacheStatus.PAUSED;
            if (canStream)
                addMenuItemIfAbsent(menu, CTX_MENU_ID_STREAM, R.string.audio_context_menu_stream);
            if (isCurrentTrackPlaying() && audioService != null && audioService.isPlaying())
                addMenuItemIfAbsent(menu, CTX_MENU_ID_PAUSE, R.string.audio_context_menu_pause);
            if (isCurrentTrackPlaying() && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfAbsent(menu, CTX_MENU_ID_STOP, R.string.audio_context_menu_stop);
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, CTX_MENU_ID_REWIND, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Adds an item only when its id is not already in the menu, so no id appears twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleRes);
    }

// Context menu handler

    final static int CTX_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    /**
     * Context menu ids 11 to 19 must differ from each other, because onContextItemSelected
     * switches on them.
     */
    final static int CTX_MENU_ID_DOWNLOAD = 12;
    final static int CTX_MENU_ID_CANCEL_DOWNLOAD = 13;
    final static int CTX_MENU_ID_STREAM = 14;
    final static int CTX_MENU_ID_PLAY = 15;
    final static int CTX_MENU_ID_PAUSE = 16;
    final static int CTX_MENU_ID_STOP = 17;
    final static int CTX_MENU_ID_REWIND = 18;
    final static int CTX_MENU_ID_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Cases that return skip the analytics event at the end; only download-and-play, stream
        // and play break out and log it.
        switch (item.getItemId()) {
           case CTX_MENU_ID_DOWNLOAD_AND_PLAY:
               if (playlist == null)
                   return true;
               AudioItem audioItem = playlist.getItem(trackIndex);
               if (audioItem == null)
                   return true;
               // A fresh request code keeps this PendingIntent from matching one created earlier
               // with the same intent, so its track extras are not replaced.
               int requestCode = RequestCodes.next();
                PendingIntent pi = Podcast24937.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
               // When the cache is bound it is called directly; otherwise the same download
               // request goes to the cache service as an intent with the autoplay flag and
               // PendingIntent.
               if (audioCache != null)
                   audioCache.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pi);
               else {
                   Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                   i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                   i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                   i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
                   startService(i);
               }
               break;
           case CTX_MENU_ID_DOWNLOAD:
               if (audioCache != null)
                    audioCache.startDownload(getCurrentFileUri(), false);
               else {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case CTX_MENU_ID_CANCEL_DOWNLOAD:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFileUri());
                return true;
            case CTX_MENU_ID_STREAM:
                playWithMode(PlayMode.STREAM);
                break;
            case CTX_MENU_ID_PLAY:
                playWithMode(playerMode);
                break;
            case CTX_MENU_ID_PAUSE:
                if (isCurrentTrackPlaying())
                    pausePlayback();
                return true;
            case CTX_MENU_ID_STOP:
                if (isServicePlayingPlaylist()) {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case CTX_MENU_ID_REWIND:
                // Rewinds only while the service holds this playlist. The saved progress is reset
                // for the playlist's current item, and the seek bar only when that item is the one
                // shown.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null)
                            audioCache.setProgress(rewindItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case CTX_MENU_ID_DELETE:
                if (audioCache != null)
                    audioCache.deleteItem(getCurrentFileUri());
                else {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
      }
        // Logged for the cases that break out of the switch above.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24937");
        return true;
    }

// Options menu selected

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.preferences:
                Intent preferencesActivity = new Intent(this, PodcastPreferences.class);
                startActivity(preferencesActivity);
                return true;
            case R.id.share:
                // Builds "title (artist, album, date) uri", keeping only the parts present. For
                // example, artist and date only gives "title (artist, date) uri", and date only
                // gives "title (date) uri". A date that fails to parse is left out.
                String shareBody = "";
                String subjectBody = getTitle().toString();
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String title = shareItem.title;
                        String artist = shareItem.artist;
                        String album = shareItem.album;
                        String pubDate = shareItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        Date pd;
                        shareBody = title;
                        if (hasArtist || hasAlbum || hasPubDate) {
                            shareBody += " (";
                            if (hasArtist) {
                                shareBody += artist;
                                if (hasAlbum)
                                    shareBody += ", " + album;
                                if (hasPubDate) {
                                    pd = DateParser.parse(pubDate);
                                    if (pd != null)
                                        shareBody += ", " + DateUtils.formatDateTime(this, pd.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                shareBody += album;
                                if (hasPubDate) {
                                    pd = DateParser.parse(pubDate);
                                    if (pd != null)
                                        shareBody += ", " + DateUtils.formatDateTime(this, pd.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            if (hasPubDate && !hasArtist && !hasAlbum) {
                                pd = DateParser.parse(pubDate);
                                if (pd != null)
                                    shareBody += DateUtils.formatDateTime(this, pd.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            shareBody += ")";
                        }
                        shareBody += " ";
                        shareBody += shareItem.uri;
                    }
                    // With a playlist, the shared text becomes the built body; without one, it
                    // falls back to the activity title.
                    subjectBody = shareBody;
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subjectBody));
                startActivity(sharingIntent);
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; -1 means the playlist has none and a
                // toast says so.
                if (playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else {
                    int curTrackIndex = playlist.getCurrentIndex();
                    if (curTrackIndex == -1)
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    else
                        loadTrack(curTrackIndex);
                }
                return true;
            case R.id.download:
                // Starts a download without autoplay, through the bound cache or by intent when it
                // is not bound.
                if (audioCache != null)
                    audioCache.startDownload(getCurrentFileUri(), false);
                else {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null)
                    audioCache.cancelDownload(getCurrentFileUri());
                return true;
            case R.id.delete:
                if (audioCache != null)
                    audioCache.deleteItem(getCurrentFileUri());
                else {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                return true;
            case R.id.stop:
                // Stops only while the service holds this playlist, so other audio is not stopped
                // from this screen.
                if (isServicePlayingPlaylist()) {
                    Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem rewindItem = playlist.getCurrentItem();
                        if (rewindItem != null)
                            audioCache.setProgress(rewindItem.uri, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

// Activity moved to foreground

    @Override
    public void onResume() {
        super.onResume();
    }

// Activity moved to background

    @Override
    public void onPause() {
        super.onPause();
    }

// Save activity state

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Do the base class implementation first
        super.onSaveInstanceState(state);

        // Save the state
        state.putInt(TRACK_STATE, trackIndex);
    }

// Restore activity state

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // trackIndex is read back from the bundle in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

// Activity is starting

    @Override
    public void onStart() {
        super.onStart();

        // The shared playlist is fetched only when none is held yet, so a playlist adopted from
        // the service or from a new intent is kept.
        if (playlist == null)
            playlist = Podcast24937_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            int trackIndex;
            // An existing trackIndex (restored or set earlier) wins over the intent's TRACK_INDEX;
            // with neither, no track is loaded.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }
        // Re-read on every start, so a change made in the preferences screen applies on return.
        playerMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!audioBound && !audioBindRequested) {
            // The audio service is only bound here, not started, with a START action and player
            // type 2; the bind flag blocks a second bind while this one is pending.
            audioBindRequested = true;
            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service
        if (!cacheBound && !cacheBindRequested) {
            // The cache service is both started and bound, with BIND_IMPORTANT; when already
            // bound, its two cache files are reloaded instead.
            cacheBindRequested = true;
            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            // Already bound - reload the cache files
            audioCache.selectCache("audio_cache.dat");
            audioCache.loadAndMerge("Podcast24937_cache.dat");
        }

        // Set up a receiver to listen for playback state messages from the audio service
        if (audioReceiver == null) {
            // Each receiver is created and registered only when null; onStop unregisters and nulls
            // them, so there is one registration per start.
            IntentFilter flt = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            flt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            flt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            flt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            flt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, flt);
        }

        // Set up a receiver to listen for download progress updates from the FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter flt = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            flt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            flt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            flt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            flt.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, flt);
        }

        // Set up a receiver to listen for cache status changes from the AudioCacheService
        if (cacheReceiver == null) {
            IntentFilter cacheFlt = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFlt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFlt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFlt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFlt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFlt.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFlt.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFlt);
        }
        // Brings the seek bar and buttons up to date with whatever service state is already known
        // before the connections complete.
        refreshPlaybackUi();
    }

    /**
     * Used when playback stops or another track takes over, so a stale position is not left on the
     * seek bar.
     */
    private void resetPlaybackProgress() {
        // Reset seekbar and time display to 0:00
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears seekBar. Nothing happens until the service
        // is bound.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;

        // Check whether this activity is showing the track the service is on
        boolean onCurrentTrack = (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()))
                && audioService.trackIndex == trackIndex;

        // Live values are used only when the service is prepared and on this exact track;
        // otherwise the cached progress for the shown item is used.
        if (audioService.isPrepared() && onCurrentTrack) {
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int totalDuration = audioService.getDuration();
            // A non-positive duration shows 0:00 as the total.
            setTotalTimeText(totalDuration > 0 ? TimeFormatter.format(totalDuration) : "0:00");
            // Starts the once-a-second progress loop only while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            // Check cache for saved progress for the currently selected track
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
            // Saved cache progress is shown when available; with no cache or item, the bar goes to
            // 0 and the time text is left unchanged.
            if (audioCache != null && item != null) {
                int cached = audioCache.getProgress(item.uri);
                if (cached > 0) {
                    seekBar.setProgress(cached);
                    setCurrentTimeText(TimeFormatter.format(cached));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            else {
                seekBar.setProgress(0);
            }
        }

        // Reinstalled on each refresh. Only user drags act: the service seeks only when it is on
        // this track, while the time text and saved cache progress always follow the drag, so a
        // later play starts from there.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean onCurrent = (playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && audioService.trackIndex == trackIndex;
                    if (onCurrent)
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                    if (audioCache != null)
                        audioCache.setProgress(getCurrentFileUri(), progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The pause button shows only when the service is playing this very track.
        boolean isPlaying = audioService.isPlaying() && onCurrentTrack;
        updatePlayPauseButtons(isPlaying);
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY show a blank status line; every other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
                statusText.setText("");
            else
                statusText.setText(status.getLabel(this));
        }
    }

    /**
     * Free-form text for messages that have no CacheStatus, such as download progress, buffering
     * and errors.
     */
    private void setStatusMessage(String status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(status);
    }

    /**
     * The bar is found lazily and hidden if present.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Both time setters find their view lazily and do nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * Leaves the status line unchanged when the cache is not bound.
     */
    private void updateStatusFor(String file) {
        if (audioCache != null)
            setStatusText(audioCache.getStatus(file));
    }

    /**
     * Saved progress above 0 is restored; 0 or less resets to 0:00. With no cache bound, nothing
     * changes.
     */
    private void updateProgressFor(String file) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(file);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else {
                resetPlaybackProgress();
            }
        }
    }

    /**
     * NONE stands in for an unbound cache, which loadTrack treats as not downloading.
     */
    private CacheItem.CacheStatus getCacheStatus(String file) {
        if (audioCache != null) {
            return audioCache.getStatus(file);
        }
        return CacheItem.CacheStatus.NONE;
    }

// Activity is stopping

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved before the unbind below sets audioCache to null.
        AudioCacheService.requestSaveCache(Podcast24937_Episode.this, audioCache);

        // Unbind to the audio service
        if (audioBound) {
            // Unbinding resets both flags, so the next onStart binds again from scratch.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind to the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }

        // Unregister the audio service receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the file downloader receiver
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the cache service receiver
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear UI references
        statusText = null;
        // Cleared so the next lookup finds the views afresh after a restart; the other view fields
        // are kept.
        seekBar = null;
    }

// Called before activity is destroyed

    @Override
    public void onDestroy() {
        // The blinker is stopped before teardown so no more ticks touch the time text.
        stopBlinking();
        super.onDestroy();
    }

// Called when a new intent is received

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the stored one, so a later onStart reads this intent's
            // TRACK_INDEX.
            setIntent(intent);

            // Check for a stored playlist
            Playlist playlist = Podcast24937_PlaylistManager.getCurrentPlaylist();
            // A stored playlist replaces the current one; without one, the existing playlist is
            // kept.
            if (playlist != null)
                this.playlist = playlist;

            // Check for the track index in the supplied intent
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the intent names no track, and the current one stays shown.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

// Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // These references let the update helpers change visibility later without a Menu argument.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // If sharing has been disabled, remove the menu item
        if (shareEnabled) {
            // Share is always shown as an action with the share icon; when shareEnabled is false
            // it is removed instead.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

// Prepare options menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null)
                gotoTrackItem.setVisible(false);
            else {
                boolean playingListlist = playlist.isSamePlaylist(audioService.getPlaylist());
                int curTrackIndex = playlist.getCurrentIndex();
                // Hidden when the service plays another playlist, the playlist has no current
                // track, or that track is already the one shown.
                if (!playingListlist || curTrackIndex == -1 || curTrackIndex == trackIndex)
                    gotoTrackItem.setVisible(false);
                else
                    gotoTrackItem.setVisible(true);
            }
        }
        // With downloads disabled or the cache or playlist missing, all three cache items are
        // hidden.
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String file = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean canCache = (item != null) && item.isDownloadable() && !audioCache.hasLocalFile(file);
            if (downloadItem != null)
                downloadItem.setVisible(canCache && canDownload(file));
            // Unlike updateCacheMenuItems, which checks only DOWNLOADING, Cancel here also shows
            // for a queued file.
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canCache && isQueuedOrDownloading(file));
            if (deleteItem != null)
                deleteItem.setVisible((item != null) && item.isDownloadable() && audioCache.hasLocalFile(getCurrentFileUri()));
        }
        else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * False when the cache is not bound.
     */
    private boolean isDownloading(String file) {
        if (audioCache == null)
            return false;
        return audioCache.getStatus(file) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache is not bound.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCache == null)
            return false;
        CacheItem.CacheStatus s = audioCache.getStatus(file);
        return s == CacheItem.CacheStatus.QUEUED || s == CacheItem.CacheStatus.DOWNLOADING;
    }
}
