/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, delete, rewind and share it. It binds to AudioService for playback and to
 * AudioCacheService for downloads, cache status and saved positions, while three local broadcast
 * receivers push playback state, position, track changes, cache events and download progress back
 * into the controls, seek bar, status text and menus. onStart fetches the playlist, loads the
 * track, binds both services and registers the receivers; onStop saves the cache, unbinds and
 * unregisters, so both service fields are null while the activity is stopped. The episode on
 * screen is the index currentTrack into playlist, and most helpers key on its URI through
 * getCurrentFileUri.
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

public class Podcast24714_Episode extends uk.dralarix.gospel.sermons.christian.podcasts.AndromoActivity {

    // Context menu item ids
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_PLAY_STREAM_AUDIO = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE_PLAYBACK = 16;
    private static final int MENU_ITEM_STOP_PLAYBACK = 17;
    private static final int MENU_ITEM_SEEK_TO_START = 18;
    private static final int MENU_ITEM_DELETE_FROM_CACHE = 19;

    /**
     * Static, so every instance shares it; when false the context menu offers no download actions
     * and onPrepareOptionsMenu hides the download, cancel and delete options menu items.
     */
    private static boolean downloadEnabled = true;

    /**
     * One gate shared by all instances; shouldShowAds asks it with the key "none" each time the
     * base activity checks whether ads may be shown.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Stays -1 until onCreate resolves it with AppUtils.getActivityIndex; loadTrack passes it to
     * AppUtils.getActivityName to name its analytics event.
     */
    int podcastId = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode shown; -1 means none. loadTrack sets it only after
     * playlist.getItem returns a non-null item, onCreate can restore it from saved state, and
     * onSaveInstanceState writes it back under "Track".
     */
    private int currentTrack = -1;
    /**
     * Holds the last header colour passed to applyThemeColors other than -1; -1 from the caller
     * leaves it and the header backgrounds unchanged.
     */
    private int headerColor;
    /**
     * These view references are looked up lazily with findViewById by the helpers that use them;
     * onStop clears statusText and seekBar so they are found again after a restart.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Options menu items cached by onCreateOptionsMenu; they stay null until the menu is first
     * created, which is why every update method checks them for null first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareOption = true; // Set to false if you don't want share option
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True only between a successful onServiceConnected with a non-null service and either
     * onServiceDisconnected or onStop.
     */
    private boolean audioServiceConnected;

    /**
     * Set on every cache connection, even when serviceRef.get() returned null, and cleared in
     * onStop and onServiceDisconnected.
     */
    private boolean cacheServiceBound;
    /**
     * Defaults to streaming; onStart overwrites it from PodcastPreferences each time so a changed
     * preference applies on the next start.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * The binding flags mark a bindService call in flight so onStart does not bind twice before
     * the connection callback arrives; onStop resets them only for a connection that completed.
     */
    private boolean audioServiceBinding;
    private boolean cacheServiceBinding;

    /**
     * Created with the activity on its thread; the DELETED branch of the cache receiver posts the
     * delayed status restore through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;

    /**
     * Fallback text and icon tint used until applyThemeColors replaces it with a given or
     * theme-resolved colour.
     */
    private int textColor = -536870913;

    /**
     * Starts playback with the preferred play mode, then logs a play event; setPlayingState
     * attaches it to the buttons area while audio is not playing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            playEpisode(playMode);

            Analytics.logEvent("Podcast Episode", "Play",
                    "Podcast24714");
        }
    }

    /**
     * Pauses only when the audio service is on this episode, since pausePlayback checks
     * isPlayingThisTrack itself.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener is kept so setPlayingState can swap them on the buttons area
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
            // The binder carries a reference to the service; when it yields null the method
            // returns early and audioServiceConnected stays false, so the activity behaves as if
            // unbound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioServiceConnected = true;
            setupSeekBar();

            // With its own playlist, the activity hands it to an empty service, adopts the
            // service's copy when both describe the same list, and otherwise replaces the
            // service's list only when that list is not preparing, playing or paused, so other
            // audio keeps running. In each hand-over playerType is set to 2, the value the intents
            // and the state receiver also use.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;

                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's instance means the current index and playback state
                        // seen here are the ones the service updates.
                        playlist = servicePlaylist;

                    } else {
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Playing
                                && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);

                            audioService.playerType = 2;
                        }
                    }
                }

                // Rebuilds the options menu now that the service is known, so onPrepareOptionsMenu
                // can decide on the go-to-current-track item.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on exactly the item shown, stopStatusBlink runs,
                    // which starts the blink timer so the time text flashes while paused.
                    if (playlist.getCurrentIndex() == currentTrack) {
                        AudioService.PlaybackState playbackState
                                = audioService.state;
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                    stopStatusBlink();
                                }
                            }
                        }
                    }
                }

            } else {
                // Without a playlist of its own, the activity adopts the service's non-empty
                // playlist of player type 2 if its stored activity class name equals this class
                // name or its title occurs in that name, then shows the playlist's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {

                    String thisPlaylistName
                            = Podcast24714_Episode.this.getClass().getName();

                    if (thisPlaylistName.equals(servicePlaylist.activityClassName)
                            || thisPlaylistName.contains(servicePlaylist.title)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        public void onServiceDisconnected(final ComponentName className) {
            // Clears both fields so every method that checks audioService for null treats playback
            // as unavailable until the next bind.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName className,
                final IBinder binder) {
            // Even if the reference is null the bound flag is set, so onStop still unbinds this
            // connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the shared cache file and merges this podcast's own cache file into it,
                // the same pair of calls onStart makes when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24714_cache.dat");

                if (playlist != null) {
                    // Refreshes the status text for the episode shown, and seeds the seek bar from
                    // the saved position unless the audio service is already on this playlist and
                    // track, in which case setupSeekBar shows the live position instead.
                    AudioItem currentAudioItem = playlist.getItem(currentTrack);
                    if (currentAudioItem != null) {
                        updateCacheStatus(currentAudioItem.uri);

                        if (audioService == null) {
                            updateProgressFromCache(currentAudioItem.uri);

                        } else {
                            if (!playlist.isSamePlaylist(audioService.getPlaylist())
                                    || (audioService.trackIndex != currentTrack)) {
                                updateProgressFromCache(currentAudioItem.uri);
                            }
                        }
                    }

                    // Menu items depend on cache state, which was unknown before this connection.
                    updateCacheMenuItems();
                }
            }
        }

        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Falls back to NONE while the cache service is unbound, so callers never need a null check.
     */
    private CacheItem.CacheStatus getDownloadStatus(final String fileUri) {
        return audioCacheService != null
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.CacheStatus.NONE;
    }

