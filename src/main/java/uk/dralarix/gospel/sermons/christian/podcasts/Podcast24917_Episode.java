/*
 * Shows one podcast episode taken from a shared playlist and lets the user play, pause, seek,
 * stream, download, cancel or delete it. onStart takes the playlist from
 * Podcast24917_PlaylistManager, draws the episode with showTrack, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them all. Commands go to the player service as intents and come back as
 * broadcasts, which the receivers filter against getCurrentFileUri(). Both services connect
 * asynchronously, so every helper checks playlist, audioService and audioCacheService for null,
 * and the connection callbacks repeat the UI refresh once each service arrives.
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

/**
 * Fills the hooks of the base activity (title, layout, theme colors, ads, menus) and keeps all
 * player and cache state in fields shared by the listeners, receivers and connection callbacks
 * below.
 */
public class Podcast24917_Episode extends AndromoActivity {

    /**
     * Gates the download, cancel and delete options in onPrepareOptionsMenu and the two download
     * entries of the context menu; nothing in this class changes it.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One AdGate shared by every instance; shouldShowAds asks it whether ads may be shown.
     */
    private static AdGate adsHelper = new AdGate();

    // UI elements

    private SeekBar seekBar;
    /**
     * These views are found lazily by findViewById and then cached; onStop clears statusText and
     * seekBar so they are looked up again after the layout is shown once more.
     */
    private TextView statusText;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ProgressBar downloadProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Used only to restore the status text 4500 ms after a cached file has been deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on each tick of statusBlinker and decides whether the current-time text is shown or
     * hidden on that tick.
     */
    private boolean trackTextVisible;
    /**
     * Kept as the accent color when applyColors(-1) finds no toolbar theme attribute.
     */
    private int accentColor = -536870913;

    /**
     * Set only by applyThemeColors when it is given a value other than -1.
     */
    private int headerColor;

    /**
     * Both listeners are created once and reused; updatePlayPauseButtons switches which of them
     * the buttons container uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Audio service

    int podcastIndex = -1;
    /**
     * May be replaced by the player service's own Playlist instance when both describe the same
     * playlist, so the page and the service then read one current index.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen, -1 while none is shown; saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * The four menu item fields are set in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every update method checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private boolean shareEnabled = true;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Refreshed from PodcastPreferences in each onStart; in playWithMode it decides whether a
     * remote, uncached episode is streamed or downloaded first.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Broadcast manager for events from the AudioService and FileDownloader

    private LocalBroadcastManager broadcastManager;
    /**
     * serviceConnected is set by the connection callback, while playerBindRequested is set before
     * bindService; together they stop onStart from binding twice while a bind is pending.
     */
    private boolean serviceConnected;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean playerBindRequested;
    private FileDownloaderReceiver fileDownloaderReceiver;