    /**
     * The cache status wins unless it is NONE: with playbackStatus PLAYING, a cached status of
     * DOWNLOADED yields DOWNLOADED, while NONE yields PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(final String fileUri,
            final CacheItem.CacheStatus playbackStatus) {

        CacheItem.CacheStatus status = audioCacheService != null
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.CacheStatus.NONE;

        return status != CacheItem.CacheStatus.NONE
                ? status
                : playbackStatus;
    }

    /**
     * The length check keeps an empty URI from matching what getCurrentFileUri returns when no
     * track is loaded.
     */
    private boolean isCurrentTrack(final String fileUri) {
        return fileUri != null
                && fileUri.length() > 0
                && fileUri.equals(getCurrentFileUri());
    }

    /**
     * A header colour of -1 keeps the current one; otherwise the colour is stored and painted on
     * the controls bar and the episode header, and the text colour is applied in both cases.
     */
    @Override
    protected final void applyThemeColors(final int headerColor, final int textColor) {

        if (headerColor != -1) {
            this.headerColor = headerColor;

            LinearLayout layout = (LinearLayout)findViewById(
                    R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }

            layout = (LinearLayout)findViewById(
                    R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        // Reported to the base activity as true for this screen.
        return true;
    }

    /**
     * A text colour of -1 resolves the text colour of the toolbar_theme attribute; if that
     * attribute is not found (id 0) the stored colour is left as it was. The stored colour then
     * tints the play and pause icons with SRC_IN, which replaces the icon colour while keeping its
     * shape, and colours the time, status, track and date texts.
     */
    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        themeId));