    // Audio cache

    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24917_activity_title);
    }

    /**
     * A color of -1 means take the text color from the toolbar theme; if that attribute resolves
     * to 0, the previous accentColor stays. The play and pause icons are tinted with SRC_IN, so
     * each icon keeps its shape and takes the accent color, and each view is null-checked because
     * the controls come from a stub that may not be inflated.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId;
            themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context styledContext = ThemeUtils.getThemedContext(this, themeId);
                accentColor = ThemeUtils.getTextColor(styledContext);
            }
        } else {
            accentColor = color;
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * A header color of -1 leaves both backgrounds as they are; the text color is passed on
     * unchanged, so -1 there makes applyColors fall back to the theme.
     */
    @Override
    protected void applyThemeColors(int headerColor, int textColor) {
        if (headerColor != -1) {
            this.headerColor = headerColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.headerColor);
            }
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.headerColor);
            }
        }
        this.applyColors(textColor);
    }


    /**
     * Compares the playlist's current index, the track the player is on, with the shown track;
     * unlike isCurrentTrackPlaying it does not check that the service holds this playlist.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist and sits on the shown track, whether it is
     * playing, paused or stopped; callers add isPlaying() or isPaused() where they need the state.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * A null or empty file never matches, so a broadcast without a file cannot match the "" that
     * getCurrentFileUri returns when no episode is shown.
     */
    private boolean isCurrentFile(String file) {
        if (file != null && file.length() > 0) {
            String currentFileUri = getCurrentFileUri();
            return file.equals(currentFileUri);
        }
        return false;
    }

    /**
     * The service counts as having this playlist only when isSamePlaylist says so; a bound service
     * playing another playlist gives false.
     */
    private boolean isPlaylistLoaded() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Returns "" when there is no playlist or the index has no item; every receiver compares
     * broadcast URIs against this value.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * A NONE status from the cache, or an unbound cache, is replaced by ifNone. For example, a
     * file with no cache entry while playback runs gives PLAYING, and one already marked
     * DOWNLOADED keeps DOWNLOADED.
     */
    private CacheItem.CacheStatus getCacheStatus(String file, CacheItem.CacheStatus ifNone) {
        CacheItem.CacheStatus status;
        if (audioCacheService != null) {
            status = audioCacheService.getStatus(file);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status == CacheItem.CacheStatus.NONE) {
            status = ifNone;
        }
        return status;
    }


    /**
     * Looks the view up on first use and caches it; does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalText == null)
            timeTotalText = (TextView)findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null)
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Callers use the seekBar field directly after this returns non-null, so the field is only
     * valid once this or setupSeekBar has filled it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows "go to current track" when the service holds this playlist but the playlist's current
     * index differs from the shown one, for example shown track 3 while track 5 plays. The menu is
     * invalidated only when the visibility actually changes, which avoids redrawing it on every
     * broadcast.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistLoaded() && !isCurrentTrack()) {
                    shouldShow = true;
                }
            }
            if (visible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * An episode counts as downloadable when it is remote and has no local file. Download is shown
     * if canDownload also allows it, Cancel only while the status is DOWNLOADING, and Delete when
     * a remote episode has a local file. Without a cache service or playlist all three are hidden.
     * Because invalidating calls onPrepareOptionsMenu, which recomputes these items with its own
     * rules, the menu is invalidated only when something changed.
     */
    private void updateDownloadMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            boolean isDownloadable = false;
            boolean invalidateOptionsMenu = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (!audioCacheService.hasLocalFile(fileUri)) {
                    isDownloadable = true;
                }
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean isVisible = isDownloadable && canDownload(fileUri);
                if (visible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean isVisible = isDownloadable && isDownloading(fileUri);
                if (visible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidateOptionsMenu =true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean isVisible = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (visible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (invalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean invalidateOptionsMenu = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (invalidateOptionsMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * An unbound cache gives false, so Cancel stays hidden until the cache service connects.
     */
    private boolean isDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus result = audioCacheService.getStatus(fileUri);
        return result == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Refuses when the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; any other status,
     * such as NONE, CANCELLED or ERROR, allows a new download. An unbound cache also refuses,
     * which hides the download options until binding ends.
     */
    private boolean canDownload(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Unlike isDownloading this also counts QUEUED, so the options menu and context menu can offer
     * Cancel for a queued file.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus result = audioCacheService.getStatus(fileUri);
        return result == CacheItem.CacheStatus.QUEUED || result == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Unlike getCacheStatus there is no fallback: an unbound cache reports NONE.
     */
    private CacheItem.CacheStatus getDownloadStatus(String fileUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Leaves the status text unchanged while the cache service is unbound.
     */
    private void updateCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUri);
            updateStatusText(status);
        }
    }

    /**
     * STOPPED and READY clear the text; every other status shows its own label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Hides the bar with GONE, so it takes no space until the next progress broadcast makes it
     * visible.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the last position stored in the cache; the value uses the same units as the seek
     * bar, whose max is the duration in seconds times 1000. Does nothing while the cache is
     * unbound.
     */
    private void updateSeekProgress(String fileUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileUri);
            // A stored progress of 0 resets the bar to the start.
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetSeekBar();
            }
        }
    }

    /**
     * Shows free text instead of a status label; the next updateStatusText call overwrites it.
     */
    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * An index with no item changes nothing, not even trackIndex. Otherwise trackIndex is set
     * first, so getCurrentFileUri and the other helpers called below already refer to the new
     * episode.
     */
    private void showTrack(int track)
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                trackIndex = track;
                String title = item.title;
                String artist = "";
                String date = "";
                String description = item.description;

                // A parsable date is shown relative to now with minute resolution and abbreviated
                // forms; an unparsable one is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (pubDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // x_of_y is given a 1-based position: trackIndex 0 in a playlist of 12 passes
                    // 1 and 12.
                    String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView tv;
                tv = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (tv != null) {
                        tv.setText(date);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView)findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description string; an empty string is shown
                    // as it is.
                    if (description != null) {
                        tv.setText(description);
                    } else {
                        tv.setText(getString(R.string.no_description));
                    }
                }

                // artist is never changed from its empty start value in this method, so the else
                // branch runs and the heading, divider and artist text are hidden.
                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                CacheItem.CacheStatus downloadStatus = getDownloadStatus(item.uri);
                // The download bar stays visible only while a download is running;
                // FileDownloaderReceiver shows and updates it from progress broadcasts.
                if (downloadStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds and the seek bar works in thousandths, so 90 seconds sets
                // a max of 90000. With no duration the previous max and total text stay.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Runs after the max is set, because SeekBar clamps progress to its current max
                // and a stale max would cut the restored position short.
                updateSeekProgress(item.uri);

                // Refresh the menu items and the player controls only after trackIndex has
                // changed, because each of these reads it.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncPlaybackState();

                // Label for analytics, built from the activity name found for podcastIndex.
                String analyticsFormat = "Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")";
                Analytics.logEvent(analyticsFormat, "Show Track", title);
            }
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling in AudioServiceReceiver but reads the service's present
     * state, so a page opened mid-playback shows the right buttons and status. The buttons follow
     * audioService.isPlaying() without checking that the service is on this track.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startStatusBlink();
                // With no cache entry the label falls back to PLAYING; a cached status such as
                // DOWNLOADED is shown instead.
                updateStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopStatusBlink();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                startStatusBlink();
                updateStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                            showStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }


    /**
     * serviceRef may give null, in which case the callback returns with serviceConnected still
     * false. Otherwise the service playlist is reconciled: an empty service gets this playlist, an
     * equal one replaces this page's instance so both share state, and a different one is replaced
     * only when it is not preparing, playing or paused, so other playback is not interrupted.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
                return;
            serviceConnected = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 2 matches the PLAYER_TYPE extra sent with every play intent here
                    // and the player type that the receiver and the else branch below accept.
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The service is now known, so the goto and download items must be recomputed.
                supportInvalidateOptionsMenu();
                // If the shown track is the paused current item, stopStatusBlink starts the
                // blinking time display that marks a pause.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameAs(audioService.getCurrentItem())) {
                        stopStatusBlink();
                    }
                }
            } else {
                // With no playlist of its own, the page adopts the service's playlist only if the
                // player type is 2 and the playlist's owner matches this activity by class name or
                // by ownerName, then shows its current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityName = Podcast24917_Episode.this.getClass().getName();
                    if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        // Called only when the service goes away unexpectedly; playerBindRequested is not cleared
        // here, while startAudioService checks only serviceConnected and binds again.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Does nothing unless trackIndex is valid. The playlist is given to the service first, so the
     * TRACK_INDEX sent in the intent refers to it. Local files and assets play at once; a remote
     * non-live episode plays its cached copy if present, otherwise it is streamed in STREAM mode
     * or downloaded with a later start. An episode that is neither local, asset nor remote
     * non-live starts nothing here.
     */
    private void playWithMode(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item == null)
                return;

            Context context = getApplicationContext();
            Intent intent;

            if (item.isLocalFile() || item.isAsset()) {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                // The seek bar position is sent as SEEK_TO and also stored in the cache, so a
                // later start of this file resumes from the same point.
                int seekPosition = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, seekPosition);
                }
                updateStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioService(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {

                if (audioCacheService != null) {
                    if (audioCacheService.hasLocalFile(item.uri)) {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        CacheItem.CacheStatus status;
                        if (audioService != null) {
                            // If the service is already on this file and streaming it, the status
                            // says STREAMING even though a local copy now exists; otherwise
                            // PLAYING.
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                        } else {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                        updateStatusText(status);
                        startAudioService(intent);
                    } else if (playMode == PlayMode.STREAM) {
                        intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        CacheItem.CacheStatus status;
                        if (audioService != null) {
                            if (isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                        } else {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                        updateStatusText(status);
                        startAudioService(intent);
                    } else if (canDownload(item.uri)) {
                        String fromUri = item.uri;
                        if (fromUri != null) {
                            if (fromUri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCacheService.setProgress(item.uri, getSeekPosition());
                                    boolean success = audioCacheService.startDownload(fromUri, true);
                                    if (!success) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } else {
                    // A remote episode cannot be played without the cache service, because only it
                    // can tell whether a local copy exists.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    /**
     * startService keeps the player running after this activity unbinds; the bind is needed only
     * until the connection exists. Once connected, setupSeekBar runs at once; otherwise
     * playerConnection's callback runs it when binding ends.
     */
    private void startAudioService(Intent intent) {

        startService(intent);

        if (!serviceConnected) {
            playerBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Pauses only when the service holds this playlist on the shown track. The cache is marked
     * PAUSED before the PAUSE intent, so the stored status is already right when the state
     * broadcast comes back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && isPlaylistLoaded() && audioService.trackIndex == trackIndex) {

            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            }

            Context context = getApplicationContext();
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, context, AudioService.class);
            startService(intent);
        }
    }

    /**
     * Exactly one of the two buttons is visible, and the container's click does the opposite of
     * the current state: pause while playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets only the position and the time text; the max and total time stay.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again instead of using getSeekBar, and returns without change
     * when it is missing or the service is unbound. When the service is prepared on this track it
     * takes duration and position from the service and starts the one-second updater if playing;
     * otherwise it restores the cached position. The change listener is installed anew on each
     * call.
     */
    private void setupSeekBar() {

        boolean isPlaylistiTEM = false;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                isPlaylistiTEM = true;
            }

            if (audioService.isPrepared() && isPlaylistiTEM) {
                // getDuration and getPosition are in the same units as the seek bar progress and
                // are formatted with the same TimeFormatter.format.
                this.seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                String progressString = "0:00";
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    progressString = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(progressString);
                int duration = audioService.getDuration();
                setTotalTimeText((duration > 0) ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // The updater starts only while playing; it reposts itself each second until
                    // playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Set seek position from cache
                AudioItem item;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    String progressString = "0:00";
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        progressString = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progressString);
                } else {
                    // With no cache or item only the bar is reset; the current-time text keeps its
                    // previous value.
                    seekBar.setProgress(0);
                }
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls, such as those from progressUpdater, arrive
                    // with fromUser false and are ignored here.
                    if (fromUser) {
                        // Nothing happens while the service is unbound. When the service is on
                        // this track it seeks at once; for any other track the new position is
                        // only stored in the cache, and playWithMode later starts from the seek
                        // bar value.
                        if (audioService != null) {
                            if (playlist != null && isPlaylistLoaded() && audioService.trackIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = false;

            // Shows Pause only when the service is playing this track, not just any track.
            if (audioService.isPlaying() && isPlaylistiTEM) {
                isPlaying = true;
            }
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Runs once a second while the service plays: it updates the bar and time only when the
     * service holds this playlist on the shown track. It reposts only while playing, so a pause
     * ends the loop after one last update, and a null seekBar after onStop ends it too;
     * setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {

            if (seekBar != null) {
                if (audioService != null) {

                    if ((audioService.isPlaying() || audioService.isPaused())) {
                        boolean playlistIsIndexed = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentIndex = playlistIsIndexed && audioService.trackIndex == trackIndex;
                        if (playlistIsIndexed && currentIndex) {
                            int currentPosition = audioService.getPosition();
                            if (currentPosition > 0) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTimeText(TimeFormatter.format(currentPosition));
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
            }
        }
    };

    /**
     * STATE_CHANGED is applied only when the player type is 2, the playlist's current index is the
     * shown track and the broadcast item matches it; every other state change resets this page to
     * idle. Position updates are matched by file URI, and a track change is followed only while
     * the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int audioIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                boolean same = false;

                if (audioIndex == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {

                    same = true;

                    // stateName must be the name of a PlaybackState constant; Enum.valueOf throws
                    // for null or unknown names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startStatusBlink();
                        updateStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopStatusBlink();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        updateStatusText(getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startStatusBlink();
                        // Show buffering while a remote file is not cached
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote()) {
                                    if (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri)) {
                                        showStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // The goto item is refreshed only when playback starts on this track.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }

                // A broadcast about another item or player type makes this page look idle:
                // position 0, Play button shown and the time display steady.
                if (!same) {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        String seekPositionText = TimeFormatter.format(seekPosition);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(seekPositionText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fromUri, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // The local variable shadows the field, hence the qualified name for the shown
                // track; showTrack runs only when the index differs.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (isPlaylistLoaded() && trackIndex != Podcast24917_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Ignored while unbound; otherwise the status shows the ERROR label until the next
                // state or status update.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible; until
     * setCurrentTimeText has cached timeCurrentText, ticks do nothing.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {

        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(trackTextVisible ? View.VISIBLE : View.INVISIBLE);
                trackTextVisible = !trackTextVisible;
            }
        }
    });

    // Starts blinking the current time, used while playback is paused
    private void stopStatusBlink() {
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    // Stops blinking and shows the current time
    private void startStatusBlink() {
        // Both checks must pass: until timeCurrentText has been cached, this call leaves the
        // blinker running.
        if (statusBlinker != null && timeCurrentText != null) {
            statusBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the cache file "audio_cache.dat" and then merges "Podcast24917_cache.dat" into it;
     * AudioCacheServiceReceiver accepts LOADED only for these two names. The cached seek position
     * is applied only when the player is not on this track, so it cannot overwrite a live
     * position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            // Marked bound even when serviceRef gives null, so onStop still unbinds.
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24917_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isCurrentFile = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (audioService == null || !isCurrentFile) {
                            updateSeekProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Every action is applied only when the broadcast's FROM_URI equals the shown episode's URI.
     * PROGRESS with a known total shows "x of y" and fills the bar; an unknown total (0) shows
     * only the downloaded size.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    if (totalBytes > 0) {
                        String progress = TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusMessage(progress);
                        // TimeFormatter.toProgressUnits turns the byte counts into ints for the
                        // ProgressBar, whose max and progress are ints.
                        int intProgressBytes = TimeFormatter.toProgressUnits(progressBytes);
                        int intTotalBytes = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(intTotalBytes);
                            downloadProgress.setProgress(intProgressBytes);
                            // The bar hides itself once progress reaches the total, for example
                            // when progressBytes equals totalBytes.
                            downloadProgress.setVisibility((intProgressBytes < intTotalBytes) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progress = TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        showStatusMessage(progress);
                    }

                    updateDownloadMenuItems();
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message from the downloader is shown as text;
                        // otherwise the generic ERROR label.
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * Except for LOADED, every action applies only when FROM_URI (FILE for STATUS_CHANGE) equals
     * the shown episode's URI. A finished or already cached download records DOWNLOADED together
     * with the live position when the player is on this track, and the status alone otherwise.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files that this activity selects and merges refresh the
                    // menu.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24917_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if (fromUri != null && audioCacheService != null && playlist != null) {
                        // -1 marks "no player service on this track"; in that case only the status is
                        // stored.
                        int progress = -1;
                        if (isCurrentTrackPlaying()) {
                            progress = audioService.getPosition();
                        }
                        if (progress != -1) {
                            audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {

                    // The deleted message stays for 4500 ms; then the status is rebuilt from the
                    // player state or, when not playing or paused, from the cache, and the menu is
                    // refreshed.
                    showStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24917_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        showStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String value = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (value != null) {
                        // The STATUS extra must be a CacheStatus constant name; Enum.valueOf
                        // throws on anything else.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(value);
                        updateStatusText(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Loads the base class ads, then a banner into contentAdLayout.
     */
    @Override
    public void loadAds() {
        super.loadAds();

        LinearLayout adView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adView);
    }


    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    /**
     * The decision is left to the shared AdGate, with "none" as the second argument.
     */
    @Override
    protected boolean shouldShowAds() {
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Plays in the mode read from preferences in onStart and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playWithMode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24917");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Adds an entry only if the menu has no item with that id yet, so repeated calls cannot
     * duplicate it.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int resourceId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, resourceId);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Key read back by onCreate to restore the shown episode.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Reused instances get the new intent: the manager's playlist replaces the current one when
     * there is one, and a TRACK_INDEX of -1 keeps the episode already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);

            Playlist mostRecentPlaylist = Podcast24917_PlaylistManager.getCurrentPlaylist();
            if (mostRecentPlaylist != null) {
                playlist = mostRecentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Recomputes visibility each time the menu is prepared. Goto is shown when the service holds
     * this playlist and its current index is valid and differs from the shown one. Unlike
     * updateDownloadMenuItems, Cancel here is shown for queued files too, and all download items
     * are hidden when downloadsEnabled is false.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistIsIndexed = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(playlistIsIndexed && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()) {
                if (!audioCacheService.hasLocalFile(fileUri)) {
                    isDownloadable = true;
                }
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fileUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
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

    /**
     * The item references are kept so visibility can be changed later without the Menu. When
     * sharing is on the share item is pinned to the action bar with its icon; otherwise it is
     * removed. The base class finishes the menu through createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        MenuItem shareItem;

        if (shareEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Share builds "title (artist, album, date) uri", skipping parts that are missing; a date that
     * does not parse adds nothing. For example title "Ep 1", artist "A" and no album gives "Ep 1
     * (A, <date>) <uri>". With no playlist the page title is shared, and with a playlist but no
     * item the text is empty.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                // Launch preferences
                intent = new Intent(Podcast24917_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share:

                String text = "";
                String listeningToText = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String itemArtist = audioItem.artist;
                        String itemAlbum = audioItem.album;
                        String itemDate = audioItem.date;

                        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                        boolean hasDate = itemDate != null && itemDate.length() > 0;

                        text += itemTitle;
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";
                            if (hasArtist) {
                                text += itemArtist;
                                if (hasAlbum) {
                                    text += ", " + itemAlbum;
                                }
                                if (hasDate) {
                                    Date pubdate = DateParser.parse(itemDate);
                                    if (pubdate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, pubdate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += itemAlbum;
                                if (hasDate) {
                                    Date pubdate = DateParser.parse(itemDate);
                                    if (pubdate != null) {
                                        text += ", " + DateUtils.formatDateTime(this, pubdate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubdate = DateParser.parse(itemDate);
                                if (pubdate != null) {
                                    text += DateUtils.formatDateTime(this, pubdate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += audioItem.uri;
                    }
                } else {
                    text = listeningToText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(intent);
                return true;
            case R.id.download:
                // When the cache is unbound the same request goes as a DOWNLOAD intent with
                // AUTOPLAY false, so the command also works before binding ends.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            // Cancel works only while the cache is bound; no intent is sent otherwise.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            // Rewind seeks the service to 0 and clears the stored position of the playlist's
            // current item, which is the one the service plays; the bar is reset only when that
            // item is the shown track.
            case R.id.rewind:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && (isCurrentTrackPlaying())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // STOP is sent only when the service holds this playlist.
                if (isPlaylistLoaded()) {
                    Context context = getApplicationContext();
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, context, AudioService.class);
                    startService(intent);
                }
                return true;
            // Jumps to the playlist's current index; -1 means nothing is current and shows a toast
            // instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inflates the controls into the stub and wires play, pause and the container for clicks and
     * long-press context menus. It finds this podcast's index, restores the saved track and sets
     * the banner, music volume stream and theme text color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24917_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        // The activity index is looked up by this podcast's class name and used in analytics
        // labels.
        if (podcastIndex == -1) {
            String className = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24917";
            podcastIndex = AppUtils.getActivityIndex(this, className);
        }

        // Restore reference to current playlist

        if (savedInstanceState != null) {
            // Only trackIndex is restored; the playlist is normally still null here, so onStart
            // shows the restored track once it has fetched the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24917_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout adView = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adView);

        // While this activity is in front, the volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyColors to use the toolbar theme's text color.
        applyColors(-1);

    }

    /**
     * Built only while the cache and playlist are present. A remote episode without a local copy
     * gets the download, cancel, stream, pause and stop entries that its status allows; any other
     * episode gets play, pause and stop. Rewind and Delete follow for both. Ids 11 to 19 match the
     * cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {
                if (downloadsEnabled && canDownload(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                // Stream is offered only when the file is not streaming, downloading, downloaded,
                // playing or paused.
                if (getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.NONE) != CacheItem.CacheStatus.STREAMING && getDownloadStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADING && getDownloadStatus(getCurrentFileUri()) != CacheItem.CacheStatus.DOWNLOADED && getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.NONE) != CacheItem.CacheStatus.PLAYING && getCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.NONE) != CacheItem.CacheStatus.PAUSED) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }


            } else {
                // With the service unbound isCurrentTrackPlaying is false, so the check ends
                // before isPlaying and Play is always added.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                           addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered whenever the bar is past 0, even if the service is on another
            // track; the action itself checks isPlaylistLoaded.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Ids are the ones added in onCreateContextMenu; the download, delete and cancel cases act as
     * the options menu's.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: // Download and then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Each PendingIntent gets a new request code, so intents built for
                        // different downloads do not replace one another.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast24917.buildPendingPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // When the cache is unbound, a DOWNLOAD intent carries AUTOPLAY true
                            // and the PendingIntent to send once the file is ready.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24917");
                    }
                }
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // Cancel
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 14: // Stream
                // Stream ignores the play mode preference and always streams.
                playWithMode(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24917");
                return true;
            case 15: // Play
                playWithMode(playMode);

                Analytics.logEvent("Podcast Episode", "Play", "Podcast24917");

                return true;
            case 16: // Pause
                // Pause is repeated only if the service is still on this track when the entry is
                // chosen.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                if (isPlaylistLoaded()) {
                    Context context = getApplicationContext();
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, context, AudioService.class);
                    startService(intent);
                }
                return true;
            case 18: // Rewind
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && (isCurrentTrackPlaying())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        // Stopping the blinker ends its tick callbacks once the activity is gone.
        statusBlinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fetches the playlist if missing and shows the saved track or the one in the intent, then
     * reads the play mode. It binds both services unless a bind is pending and registers the three
     * receivers, which are created once per start/stop cycle. The final setupSeekBar does nothing
     * while the player service is unbound; its connection callback repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null)
            playlist = Podcast24917_PlaylistManager.getCurrentPlaylist();

        // Refresh UI

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // Bind the service to be able to communicate with it

        if (!serviceConnected && !playerBindRequested) {
            // Marked before binding so a second onStart before the callback does not bind again;
            // the player is only bound here, not started.
            playerBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after this
            // activity unbinds in onStop.
            startService(intent);
            // BIND_ADJUST_WITH_ACTIVITY lets the service's importance follow whether this activity
            // is visible.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if (cacheServiceBound && audioCacheService != null) {
            // Already bound: select the shared cache and merge this podcast's file again, as the
            // connection callback does.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24917_cache.dat");
        }

        // Listen for pertinent broadcast events from the audio service

        if (audioServiceReceiver == null) {

            // Actions handled by AudioServiceReceiver; NOW_PLAYING_TEXT_CHANGED is received but
            // changes nothing.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for pertinent broadcasts from the file downloader service

        if (fileDownloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Listen to broadcast events from the audio cache service

        if (audioCacheServiceReceiver == null) {

            // Actions handled by AudioCacheServiceReceiver; LOADED and DOWNLOADING are not in this
            // filter.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Set UI elements to current state

        setupSeekBar();

    }



    @Override
    public void onStop() {
        // The cache save is requested first, while audioCacheService still refers to the bound
        // service.
        super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the services

        if (serviceConnected) {
            // Clearing the flags and references lets the next onStart bind again and stops helpers
            // from calling services that are no longer bound.
            unbindService(playerConnection);
            serviceConnected = false;
            playerBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Stop listening to any broadcasts

        if (audioServiceReceiver != null) {
            // Receivers are nulled after unregistering, so onStart registers fresh ones.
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

        // Dropping the cached views forces fresh lookups; a null seekBar also ends progressUpdater
        // on its next tick.
        statusText = null;
        seekBar = null;
    }
}