                this.textColor = textColor;
            }

        } else {
            this.textColor = textColor;
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Tracks which visibility the blink runnable sets next; it flips on every tick.
     */
    private boolean statusBlinkVisible;

    // Toggles the current time text on and off while the timer runs
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each timer tick alternates the current time text between visible and invisible;
            // ticks before the view is looked up do nothing.
            if (currentTimeText != null) {
                if (statusBlinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24714_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show depends on the shared gate, asked with the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Adds the item only if the id is not already in the menu, so repeated calls while building
     * the context menu never create duplicates; group and order are both 0.
     */
    private static void addContextMenuItem(final ContextMenu menu, final int id,
            final int titleId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, titleId);
        }
    }

    /**
     * False while the cache service is unbound; otherwise true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, including NONE.
     */
    private boolean canDownload(final String From_Uri) {

        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(From_Uri);

        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Used for the cancel actions; unlike isDownloading it also counts a download that is only
     * queued.
     */
    private boolean isQueuedOrDownloading(final String From_Uri) {

        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(
                From_Uri);

        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used by updateCacheMenuItems for the cancel item, so a queued download does not show it
     * there.
     */
    private boolean isDownloading(final String From_Uri) {
        return audioCacheService != null
                && audioCacheService.getStatus(From_Uri)
                    == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Compares only the playlist and track index held by the service; it says nothing about
     * whether audio is actually playing, which callers check with isPlaying or isPaused.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrack;
    }

    /**
     * Returns without changing anything when there is no playlist or no item at that index.
     * Otherwise it records the index, fills title, position, date, description and artist views,
     * refreshes cache status, seek bar range and saved position, updates menu items and playback
     * controls, then logs a show-track event.
     */
    private void loadTrack(int trackIndex) {

        if (playlist == null) {
            return;
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) {
            return;
        }

        currentTrack = trackIndex;

        String albumName = "";

        String episodeName = track.title;
        String description = track.description;

        String dateText = "";
        if (track.date != null
                && track.date.length() > 0) {

            // A date that DateParser can read is shown relative to now at minute resolution with
            // abbreviated units and month; one it cannot read is shown as the raw string.
            Date date = DateParser.parse(track.date);
            Date now = new Date();

            if (date != null) {
                dateText = DateUtils.getRelativeTimeSpanString(
                        date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE
                        | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateText = track.date;
            }
        }

        TextView textView = (TextView)findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(episodeName);
        }

        textView = (TextView)findViewById(R.id.track_text);
        // The position text is 1-based: index 0 in a playlist of 12 items formats x_of_y with 1
        // and 12.
        if (currentTrack != -1
                && playlist != null) {

            String trackText = getString(R.string.x_of_y,
                    (currentTrack + 1),
                    playlist.size());
            if (textView != null) {
                textView.setText(trackText);
                textView.setVisibility(View.VISIBLE);
            }

        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.date_text);
        if (dateText != null
                && dateText.length() > 0) {
            if (textView != null) {
                textView.setText(dateText);
                textView.setVisibility(View.VISIBLE);
            }

        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView)findViewById(R.id.description_text);
        if (textView != null) {
            // Only a null description is replaced by the no_description text; an empty string is
            // shown as it is.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            textView.setText(description);
        }

        textView = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);

        // albumName is set to an empty string above, so this takes the else branch and hides the
        // artist heading, divider line and text.
        if (albumName.length() > 0) {

            if (textView != null) {
                textView.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(albumName);
                artistText.setVisibility(View.VISIBLE);
            }

        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(track.uri);

        CacheItem.CacheStatus status = getDownloadStatus(
                track.uri);
        // The download bar is hidden unless this episode is downloading; FileDownloaderReceiver
        // shows it again on the next progress broadcast.
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // track.duration is in seconds while the seek bar works in milliseconds: a 1800-second
        // episode sets the maximum to 1,800,000. A duration of zero or less leaves the previous
        // maximum and total time untouched.
        if (track.duration > 0) {

            setTotalTimeText(
                    (TimeFormatter.formatSeconds(track.duration)));

            if (getSeekBar() != null) {
                seekBar.setMax(
                        track.duration * 1000);
            }
        }
        // Runs after the maximum is set so a saved position in milliseconds lands within the new
        // range.
        updateProgressFromCache(
                track.uri);

        updateGotoCurrentTrackItem();
        updateCacheMenuItems();
        // Controls and status are taken from the service state last, so they override the cache
        // status written a few lines above when the service is bound.
        updatePlaybackState();


        // The event category embeds the podcast's activity name resolved from podcastId.
        Analytics.logEvent("Podcast" + " (" + AppUtils.getActivityName(
                this, podcastId) + ")",

                "Show Track", episodeName);
    }

    private void updateCacheStatus(final String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
            setStatusText(status);
        }
    }

    /**
     * STOPPED and READY blank the status line; every other status shows its own label.
     */
    private void setStatusText(final CacheItem.CacheStatus status) {

        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Used for free-form messages such as buffering, deletion notices and byte progress, which
     * have no CacheStatus label.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * A saved progress of 0 resets the bar to the start.
     */
    private void updateProgressFromCache(final String fileUri) {

        // While the cache service is unbound the seek bar is left as it is.
        if (audioCacheService == null) {
            return;
        }

        int progress = audioCacheService.getProgress(fileUri);

        // A positive saved position in milliseconds is shown on the bar and as formatted time;
        // zero, a negative value or a missing bar falls through to resetProgress.
        if (progress > 0
                && getSeekBar() != null) {

            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
        } else {
resetProgress();
        }
    }

    /**
     * True when the service holds the same playlist, whatever track it is on.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True when the playlist's own current index is the episode shown here.
     */
    private boolean isPlaylistCurrentTrack() {
        return playlist != null
                && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * startService keeps the service alive independently of this activity's binding; a bind is
     * requested only if not yet connected, otherwise the seek bar is refreshed at once.
     */
    private void startAudioService(final Intent intent) {

        startService(intent);

        if (!audioServiceConnected) {
            audioServiceBinding = true;

            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);

        } else {
            setupSeekBar();
        }
    }

    /**
     * Recomputes download, cancel and delete visibility but changes an item, and invalidates the
     * menu once at the end, only when its visibility actually differs; with no cache service or
     * playlist all three are hidden.
     */
    private void updateCacheMenuItems() {

        boolean invalidateMenu = false;

        if (audioCacheService != null
                && playlist != null) {

            String fileUri = getCurrentFileUri();
            boolean downloadable = false;

            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null) {
                // An item counts as downloadable here only if it is downloadable and not already
                // stored locally.
                if (currentItem.isDownloadable()
                        && !audioCacheService.hasLocalFile(fileUri)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadable
                        && canDownload(fileUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);

                    invalidateMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = downloadable
                        && isDownloading(fileUri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);

                    invalidateMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is shown only for a downloadable item whose local file exists.
                boolean newVisible = currentItem != null && currentItem.isDownloadable()
                        && audioCacheService.hasLocalFile(
                        getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);

                    invalidateMenu = true;
                }
            }

        } else {
            if (downloadItem != null
                    && downloadItem.isVisible()) {

                downloadItem.setVisible(false);

                invalidateMenu = true;
            }

            if (cancelDownloadItem != null
                    && cancelDownloadItem.isVisible()) {

                cancelDownloadItem.setVisible(false);

                invalidateMenu = true;
            }

            if (deleteItem != null
                    && deleteItem.isVisible()) {

                deleteItem.setVisible(false);

                invalidateMenu = true;
            }
        }

        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Both time setters find their view on first use and silently do nothing if the layout has no
     * such view.
     */
    private void setTotalTimeText(final String value) {

        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    private void setCurrentTimeText(final String value) {

        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
     */
    private int getSeekBarProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * The bar is looked up on first use and stored for the download receivers.
     */
    private void hideDownloadProgress() {

        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(
                    R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the service state onto buttons, seek bar, blinking and status text using the same
     * mapping as the STATE_CHANGED branch of AudioServiceReceiver; with no service bound nothing
     * changes.
     */
    private void updatePlaybackState() {

        if (audioService != null) {

            boolean audioServicePlaying = audioService.isPlaying();
            setPlayingState(audioServicePlaying);

            AudioService.PlaybackState playbackState
                    = audioService.getState();

            String fileUri;

            if (playbackState
                    == AudioService.PlaybackState.Playing) {

                // setupSeekBar also schedules progressUpdater while playing; startStatusBlink
                // stops the blink timer and leaves the time text visible.
                setupSeekBar();
                startStatusBlink();

                fileUri = getCurrentFileUri();
                CacheItem.CacheStatus cacheStatus = getCacheStatus(
                        fileUri,
                        CacheItem.CacheStatus.PLAYING);

                setStatusText(cacheStatus);

            } else if (playbackState == AudioService.PlaybackState.Paused) {
                // stopStatusBlink starts the blink timer, so the time text flashes while paused.
                stopStatusBlink();

                setStatusText(CacheItem.CacheStatus.PAUSED);

            } else if (playbackState == AudioService.PlaybackState.Stopped) {

                // A stopped service resets the bar to 0:00 and the status falls back to STOPPED,
                // which shows a blank line, unless the cache reports something else.
                resetProgress();
                startStatusBlink();

                fileUri = getCurrentFileUri();
                CacheItem.CacheStatus cacheStatus = getCacheStatus(
                                fileUri,
                                CacheItem.CacheStatus.STOPPED);

                setStatusText(cacheStatus);

            } else if (playbackState == AudioService.PlaybackState.Preparing) {

                // The buffering message shows only for a downloadable track with no local copy, or
                // when the cache cannot be asked.
                startStatusBlink();

                if (playlist != null) {

                    AudioItem track = playlist.getItem(currentTrack);
                    if (track != null
                            && track.isDownloadable()) {

                        if (audioCacheService == null
                                || !audioCacheService.hasLocalFile(
                                track.uri)) {
                            setStatusMessage(getString(
                                    R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons area's click listener at the
     * opposite action, so a tap while playing pauses and a tap otherwise plays.
     */
    private void setPlayingState(final boolean playing) {

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing
                    ? pauseClickListener
                    : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ?
                    View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears the position display to 0:00; the maximum is kept.
     */
    private void resetProgress() {

        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Handles the audio service broadcasts: state changes, position ticks, track changes and
     * errors; the now-playing text change is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");

                int audioPlayerType = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);

                AudioItem item = (AudioItem)intent.getParcelableExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state for another player type, another item, or while the playlist's current
                // index differs from the shown track means the service is not playing this
                // episode, so the controls fall back to stopped, with the play button and a steady
                // 0:00.
                if (audioPlayerType != 2
                        || playlist == null
                        || item == null
                        || (playlist.getCurrentIndex()
                                != currentTrack)
                        || !item.isSameAs(
                        playlist.getCurrentItem())) {

                    resetProgress();
                    setPlayingState(false);

                    startStatusBlink();

                } else {
                    // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on
                    // null or an unknown name.
                    AudioService.PlaybackState activeState =
                            AudioService.PlaybackState.valueOf(state);

                    setPlayingState(activeState
                            == AudioService.PlaybackState.Playing);

                    if (activeState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();

                        startStatusBlink();

                        String fileUri = getCurrentFileUri();
                        CacheItem.CacheStatus status = getCacheStatus(
                                fileUri,
                                CacheItem.CacheStatus.PLAYING);

                        setStatusText(status);

                    } else if (activeState == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();

                        setStatusText(CacheItem.CacheStatus.PAUSED);

                    } else if (activeState == AudioService.PlaybackState.Stopped) {
                        resetProgress();

                        startStatusBlink();

                        String fileUri = getCurrentFileUri();
                        CacheItem.CacheStatus status = getCacheStatus(
                                fileUri,
                                CacheItem.CacheStatus.STOPPED);

                        setStatusText(status);

                    } else if (activeState == AudioService.PlaybackState.Preparing) {

                        startStatusBlink();

                        if (playlist != null) {

                            AudioItem track = playlist.getItem(currentTrack);
                            if (track != null
                                    && track.isDownloadable()) {

                                if (audioCacheService == null
                                        || !audioCacheService.hasLocalFile(
                                        track.uri)) {
                                    setStatusMessage(getString(
                                            R.string.buffering));
                                }
                            }
                        }
                    }

                    // The go-to-current-track item is only re-evaluated when playback is running.
                    if (AudioService.PlaybackState.valueOf(state)
                            == AudioService.PlaybackState.Playing) {

                        updateGotoCurrentTrackItem();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                // Positions for other episodes are ignored; for this one the bar moves and the
                // position is also written to the cache so it survives leaving the screen.
                if (isCurrentTrack(fileUri)) {

                    int position = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                int track = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        -1);
                // The shown track follows the service only when it is on this playlist and moved
                // to a different index.
                if (track != currentTrack && isServicePlayingThisPlaylist()) {
                    loadTrack(track);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors are ignored while unbound, because the service state cannot be checked.
                if (audioService == null) {
                    return;
                }

                setStatusText(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles cache service broadcasts for the episode shown: cache file loaded, download started,
     * finished or already cached, deleted, cancelled, failed, and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity merges trigger a menu refresh.
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast24714_cache.dat")) {

                        updateCacheMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    // A download that just started for this episode changes which of download and
                    // cancel should be shown.
                    if (fromUri.equals(getCurrentFileUri())) {

                        updateCacheMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFileUri())) {

                        // Finished or already cached: the bar goes, menu items switch from
                        // download to delete, and the status reads DOWNLOADED.
                        hideDownloadProgress();
                        updateCacheMenuItems();

                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // Saves the service's position with the DOWNLOADED status, so playback
                        // from the local file can start there. While unbound or on another track
                        // the position stays -1 and only the status is set.
                        if (audioCacheService != null) {
                            if (playlist != null) {
                                int position = -1;
                                if (isPlayingThisTrack()) {
                                    position = audioService.getPosition();
                                }

                                if (position != -1) {
                                    audioCacheService.setProgressWithStatus(
                                            fromUri, position,
                                            CacheItem.CacheStatus.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(
                                        fromUri, CacheItem.CacheStatus.DOWNLOADED);
                                }
                            }
                        }
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFileUri())) {

                        // Shows a deleted notice now and, after 4500 milliseconds, replaces it
                        // with PLAYING or PAUSED from the service, or with the cache status, and
                        // refreshes the menu items; a toast also announces the deletion.
                        String statusMessage = context.getString(
                                R.string.status_deleted);
                        setStatusMessage(statusMessage);

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(
                                                    CacheItem.CacheStatus.PLAYING);

                                        } else if (audioService.isPaused()) {
                                            setStatusText(
                                                    CacheItem.CacheStatus.PAUSED);

                                        } else if (audioCacheService != null) {
                                            setStatusText(
                                                    audioCacheService
                                                    .getStatus(
                                                    getCurrentFileUri()));
                                        }

                                    } else if (audioCacheService != null) {
                                        setStatusText(
                                                audioCacheService.getStatus(
                                                getCurrentFileUri()));
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500);
                        }

                        String message = context.getString(
                                R.string.downloaded_file_deleted);

                        Toast toast = Toast.makeText(Podcast24714_Episode.this,
                                message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFileUri())) {

                        // A cancelled download for this episode brings the download item back.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);

                        updateCacheMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    if (fromUri.equals(getCurrentFileUri())) {

                        String message = intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A non-empty error message from the broadcast is shown inside the
                        // error_message text; otherwise the generic ERROR label is used.
                        if (message != null
                                && message.length() > 0) {

                            String statusMessage = context.getString(
                                    R.string.error_message,
                                    message);

                            setStatusMessage(statusMessage);

                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateCacheMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                String fileUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");

                if (fileUri != null
                        && fileUri.length() > 0) {

                    if (fileUri.equals(getCurrentFileUri())) {

                        String statusString = intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");

                        if (statusString != null) {
                            // The STATUS extra must name a CacheStatus constant; Enum.valueOf
                            // throws on an unknown name, and a null string is skipped above.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(
                                    statusString);
                            setStatusText(status);

                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Handles byte-level download progress, cancellation and failure broadcasts for the episode
     * shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    if (fromUri.equals(
                            getCurrentFileUri())) {

                        long progress = intent.getLongExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                        // With a known total the message reads x of y and the bar is shown, hidden
                        // again once progress reaches the total; with an unknown total of 0 only
                        // the bytes received are shown and the bar is left alone.
                        if (total > 0) {

                            String progressString = TimeFormatter.formatProgress(context,
                                    progress, total,
                                    context.getString(
                                    R.string.downloading_x_of_y_bytesize));

                            setStatusMessage(progressString);

                            // Both counts go through the same TimeFormatter.toProgressUnits
                            // conversion so the bar's maximum and progress use the same units.
                            int progressSeconds
                                    = TimeFormatter.toProgressUnits(progress);
                            int totalSeconds
                                    = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress
                                        = (ProgressBar)findViewById(
                                        R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSeconds);
                                downloadProgress.setProgress(
                                        progressSeconds);

                                downloadProgress.setVisibility(
                                        progressSeconds < totalSeconds
                                        ?
                                        View.VISIBLE : View.GONE);
                            }

                        } else {

                            String progressString = TimeFormatter.formatProgress(context,
                                    progress,
                                    context.getString(
                                    R.string.downloading_x_bytesize));

                            setStatusMessage(progressString);
                        }

                        updateCacheMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    if (fromUri.equals(
                            getCurrentFileUri())) {

                        setStatusText(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(
                    action)) {

                String fromUri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null
                        && fromUri.length() > 0) {

                    if (fromUri.equals(
                            getCurrentFileUri())) {

                        String message = intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (message != null
                                && message.length() > 0) {

                            String statusString = context.getString(
                                    R.string.error_message,
                                    message);

                            setStatusMessage(statusString);

                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        // A failed download also removes the progress bar and restores the
                        // download item.
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Despite its name this starts the blink timer, so the time text begins to flash; it is called
     * when playback pauses.
     */
    private void stopStatusBlink() {

        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink timer and forces the time text visible; it does nothing until the time text
     * view has been looked up.
     */
    private void startStatusBlink() {

        if (blinkTimer != null
                && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second through the seek bar's message queue: the bar follows the
     * position only while the service is on this playlist and track, and rescheduling stops as
     * soon as the service is no longer playing, so a paused service is updated once.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {

            if (seekBar != null
                    && audioService != null
                    && (audioService.isPlaying()
                            || audioService.isPaused())) {

                if (playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && (audioService.trackIndex
                                == currentTrack)) {

                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the bar up again every time and does nothing without a bar or a bound service. For a
     * prepared service on this track the range and position come from the service; otherwise the
     * saved cache position is shown. It then installs the drag listener and sets the play or pause
     * button.
     */
    private void setupSeekBar() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null
                && audioService != null) {

            boolean playingThisPlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean playingThisTrack = false;
            if (playingThisPlaylist) {
                if (audioService.trackIndex == currentTrack) {
                    playingThisTrack = true;
                }
            }

            if (audioService.isPrepared()
                    && playingThisTrack) {

                // The service duration is used as the maximum and formatted as the total: a
                // duration of 95000 gives a range of 0 to 95000 and a total text from
                // TimeFormatter.format(95000).
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int totalDuration = audioService.getDuration();

                setTotalTimeText(totalDuration > 0
                        ? TimeFormatter.format(totalDuration)
                        : "0:00");

                // Starts the once-a-second progressUpdater only when audio is actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                AudioItem currentAudioItem = null;
                if (playlist != null) {
                    currentAudioItem = playlist.getItem(currentTrack);
                }

                if (audioCacheService != null
                        && currentAudioItem != null) {

                    int position = audioCacheService.getProgress(
                            currentAudioItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(final SeekBar seekBar,
                        final int progress, final boolean fromUser) {
                    // Changes made by setProgress in code are ignored, so only user drags seek.
                    if (!fromUser) {
                        return;
                    }

                    if (audioService != null) {
                        if (playlist != null) {
                            // The service seeks only when it is on this track; otherwise the drag
                            // just moves the time text and saved position, and playEpisode later
                            // starts from the bar's position.
                            if (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && (audioService.trackIndex == currentTrack)) {

                                audioService.seekTo(progress);
                            }
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    getCurrentFileUri(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(final SeekBar seekBar) {
                }

                public void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });

            setPlayingState(audioService.isPlaying()
                    && playingThisTrack);
        }
    }

    /**
     * The item appears when the service is on this playlist but the playlist's current track is
     * not the one shown; the menu is invalidated only when its visibility flips.
     */
    private void updateGotoCurrentTrackItem() {

        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();

            boolean shouldBeVisible = audioService != null
                    && currentTrack != -1
                    && isServicePlayingThisPlaylist()
                    && !isPlaylistCurrentTrack();

            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns an empty string when no playlist or item is loaded, never null.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Tries the play paths in order: local files and assets play directly, live streams and
     * non-downloadable items do nothing, a missing cache service shows an error, cached files play
     * locally, STREAM mode streams the URI, and anything else downloads if allowed.
     */
    private void playEpisode(final PlayMode playMode) {
        if (playlist == null
                || !playlist.isValidIndex(currentTrack)) {
            return;
        }

        // The service gets this playlist and autoplay before any PLAY intent, so the TRACK_INDEX
        // extra refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem track = playlist.getItem(currentTrack);
        if (track == null) {
            return;
        }

        if (track.isLocalFile() || track.isAsset()) {
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                    currentTrack);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // Playback starts where the seek bar stands, and the same position is saved in the
            // cache for this URI.
            int seekPosition = getSeekBarProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                    seekPosition);

            if (audioCacheService != null) {
                audioCacheService.setProgress(track.uri, seekPosition);
            }

            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (track.isLiveStream() || !track.isDownloadable()) {
            return;
        }

        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioCacheService.hasLocalFile(track.uri)) {
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                    currentTrack);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekBarProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                    seekPosition);

            audioCacheService.setProgress(track.uri, seekPosition);

            // Shows STREAMING if the service is already streaming this episode, PLAYING otherwise.
            setStatusText(audioService != null
                    && isCurrentTrack(audioService.getCurrentItem().uri)
                    && audioService.isStreaming()
                    ? CacheItem.CacheStatus.STREAMING
                    : CacheItem.CacheStatus.PLAYING);
            startAudioService(intent);
            return;
        }

        if (playMode == PlayMode.STREAM) {
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                    currentTrack);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekBarProgress();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                    seekPosition);

            audioCacheService.setProgress(track.uri, seekPosition);

            // In streaming mode the label is PLAYING only when the service is already playing this
            // episode from a local file.
            setStatusText(audioService != null
                    && isCurrentTrack(audioService.getCurrentItem().uri)
                    && audioService.isPlayingLocalFile()
                    ? CacheItem.CacheStatus.PLAYING
                    : CacheItem.CacheStatus.STREAMING);
            startAudioService(intent);
            return;
        }

        if (canDownload(track.uri)) {
            String fileUri = track.uri;
            if (fileUri != null
                    && fileUri.length() > 0) {

                if (StorageUtils.isExternalStorageAvailable()) {
                    audioCacheService.setProgress(track.uri,
                            getSeekBarProgress());

                    // startDownload gets true here where the Download menu actions pass false; the
                    // saved seek position is written first, and a false return shows an error
                    // toast.
                    if (!audioCacheService.startDownload(fileUri, true)) {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Reached only when external storage is not available.
                Toast.makeText(this,
                        R.string.error_external_storage_not_available,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Marks the cache entry PAUSED before sending the PAUSE intent; when the service is on another
     * track or playlist nothing happens.
     */
    private void pausePlayback() {
        if (isPlayingThisTrack()) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(
                        getCurrentFileUri(),
                        CacheItem.CacheStatus.PAUSED);
            }

            final Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    @Override
    public final void loadAds() {
        // After the base ads, a banner is loaded into the content ad layout.
        super.loadAds();

        AdLoader.loadBanner(this,
                (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish(); // Close activity on back press

        super.onBackPressed();
    }

    /**
     * Cases that return true skip the analytics call at the end; only the play, stream and
     * download-and-play cases reach it through break.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case MENU_ITEM_PLAY:
                playEpisode(playMode);
                break;

            case MENU_ITEM_PLAY_STREAM_AUDIO: {
                playEpisode(PlayMode.STREAM);
                break;
            }

            case MENU_ITEM_DOWNLOAD:

                // With the cache service bound the download starts directly; otherwise a DOWNLOAD
                // intent with autoplay off starts the service with the URI.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(
                            getCurrentFileUri(), false);
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());

                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;

            case MENU_ITEM_CANCEL_DOWNLOAD:

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(
                            getCurrentFileUri());
                }

                return true;

            case MENU_ITEM_DELETE_FROM_CACHE:

                if (audioCacheService != null) {
                    audioCacheService.deleteItem(
                            getCurrentFileUri());
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());

                    startService(intent);
                }

                return true;

            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {

                    // The local item shadows the field, so the field is reached through
                    // this.currentTrack.
                    AudioItem currentTrack = playlist.getItem(
                            this.currentTrack);
                    if (currentTrack != null) {

                        // A fresh request code from RequestCodes.next gives each play
                        // PendingIntent its own identity, so it does not replace one built
                        // earlier; the cache service fires it when the download finishes.
                        int requestCode = RequestCodes.next();

                        PendingIntent playPendingIntent =
                                Podcast24714.createPlayPendingIntent(
                                this, playlist, this.currentTrack,
                                currentTrack.title, requestCode);

                        if (audioCacheService != null) {

                            audioCacheService.startDownloadWithAutoplay(
                                    getCurrentFileUri(),
                                    false, true, playPendingIntent);
                        } else {

                            intent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    getCurrentFileUri());

                            intent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);

                            intent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);

                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached only when there is no playlist or no item at the index, so nothing is
                // logged.
                return true;

            case MENU_ITEM_PAUSE_PLAYBACK: {
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case MENU_ITEM_STOP_PLAYBACK:

                if (isServicePlayingThisPlaylist()) {
                    Intent stopIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }

                return true;

            case MENU_ITEM_SEEK_TO_START:

                // Seeks the service to the start and clears the saved position of the playlist's
                // current item; the bar resets only if the service is on the episode shown.
                if (isServicePlayingThisPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null) {
                                audioCacheService.setProgress(
                                        currentTrack.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null
                            && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;

            default: {
                return (super.onContextItemSelected(item));
            }
        }


        Analytics.logEvent("Podcast Episode", "Play",
                "Podcast24714");
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Creates the broadcast manager, inflates the controls, registers the play, pause and
        // buttons views for the context menu, resolves the podcast id and restores the saved track
        // index, which onStart loads once the playlist is fetched.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24714_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated controls keep their own layout id.
            controlsStub.setInflatedId(ViewStub.NO_ID);

            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);

            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this,
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24714");
        }

        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null
                    && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }

        if (playlist != null
                && currentTrack == -1) {

            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast24714_PlaylistManager.getCurrentPlaylist();

                loadTrack(track);
            }
        }

        AdLoader.loadBanner(this,
                (LinearLayout)
                findViewById(R.id.contentAdLayout));

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 resolves the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        // The header title is always set; menu items are added only when the cache service is
        // bound and a playlist exists.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null
                || playlist == null) {
            return;
        }

        AudioItem track = playlist.getItem(currentTrack);

        boolean downloadable = false;
        if (track != null && track.isDownloadable()) {
            downloadable = true;
        }

        // For a downloadable episode that is not cached, the menu offers download actions, cancel,
        // streaming and pause or stop for the running track; otherwise it offers play, pause and
        // stop.
        if (downloadable
                && !audioCacheService.hasLocalFile(getCurrentFileUri())) {

            if (downloadEnabled) {

                if (canDownload(getCurrentFileUri())) {
                    addContextMenuItem(menu,
                            MENU_ITEM_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);

                    addContextMenuItem(menu,
                            MENU_ITEM_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }
            }

            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addContextMenuItem(menu,
                        MENU_ITEM_CANCEL_DOWNLOAD,
                        R.string.audio_context_menu_cancel_download);
            }

            boolean canStream;
            String fileUri = getCurrentFileUri();
            if (audioCacheService == null) {
                canStream = false;

            } else {
                CacheItem.CacheStatus status = audioCacheService.getStatus(
                        fileUri);
                // Streaming is offered only when the episode is not already streaming,
                // downloading, downloaded, playing or paused.
                canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING
                        && status != CacheItem.CacheStatus.PAUSED;
            }

            if (canStream) {
                addContextMenuItem(menu,
                        MENU_ITEM_PLAY_STREAM_AUDIO,
                        R.string.audio_context_menu_stream);
            }

            if (isPlayingThisTrack()
                    && audioService.isPlaying()) {

                addContextMenuItem(menu,
                        MENU_ITEM_PAUSE_PLAYBACK,
                        R.string.audio_context_menu_pause);
            }

            if (isPlayingThisTrack()
                    && (audioService.isPlaying()
                            || audioService.isPaused())) {

                addContextMenuItem(menu,
                        MENU_ITEM_STOP_PLAYBACK,
                        R.string.audio_context_menu_stop);
            }

        } else {
            if (audioService == null) {
                // With no service, isPlayingThisTrack is false, so the condition is true through
                // short-circuit evaluation and Play is always added without touching the null
                // service.
                if (!isPlayingThisTrack()
                        || !audioService.isPlaying()) {
                    addContextMenuItem(menu, MENU_ITEM_PLAY,
                            R.string.audio_context_menu_play);
                }

            } else {
                if (!isPlayingThisTrack()
                        || !audioService.isPlaying()) {
                    addContextMenuItem(menu,
                            MENU_ITEM_PLAY,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack()
                        && audioService.isPlaying()) {

                    addContextMenuItem(menu,
                            MENU_ITEM_PAUSE_PLAYBACK,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack()
                        && (audioService.isPlaying()
                                || audioService.isPaused())) {

                    addContextMenuItem(menu,
                            MENU_ITEM_STOP_PLAYBACK,
                            R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind is offered only when the bar is past the start.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addContextMenuItem(menu,
                        MENU_ITEM_SEEK_TO_START,
                        R.string.audio_context_menu_rewind);
            }
        }

        // Delete appears whenever a local copy exists, regardless of the branch taken above.
        if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
            addContextMenuItem(menu,
                    MENU_ITEM_DELETE_FROM_CACHE,
                    R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // Caches the goto, download, cancel and delete items for later updates and pins the share
        // item to the toolbar with an icon when sharing is enabled.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }

        } else {
            menu.removeItem(R.id.share);
        }

        return (super.createOptionsMenu(inflater, menu));
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before teardown so it stops toggling the time text of a
        // destroyed screen.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        if (intent != null) {
            // Keeps the current playlist unless the manager has one, then shows the TRACK_INDEX
            // extra if it is present.
            setIntent(intent);

            Playlist alternatePlaylist
                    = Podcast24714_PlaylistManager
                    .getCurrentPlaylist();
            if (alternatePlaylist != null) {
                playlist = alternatePlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {

                if (playlist != null) {

                    // Jumps to the playlist's current track, or explains with a toast that there
                    // is no current track or no playlist.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        loadTrack(current);

                    } else {
                        Toast toast = Toast.makeText(this,
                                R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }

                } else {
                    Toast toast = Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                return true;
            }

            case R.id.rewind: {

                // Acts only when the service holds this playlist; the seek bar resets only when it
                // is also on the shown track.
                if (isServicePlayingThisPlaylist()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getCurrentItem();
                            if (currentTrack != null) {
                                audioCacheService.setProgress(
                                        currentTrack.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null
                            && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }

            case R.id.stop: {
                // Sends STOP only when the service is playing this playlist.
                if (isServicePlayingThisPlaylist()) {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;
            }

            case R.id.download: {

                // Bound: starts the download directly; unbound: starts the cache service with a
                // DOWNLOAD intent, autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(
                            getCurrentFileUri(), false);
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());

                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                    startService(intent);
                }

                return true;
            }

            case R.id.cancel_download: {

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(
                            getCurrentFileUri());
                }

                return true;
            }

            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentFileUri());

                    startService(intent);
                }

                return true;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;
            }

            case R.id.share: {
                // Builds "title (artist, album, date) uri", leaving out missing parts: an item
                // with an artist and a readable date but no album gives "Title (Artist, <date>)
                // uri". Without a playlist the activity title is shared instead.
                String activityTitle = getTitle().toString();
                String trackInfo = "";

                if (playlist != null) {
                    AudioItem currentTrack =
                            playlist.getItem(this.currentTrack);

                    if (currentTrack != null) {

                        String trackTitle = currentTrack.title;
                        String artistTitle = currentTrack.artist;
                        String albumTitle = currentTrack.album;
                        String pubDate = currentTrack.date;

                        boolean addArtistTitle =
                                artistTitle != null
                                && artistTitle.length() > 0;

                        boolean addAlbumTitle =
                                albumTitle != null
                                && albumTitle.length() > 0;

                        boolean addPubDate =
                                pubDate != null
                                && pubDate.length() > 0;

                        trackInfo += trackTitle;

                        if (addArtistTitle
                                || addAlbumTitle
                                || addPubDate) {
                            trackInfo += " (";

                            if (addArtistTitle) {
                                trackInfo += artistTitle;

                                if (addAlbumTitle) {
                                    trackInfo += ", " + albumTitle;
                                }
                                if (addPubDate) {
                                    // A date string that DateParser cannot read is left out of the
                                    // share text.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackInfo += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), (
                                                DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (addAlbumTitle) {
                                trackInfo += albumTitle;

                                if (addPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        trackInfo += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), (
                                                DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            } else if (addPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    trackInfo
                                            += DateUtils.formatDateTime(this,
                                                    date.getTime(), (
                                                    DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }

                            trackInfo += ")";
                        }

                        trackInfo += " ";
                        trackInfo += currentTrack.uri;
                    }

                    activityTitle = trackInfo;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The assembled text is wrapped in the listening_to string and offered to any
                // plain-text share target.
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, activityTitle));

                startActivity(intent);
                return true;
            }

            default:
                return (super.onOptionsItemSelected(item));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Unlike updateCacheMenuItems, this sets every item's visibility outright each time the
        // menu is prepared.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null
                    && audioService != null) {

                boolean isPlayingThisPlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int playlistTrack = playlist.getCurrentIndex();

                gotoCurrentTrackItem.setVisible(isPlayingThisPlaylist
                        && playlistTrack != -1
                        && playlistTrack != currentTrack);

            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled
                && audioCacheService != null
                && playlist != null) {

            String fileUri = getCurrentFileUri();
            boolean downloadable = false;

            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null) {
                if (currentItem.isDownloadable()
                        && !audioCacheService.hasLocalFile(fileUri)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                downloadItem.setVisible(
                        downloadable
                        && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                // Here a queued download already shows the cancel item, since
                // isQueuedOrDownloading also counts QUEUED.
                cancelDownloadItem.setVisible(
                        downloadable
                        && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(
                        currentItem != null && currentItem.isDownloadable()
                        && audioCacheService.hasLocalFile(
                            getCurrentFileUri()));
            }

        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate under the same key.
        outState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast24714_PlaylistManager on the first start; an index kept
        // from earlier wins over the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast24714_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int track = -1;
            if (currentTrack != -1) {
                track = currentTrack;

                loadTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);

                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(
                this);

        // The audio service is only bound here; it is started with startService later, when
        // playback is requested.
        if (!audioServiceConnected
                && !audioServiceBinding) {
            audioServiceBinding = true;

            Intent startIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, getApplicationContext(), AudioService.class);

            startIntent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound
                && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent startIntent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                null, getApplicationContext(), AudioCacheService.class);

            // The cache service is started as well as bound, and BIND_IMPORTANT raises its
            // priority while this activity holds the binding.
            startService(startIntent);

            bindService(startIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheServiceBound) {

            if (audioCacheService != null) {

                audioCacheService.selectCache("audio_cache.dat");

                audioCacheService.loadAndMerge("Podcast24714_cache.dat");
            }
        }

        // Each receiver is registered only if its field is null; onStop unregisters and clears
        // them, keeping registrations paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {

                broadcastManager.registerReceiver(fileDownloaderReceiver,
                        filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {

                broadcastManager.registerReceiver(audioCacheServiceReceiver,
                        filter);
            }
        }

        // Without a bound service this returns early; onServiceConnected calls it again once the
        // service arrives.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The cache is saved while the service reference is still set, before the unbind below
        // clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected) {
            unbindService(audioServiceConnection);

            audioServiceConnected = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);

            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);

            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);

            audioCacheServiceReceiver = null;
        }

        // The cached views are dropped so they are looked up again on the next start.
        statusText = null;
        seekBar = null;
    }
}
