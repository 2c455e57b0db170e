/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, cancel or delete its audio. Playback is driven by sending action intents to a bound
 * AudioService, while downloads and saved listening positions go through a bound
 * AudioCacheService; both are bound in onStart and released in onStop. Three local broadcast
 * receivers carry state, position and download changes back into the status line, seek bar,
 * play/pause buttons and options menu, and each one first checks that the change concerns the
 * episode on screen. The playlist and trackIndex fields together pick that episode, so most
 * helpers read it through playlist.getItem(trackIndex) and quietly do nothing when either is
 * missing.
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
 * The two service references are null whenever the matching service is not bound, so nearly every
 * method checks them before use. Views are looked up lazily and cached in fields, and onStop
 * clears some of these so they are found again on the next start.
 */
public class Podcast24809_Episode extends AndromoActivity {
    /**
     * Shared by every instance and never changed here. When false, onCreateContextMenu leaves out
     * the download entries and onPrepareOptionsMenu hides the download, cancel and delete options
     * items.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so all instances of this screen share one gate; shouldShowAds asks it whether ads
     * may appear.
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();
    /**
     * Set when a bind to AudioService is requested and cleared only in onStop, so onStart does not
     * issue a second bind while a connection is still pending or already open.
     */
    private boolean serviceBinding;
    private AudioService audioService;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Flipped by the blink runnable on each tick, so the current-time label alternates between
     * visible and invisible while the BlinkTimer runs.
     */
    private boolean timeTextVisible;
    private int headerColor;
    /**
     * Stays -1 until onCreate looks up this podcast's activity index; showTrack uses it to build
     * the analytics category.
     */
    int podcastId = -1;
    /**
     * -1 means no episode is shown. showTrack sets it only after the playlist returns an item for
     * the index, and onSaveInstanceState stores it under "Track" so a recreated activity can show
     * the same episode.
     */
    private int trackIndex = -1;
    private boolean showShareOption = true;
    /**
     * Used by the play button and the play context item; onStart replaces this default with the
     * mode stored in PodcastPreferences.
     */
    private PlayMode preferredSource = PlayMode.STREAM;
    /**
     * A Handler built with no arguments posts to the Looper of the thread that creates the
     * activity. Here it runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    /**
     * Accent used for the play/pause icons and the episode text labels. applyAccentColor may
     * replace it with the toolbar theme's text color or with a theme-supplied color.
     */
    private int accentColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    /**
     * These stay null until onCreateOptionsMenu runs, so updateGoToTrackItem, updateCacheMenuItems
     * and onPrepareOptionsMenu check each one before toggling its visibility.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up on first use. statusText and seekBar are reset to null in onStop, which forces a
     * fresh findViewById after the activity restarts.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * True only once onServiceConnected has obtained a non-null AudioService; cleared again by
     * onServiceDisconnected and onStop.
     */
    private boolean serviceBound;

    /**
     * Lets a cache-side status win over a player-derived fallback. For example, a status of
     * STREAMING for the file is returned as is, while NONE, or no cache service at all, yields the
     * fallback such as PLAYING or STOPPED.
     */
    private CacheItem.CacheStatus preferCacheStatus(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
        return (status != CacheItem.CacheStatus.NONE) ? status : fallback;
    }

    /**
     * An accent of -1 means "not supplied": the color is then read from the text color of the
     * theme referenced by toolbar_theme. If that attribute resolves to 0, the field keeps its
     * current value. The chosen color is then tinted onto the play and pause icons and set on five
     * text labels, and any view missing from the layout is skipped.
     */
    private void applyAccentColor(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (resId != 0)
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        } else {
            this.accentColor = accentColor;
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);

        TextView label = (TextView) findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(this.accentColor);
        label = (TextView) findViewById(R.id.status_text);
        if (label != null)
            label.setTextColor(this.accentColor);
        label = (TextView) findViewById(R.id.time_total);
        if (label != null)
            label.setTextColor(this.accentColor);
        label = (TextView) findViewById(R.id.track_text);
        if (label != null)
            label.setTextColor(this.accentColor);
        label = (TextView) findViewById(R.id.date_text);
        if (label != null)
            label.setTextColor(this.accentColor);
    }

    /**
     * startService runs first so that the service receives the PLAY intent even when it is not yet
     * bound. If no binding exists, one is requested and setupSeekBar runs later from
     * onServiceConnected. If already bound, that callback will not fire again, so the seek bar is
     * set up here directly.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (!this.serviceBound) {
            this.serviceBinding = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adding an item only when its id is missing keeps each entry from appearing twice, even if
     * the menu already holds that id.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int resId) {
        if (menu.findItem(itemId) == null)
            menu.add(Menu.NONE, itemId, Menu.NONE, resId);
    }

    /**
     * STOPPED and READY clear the status line instead of showing a label. Every other status shows
     * the label that the CacheItem.CacheStatus constant supplies for this context.
     */
    private void setCacheStatusText(CacheItem.CacheStatus cacheStatus) {
        if (this.statusText == null)
            this.statusText = (TextView) findViewById(R.id.status_text);
        if (this.statusText != null) {
            if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
                this.statusText.setText("");
            else
                this.statusText.setText(cacheStatus.getLabel(this));
        }
    }

    /**
     * Picks a route for the shown track. Local files and assets play directly. Live streams and
     * other non-remote items are ignored. Remote items need the cache service: a file already
     * cached plays from disk, PlayMode.STREAM plays over the network, and any other mode asks the
     * cache to download. Nothing happens without a playlist or with an out-of-range trackIndex.
     * The bound service, if any, is handed this playlist first so the TRACK_INDEX extra refers to
     * the right list.
     */
    private void startPlayback(PlayMode playMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                // Player type 2 is the value that AudioServiceReceiver and onServiceConnected
                // compare against when deciding whether playback belongs to this screen.
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }

            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem == null)
                return;

            if (audioItem.isLocalFile() || audioItem.isAsset()) {
                // local file
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                // Playback starts from wherever the seek bar sits, for example 65000 after a drag,
                // and the same value is saved as the item's progress so the cache remembers the
                // resume point.
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                if (this.audioCacheService != null)
                    this.audioCacheService.setProgress(audioItem.uri, seekTo);

                setCacheStatusText(CacheItem.CacheStatus.PLAYING);

                startPlaybackService(intent);
                return;
            }

            // Live streams and items that are neither local, asset nor remote end here, so no PLAY
            // intent is sent for them.
            if (audioItem.isLiveStream() || !audioItem.isRemote())
                return;

            // Every remaining route needs the cache service, either to check for a cached copy or
            // to record progress, so without it the user only sees an error toast.
            if (this.audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (this.audioCacheService.hasLocalFile(audioItem.uri)) {
                // cached file
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                this.audioCacheService.setProgress(audioItem.uri, seekTo);

                // If the service is already streaming this same URI, the label stays STREAMING
                // even though a cached copy now exists; otherwise PLAYING is shown.
                setCacheStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                startPlaybackService(intent);
                return;
            }

            if (playMode == PlayMode.STREAM) {
                // stream
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                this.audioCacheService.setProgress(audioItem.uri, seekTo);

                // Mirrors the cached case: if the service is already playing this URI from a local
                // file, PLAYING is shown, otherwise STREAMING.
                setCacheStatusText(this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                startPlaybackService(intent);
                return;
            }

            // download then play
            if (!canStartDownload(audioItem.uri))
                return;

            {
                // canStartDownload has already refused queued, downloading, downloaded and playing
                // items. This block also stops a download of a null or empty URI.
                String fromUri = audioItem.uri;
                if (fromUri == null || fromUri.length() <= 0)
                    return;
            }

            // File storage
            if (!StorageUtils.isExternalStorageAvailable()) {
                // A download needs external storage, so the request stops here with a toast when
                // it is not available.
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }

            // The seek position is saved before the download starts, so playback can later resume
            // from where the bar was.
            this.audioCacheService.setProgress(audioItem.uri, getSeekPosition());
            if (!this.audioCacheService.startDownload(audioItem.uri, true))
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only one of the play and pause buttons is visible at a time. The click listener on the
     * surrounding buttons view is swapped to match, so tapping anywhere in that area does the
     * opposite of the current state.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);

        if (this.buttonsView != null)
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);

        if (this.playButton != null)
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (this.pauseButton != null)
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts playback in the preferred mode and logs a fixed analytics event, even when
     * startPlayback ends up doing nothing.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(preferredSource);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24809");
        }
    }

    /**
     * pausePlayback ignores the tap unless the service is on this playlist and this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Built once per activity and reused, so updatePlayPauseButtons can swap the same two
     * instances onto the buttons view.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * False when no cache service is bound. Otherwise a download may start for any status except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example NONE or CANCELLED return true,
     * while an item already DOWNLOADED returns false.
     */
    private boolean canStartDownload(String fromUri) {
        if (this.audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(fromUri);
        return  cacheStatus != CacheItem.CacheStatus.QUEUED &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                cacheStatus != CacheItem.CacheStatus.PLAYING;

    }

    /**
     * Sets trackIndex and refreshes every episode field for it, then aligns the cache status,
     * download bar, seek bar, menu items and play/pause state. An index the playlist returns no
     * item for leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int trackIndex) {
        if (this.playlist == null)
            return;

        AudioItem audioItem = this.playlist.getItem(trackIndex);
        if (audioItem == null)
            return;

        this.trackIndex = trackIndex;

        String title = audioItem.title;
        String description = audioItem.description;
        String pubDate = audioItem.date;
        String dateText = "";
        // A parsable date becomes relative text with a minimum resolution of one minute (1000 * 60
        // ms) and abbreviated units. A date that does not parse is shown as the raw string, and a
        // null or empty date hides the date label.
        if (pubDate != null && pubDate.length() > 0) {
            Date date = DateParser.parse(pubDate);
            Date now = new Date();
            if (date != null)
                dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 1000 * 60, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_ALL).toString();
            else
                dateText = pubDate;
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null)
            tv.setText(title);
        tv = (TextView) findViewById(R.id.track_text);
        // Positions are shown counted from one: trackIndex 0 in a five-item playlist passes 1 and
        // 5 to the x_of_y string.
        if (this.trackIndex != -1 && this.playlist != null) {
            String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
            if (tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (tv != null) {
                tv.setText(dateText);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null)
                tv.setVisibility(View.GONE);
        }
        tv = (TextView) findViewById(R.id.description_text);
        // A null description falls back to the no_description string, while an empty description
        // is shown as empty.
        if (tv != null)
            tv.setText(description == null ? getString(R.string.no_description) : description);

        tv = (TextView) findViewById(R.id.artist_text);
        View ll = findViewById(R.id.artist_line);
        TextView hd = (TextView) findViewById(R.id.artist_heading);
        String artists = "";
        if (artists.length() > 0) {
            if (hd != null)
                hd.setVisibility(View.VISIBLE);
            if (ll != null)
                ll.setVisibility(View.VISIBLE);
            if (tv != null) {
                tv.setText(artists);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (hd != null)
                hd.setVisibility(View.GONE);
            if (ll != null)
                ll.setVisibility(View.GONE);
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        // The download bar is hidden unless this item is still DOWNLOADING, so a bar left over
        // from the previously shown track does not stay visible.
        updateCacheStatus(audioItem.uri);
        if (getCacheStatus(audioItem.uri) != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();

        // Seconds become the seek bar maximum multiplied by 1000: a duration of 90 gives a maximum
        // of 90000. A duration of zero or less leaves the total time text and the maximum as they
        // were.
        if (audioItem.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null)
                seekBar.setMax(audioItem.duration * 1000);
        }
        updateSeekProgressFromCache(audioItem.uri);

        // These three run after trackIndex is set because each reads the shown item through it;
        // syncPlaybackState returns at once when no AudioService is bound.
        updateGoToTrackItem();
        updateCacheMenuItems();
        syncPlaybackState();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);
    }

    /**
     * False both when no cache service is bound and when the item is merely QUEUED.
     */
    private boolean isDownloading(String fromUri) {
        return this.audioCacheService == null ? false : this.audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used where queued items must count too, such as offering cancel in the context menu and in
     * onPrepareOptionsMenu.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (this.audioCacheService == null)
            return false;

        CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(fromUri);
        return cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A null or empty URI never matches, and getCurrentFileUri returns "" when nothing is shown,
     * so broadcasts are ignored until an episode is displayed.
     */
    private boolean isCurrentFile(String fromUri) {
        return fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri());
    }

    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        return this.audioCacheService != null ? this.audioCacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    private void setStatusText(String text) {
        if (this.statusText == null)
            this.statusText = (TextView) findViewById(R.id.status_text);
        if (this.statusText != null)
            this.statusText.setText(text);
    }

    /**
     * Does nothing when no cache service is bound, so the status line keeps its previous text.
     */
    private void updateCacheStatus(String fromUri) {
        if (this.audioCacheService != null)
            setCacheStatusText(this.audioCacheService.getStatus(fromUri));
    }

    /**
     * A saved progress above zero moves the seek bar and time label there, for example 30000 gives
     * the time text for 30000. Zero or missing progress resets both to the start. Nothing changes
     * when no cache service is bound.
     */
    private void updateSeekProgressFromCache(String fromUri) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(fromUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(timeText);
    }

    /**
     * Caches the lookup; onStop clears the field, so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        return this.seekBar;
    }

    /**
     * True when the bound service holds the same playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Compares the playlist's own current index with the shown track, without consulting the
     * service.
     */
    private boolean isCurrentTrackSelected() {
        return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
    }

    /**
     * Stricter than isPlaylistPlaying: it also needs the service's trackIndex to be the shown
     * track, which is what pause, rewind and the context menu rely on.
     */
    private boolean isTrackPlaying() {
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                this.audioService.trackIndex == this.trackIndex);
    }

    /**
     * Runs under the same test as isTrackPlaying. The cache entry is marked PAUSED before the
     * PAUSE intent is sent, so the cache status is already PAUSED when the service reports its
     * state change.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex) {
            if (this.audioCacheService != null)
                this.audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Reads the seek bar's progress, or 0 when the layout has no seek bar, as the position to
     * start or resume from.
     */
    private int getSeekPosition() {
        return (getSeekBar() != null) ? this.seekBar.getProgress() : 0;
    }

    /**
     * Returns "" rather than null when there is no playlist or no item at trackIndex, so callers
     * can compare it with equals safely.
     */
    private String getCurrentFileUri() {
        if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null)
                return audioItem.uri;
        }
        return "";
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null)
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (this.downloadProgress != null)
            this.downloadProgress.setVisibility(View.GONE);
    }

    /**
     * The go-to-current-track item is shown when the service is bound, a track is shown, the
     * service is on this playlist and the playlist's current index differs from the shown track.
     * The menu is invalidated only when that visibility actually changes, which avoids rebuilding
     * it on every call.
     */
    private void updateGoToTrackItem() {
        if (this.goToCurrentTrackItem == null)
            return;

        boolean toVisible = this.goToCurrentTrackItem.isVisible();
        boolean visible = (    audioService != null && trackIndex != -1 &&
                              isPlaylistPlaying() && !isCurrentTrackSelected() );

        if (toVisible != visible) {
            this.goToCurrentTrackItem.setVisible(visible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Keeps the download, cancel and delete items in line with the shown item's cache state, and
     * rebuilds the menu once if any of them changed. Without a cache service or a playlist, all
     * three are hidden. Delete is offered for remote items whose file is on disk.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;

        if (this.audioCacheService != null && this.playlist != null) {
            String fromUri = getCurrentFileUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            // Only remote items not yet on disk are offered download or cancel here.
            boolean downloadable = (audioItem != null && audioItem.isRemote() && !this.audioCacheService.hasLocalFile(fromUri));

            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean vis = (downloadable && canStartDownload(fromUri));
                if (visible != vis) {
                    this.downloadItem.setVisible(vis);
                    invalidate = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                boolean vis = (downloadable && isDownloading(fromUri));
                if (visible != vis) {
                    this.cancelDownloadItem.setVisible(vis);
                    invalidate = true;
                }
            }

            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean vis = (audioItem != null && audioItem.isRemote() && this.audioCacheService.hasLocalFile(getCurrentFileUri()));
                if (visible != vis) {
                    // This branch runs only when the current visibility differs from vis, so
                    // setting the opposite of the current value gives the same result as setting
                    // vis.
                    this.deleteItem.setVisible(!visible);
                    invalidate = true;
                }
            }


            if (invalidate)
                supportInvalidateOptionsMenu();
        } else {
            if (this.downloadItem != null) {
                if (this.downloadItem.isVisible()) {
                    this.downloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                if (this.cancelDownloadItem.isVisible()) {
                    this.cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (this.deleteItem != null) {
                if (this.deleteItem.isVisible()) {
                    this.deleteItem.setVisible(false);
                    invalidate = true;
                }
            }

            if (invalidate)
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the buttons, blink and status line from the bound service's state, for use when the
     * screen shows a track without a fresh broadcast. It does nothing without a bound service, and
     * any other state only updates the buttons.
     */
    private void syncPlaybackState() {
        if (this.audioService == null)
            return;

        updatePlayPauseButtons(this.audioService.isPlaying());

        AudioService.PlaybackState state = this.audioService.getState();

        // Playing and Stopped let the cache's own status override the label, so for example a file
        // still DOWNLOADING keeps showing that. Paused always shows PAUSED.
        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            startTimeBlink();
            setCacheStatusText(preferCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            setCacheStatusText(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startTimeBlink();
            setCacheStatusText(preferCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            startTimeBlink();
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                if (audioItem != null && audioItem.isRemote()) {
                    if ((this.audioCacheService == null) || !this.audioCacheService.hasLocalFile(audioItem.uri))
                        setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Handles state, position, track and error broadcasts from AudioService. It is registered in
     * onStart and unregistered in onStop, so updates only arrive while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A state change applies here only when it comes from player type 2 and its item
                // is the current item of a playlist whose current index is the shown track. The
                // STATE extra must name a PlaybackState constant, because valueOf throws for a
                // null or unknown name. Any other state change resets this screen to
                // stopped-looking controls.
                if (playerType == 2 && Podcast24809_Episode.this.playlist != null && currentItem != null && Podcast24809_Episode.this.playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(Podcast24809_Episode.this.playlist.getCurrentItem())) {
                    // ignore playing notification for other episodes

                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                    Podcast24809_Episode.this.updatePlayPauseButtons(ps == AudioService.PlaybackState.Playing);

                    if (ps == AudioService.PlaybackState.Playing) {
                        Podcast24809_Episode.this.setupSeekBar();
                        Podcast24809_Episode.this.startTimeBlink();
                        setCacheStatusText(preferCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (ps == AudioService.PlaybackState.Paused) {
                        Podcast24809_Episode.this.stopTimeBlink();
                        setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (ps == AudioService.PlaybackState.Stopped) {
                        Podcast24809_Episode.this.resetProgress();
                        Podcast24809_Episode.this.startTimeBlink();
                        setCacheStatusText(preferCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (ps == AudioService.PlaybackState.Preparing) {
                        Podcast24809_Episode.this.startTimeBlink();
                        if (Podcast24809_Episode.this.playlist != null) {
                            AudioItem ai = Podcast24809_Episode.this.playlist.getItem(trackIndex);
                            if (ai != null && ai.isRemote()) {
                                if ((Podcast24809_Episode.this.audioCacheService == null) || !Podcast24809_Episode.this.audioCacheService.hasLocalFile(ai.uri))
                                    setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    // The go-to-track item is refreshed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast24809_Episode.this.updateGoToTrackItem();
                    }
                } else {
                    // Playback of another track or another player leaves this episode idle, so its
                    // seek bar returns to zero and the play button shows.
                    Podcast24809_Episode.this.resetProgress();
                    Podcast24809_Episode.this.updatePlayPauseButtons(false);
                    Podcast24809_Episode.this.startTimeBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. A match moves the seek bar and also
                // stores the position in the cache, so reopening the episode later resumes there.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(fromUri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }

                    if (audioCacheService != null)
                        audioCacheService.setProgress(fromUri, position);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update here
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to the next track only when this playlist is the one playing
                // and the index really changed. A missing extra gives -1, which showTrack ignores
                // when the playlist has no item at that index.
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast24809_Episode.this.trackIndex && Podcast24809_Episode.this.isPlaylistPlaying())
                    Podcast24809_Episode.this.showTrack(trackIndex);
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while a service is bound; with none bound, the
                // status line is left as it was.
                if (Podcast24809_Episode.this.audioService != null) {
                    setCacheStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Always looks the seek bar up again instead of using the cached field. With the service
     * prepared on this track, the bar takes its maximum, position and total time from the player
     * and starts the once-a-second updater if it is playing. Otherwise it shows the cached
     * progress for the item. Nothing happens without a seek bar or a bound service.
     */
    private void setupSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null || this.audioService == null)
            return;

        boolean isPlaylistPlaying = (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
        boolean isCurrentTrack = (isPlaylistPlaying && this.audioService.trackIndex == this.trackIndex);

        if (this.audioService.isPrepared() && isCurrentTrack) {

            this.seekBar.setMax(this.audioService.getDuration());

            int position = this.audioService.getPosition();
            if (position > 0) {
                this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = this.audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");

            // postDelayed starts the one-second progress loop. The loop re-posts itself only while
            // the player keeps playing.
            if (this.audioService.isPlaying())
                seekBar.postDelayed(this.progressUpdater, 1000);
        } else {
            // When this track is not the active one, the bar reflects the saved resume point.
            // Without a cache service or an item, the bar goes to zero but the time label is left
            // unchanged.
            AudioItem audioItem = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
            if (this.audioCacheService != null && audioItem != null) {
                int progress = this.audioCacheService.getProgress(audioItem.uri);

                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else
                seekBar.setProgress(0);
        }

        // Only drags by the user act. The player seeks only if it is on this track, but the label
        // and saved cache progress update in either case, so a drag on an idle episode sets where
        // the next play starts.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Podcast24809_Episode.this.audioService != null) {
                    boolean isPlaylistPlaying = (Podcast24809_Episode.this.playlist != null && Podcast24809_Episode.this.playlist.isSamePlaylist(Podcast24809_Episode.this.audioService.getPlaylist()));
                    boolean isCurrentTrack = (isPlaylistPlaying && Podcast24809_Episode.this.audioService.trackIndex == Podcast24809_Episode.this.trackIndex);

                    if (isCurrentTrack)
                        Podcast24809_Episode.this.audioService.seekTo(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));

                    if (Podcast24809_Episode.this.audioCacheService != null)
                        Podcast24809_Episode.this.audioCacheService.setProgress(getCurrentFileUri(), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // do nothing
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // do nothing
            }
        });

        // Shows pause only when the player is playing this very track. Any other playing track
        // leaves the play button here.
        updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Runs once per second while playing. Each run copies the player's position to the bar and
     * label if this track is current, then schedules the next run only if the player is still
     * playing. A paused player gets one last update and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast24809_Episode.this.seekBar != null && Podcast24809_Episode.this.audioService != null ) {
                if (Podcast24809_Episode.this.audioService.isPlaying() || Podcast24809_Episode.this.audioService.isPaused()) {
                    boolean isPlaylistPlaying = (Podcast24809_Episode.this.playlist != null && Podcast24809_Episode.this.playlist.isSamePlaylist(Podcast24809_Episode.this.audioService.getPlaylist()));
                    boolean isCurrentTrack = (isPlaylistPlaying && Podcast24809_Episode.this.audioService.trackIndex == Podcast24809_Episode.this.trackIndex);

                    if (isCurrentTrack) {
                        int position = Podcast24809_Episode.this.audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (Podcast24809_Episode.this.audioService.isPlaying()) {
                        Podcast24809_Episode.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Zeroes the bar and sets the label to "0:00"; the label is set even when the layout has no
     * seek bar.
     */
    private void resetProgress() {
        if (seekBar == null)
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null)
            this.seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Stops the BlinkTimer and forces the current-time label visible, so the time stays steady.
     * The label is not touched when it has not been looked up yet.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && currentTimeText != null)  {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the BlinkTimer so the current-time label flashes; syncPlaybackState and the state
     * receiver call this when playback pauses.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * The tick runnable shows or hides the current-time label according to timeTextVisible and
     * then flips the flag, so consecutive ticks alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast24809_Episode.this.currentTimeText != null) {
                Podcast24809_Episode.this.currentTimeText.setVisibility(Podcast24809_Episode.this.timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast24809_Episode.this.timeTextVisible = !Podcast24809_Episode.this.timeTextVisible;
            }
        }
    });

    /**
     * Binding results for AudioService. On connect it reconciles which playlist the service and
     * this screen should share. On disconnect it drops the reference so later calls fall back to
     * their null paths.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; if that reference yields null,
            // serviceBound stays false and nothing else runs.
            Podcast24809_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (Podcast24809_Episode.this.audioService == null)
                return;
            Podcast24809_Episode.this.serviceBound = true;
            Podcast24809_Episode.this.setupSeekBar();

            if (Podcast24809_Episode.this.playlist != null) {
                // show playing track
                Playlist _pl = Podcast24809_Episode.this.audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one and marked player
                // type 2, so the service can act on the shown track.
                if (_pl == null || _pl.size() == 0) {
                    Podcast24809_Episode.this.audioService.setPlaylist(Podcast24809_Episode.this.playlist);
                    Podcast24809_Episode.this.audioService.playerType = 2;
                } else if (Podcast24809_Episode.this.playlist.isSamePlaylist(_pl)) {
                    // When both describe the same playlist, the screen adopts the service's
                    // instance, so current index and playback state come from the service.
                    Podcast24809_Episode.this.playlist = _pl;
                } else if (_pl.playbackState != AudioService.PlaybackState.Preparing
                        && _pl.playbackState != AudioService.PlaybackState.Playing
                        && _pl.playbackState != AudioService.PlaybackState.Paused) {
                    // do not disturb a playlist that is still active
                    Podcast24809_Episode.this.audioService.setPlaylist(Podcast24809_Episode.this.playlist);
                    Podcast24809_Episode.this.audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                // play/pause menu items
                boolean isCurrentTrack = Podcast24809_Episode.this.audioService != null && Podcast24809_Episode.this.playlist.getCurrentIndex() == Podcast24809_Episode.this.trackIndex;
                // A paused current track that matches the service's item starts the BlinkTimer, so
                // the time label flashes as it does after a pause broadcast.
                if (isCurrentTrack && Podcast24809_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem ai = Podcast24809_Episode.this.playlist.getCurrentItem();
                    if (ai != null && ai.isSameAs(Podcast24809_Episode.this.audioService.getCurrentItem())) {
                        Podcast24809_Episode.this.stopTimeBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's playlist only when
                // it is of player type 2 and its stored activity class name equals this class or
                // its ownerName appears in this class name. It then shows that playlist's current
                // track.
                Playlist _pl = Podcast24809_Episode.this.audioService.getPlaylist();
                if (_pl != null && _pl.size() > 0) {
                    // check if part of the playlist
                    boolean isPodcastTrackPlaying = false;
                    if (Podcast24809_Episode.this.audioService.getPlayerType() == 2) {
                        String mainClass = Podcast24809_Episode.this.getClass().getName();
                        String extraTrimmed = _pl.activityClassName;
                        if (mainClass.equals(extraTrimmed) || mainClass.contains(_pl.ownerName)) {
                            // the current track is in this playlist
                            isPodcastTrackPlaying = true;
                        }
                    }
                    if (isPodcastTrackPlaying) {
                        Podcast24809_Episode.this.playlist = _pl;
                        Podcast24809_Episode.this.showTrack(Podcast24809_Episode.this.playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service process or connection was lost; clearing the reference makes later calls
            // take their unbound branches.
            Podcast24809_Episode.this.serviceBound = false;
            Podcast24809_Episode.this.audioService = null;
        }
    };

    /**
     * Binding results for AudioCacheService. On connect it loads the cache data and refreshes the
     * shown track's status, resume point and menu items.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Podcast24809_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast24809_Episode.this.cacheServiceBound = true;
            if (audioCacheService != null) {
                // The shared audio_cache.dat is selected first and the podcast's own cache file is
                // then merged into it; onStart repeats the same pair when the service is already
                // bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24809_cache.dat");

                if (Podcast24809_Episode.this.playlist != null) {
                    AudioItem audioItem = Podcast24809_Episode.this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);

                        // If the player is already on this track, setupSeekBar has shown the live
                        // position, so the saved progress is not applied over it.
                        boolean isCurrentTrack = (Podcast24809_Episode.this.audioService != null && Podcast24809_Episode.this.playlist.isSamePlaylist(Podcast24809_Episode.this.audioService.getPlaylist()) && Podcast24809_Episode.this.audioService.trackIndex == trackIndex);
                        if (!isCurrentTrack)
                            updateSeekProgressFromCache(audioItem.uri);
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Podcast24809_Episode.this.cacheServiceBound = false;
            Podcast24809_Episode.this.audioCacheService = null;
        }
    };

    /**
     * Handles cache broadcasts. Each branch acts only when the broadcast's URI equals the shown
     * item's URI, or for LOADED when the filename is one of the two cache files this screen uses.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (cacheFile != null &&
                    (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast24809_cache.dat"))) {
                    Podcast24809_Episode.this.updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri()))
                        Podcast24809_Episode.this.updateCacheMenuItems();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a file that was already cached are treated alike: the
                // progress bar hides, the menu offers delete instead of download, and DOWNLOADED
                // shows.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        Podcast24809_Episode.this.hideDownloadProgress();
                        Podcast24809_Episode.this.updateCacheMenuItems();
                        Podcast24809_Episode.this.setCacheStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (Podcast24809_Episode.this.audioCacheService != null && Podcast24809_Episode.this.playlist != null) {
                            // -1 marks "no player on this track". Then only the status is set to
                            // DOWNLOADED; otherwise the player's position is saved with it.
                            int progress = Podcast24809_Episode.this.isTrackPlaying() ? Podcast24809_Episode.this.audioService.getPosition() : -1;
                            if (progress != -1)
                                Podcast24809_Episode.this.audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                Podcast24809_Episode.this.audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted notice stays for 4500 ms. The runnable then restores a label from
                // the player state if it is playing or paused, otherwise from the cache status,
                // and refreshes the menu. The toast appears at once.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        Podcast24809_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                        if (Podcast24809_Episode.this.handler != null) {
                            Podcast24809_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            Podcast24809_Episode.this.setCacheStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            Podcast24809_Episode.this.setCacheStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            Podcast24809_Episode.this.setCacheStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        Podcast24809_Episode.this.setCacheStatusText(audioCacheService.getStatus(getCurrentFileUri()));
                                    }

                                    Podcast24809_Episode.this.updateCacheMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24809_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        Podcast24809_Episode.this.setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                        Podcast24809_Episode.this.updateCacheMenuItems();
                    }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            Podcast24809_Episode.this.setCacheStatusText(CacheItem.CacheStatus.ERROR);
                        Podcast24809_Episode.this.updateCacheMenuItems();
                    }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusText != null) {
                            // The STATUS extra must be the name of a CacheStatus constant, because
                            // valueOf throws for an unknown name; a missing extra is skipped.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusText);
                            Podcast24809_Episode.this.setCacheStatusText(cacheStatus);
                            Podcast24809_Episode.this.updateCacheMenuItems();
                        }
                    }
            }
        }
    }

    /**
     * Handles download progress, cancel and error broadcasts for the shown item only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                        // With a known total size, the status text shows progress against the
                        // total and the bar is scaled by TimeFormatter.toProgressUnits. With an
                        // unknown total (0 or less), only the downloaded amount is shown and the
                        // bar is left alone.
                        if (totalBytes > 0) {
                            Podcast24809_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(totalBytes);
                            if (Podcast24809_Episode.this.downloadProgress == null)
                                Podcast24809_Episode.this.downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            if (Podcast24809_Episode.this.downloadProgress != null) {
                                Podcast24809_Episode.this.downloadProgress.setMax(max);
                                Podcast24809_Episode.this.downloadProgress.setProgress(progress);
                                // The bar hides itself when progress reaches the maximum, so a
                                // finished download leaves no full bar behind.
                                Podcast24809_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // The menu is refreshed after every progress broadcast so the download
                            // and cancel items follow the current state.
                            Podcast24809_Episode.this.setStatusText(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        Podcast24809_Episode.this.updateCacheMenuItems();
                    }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        Podcast24809_Episode.this.setCacheStatusText(CacheItem.CacheStatus.CANCELLED);
                        Podcast24809_Episode.this.hideDownloadProgress();
                        Podcast24809_Episode.this.updateCacheMenuItems();
                    }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (fromUri.equals(Podcast24809_Episode.this.getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            Podcast24809_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                        else
                            Podcast24809_Episode.this.setCacheStatusText(CacheItem.CacheStatus.ERROR);
                        Podcast24809_Episode.this.hideDownloadProgress();
                        Podcast24809_Episode.this.updateCacheMenuItems();
                    }
            }
        }
    }

    /**
     * A primary of -1 leaves the header and controls backgrounds unchanged. The secondary value
     * always goes to applyAccentColor, where -1 means use the toolbar theme's text color.
     */
    @Override
    protected final void applyThemeColors(int primary, int secondary) {
        if (primary != -1) {
            this.headerColor = primary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(this.headerColor);
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null)
                ll.setBackgroundColor(this.headerColor);
        }

        applyAccentColor(secondary);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24809_activity_title);
    }

    /**
     * The "none" argument is passed to the shared gate, which decides whether ads may show on this
     * screen.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * After the base class has loaded its ads, a banner is also placed in contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 come from onCreateContextMenu. Most branches return true directly.
     * Download-and-play breaks out to log a play event only when an item exists, and play and
     * stream always break out to that log.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 11: // download and play
            {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        // A new value from RequestCodes.next() is used as the notification id for
                        // the pending intent that will start playback of this track once the
                        // download ends.
                        int notificationId = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24809.buildPendingIntent(this, this.playlist, this.trackIndex, audioItem.title, notificationId);
                        String _currentFileUri = getCurrentFileUri();
                        // With the cache service bound, it is called directly; otherwise an
                        // equivalent DOWNLOAD intent starts the service, passing the same URI,
                        // autoplay flag and pending intent as extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownloadWithAutoplay(_currentFileUri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", _currentFileUri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
            }
            return true;
        case 12: // download
            {
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;
        case 13: // cancel download
            {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFileUri());
                }
            }
            return true;
        // Play follows the user's preferred mode, while stream forces streaming whatever that
        // preference is.
        case 15: // play
            startPlayback(this.preferredSource);
            break;
        case 14: // stream
            startPlayback(PlayMode.STREAM);
            break;
        case 16: // pause
            if (isTrackPlaying()) {
                pausePlayback();
            }
            return true;
        case 17: // stop
            if (isPlaylistPlaying()) {
                Intent stop = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(stop);
            }
            return true;
        // Rewind seeks the player to zero and clears the saved progress of the playlist's current
        // item. The bar is reset only when that item is the one shown.
        case 18: // rewind
            if (isPlaylistPlaying()) {
                this.audioService.seekTo(0);
                if (this.audioCacheService != null && this.playlist != null) {
                    AudioItem ai = this.playlist.getCurrentItem();
                    if (ai != null)
                        this.audioCacheService.setProgress(ai.uri, 0);
                }
                if (getSeekBar() != null && isTrackPlaying()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            return true;
        case 19: // delete
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteItem(getCurrentFileUri());
            } else {
                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                startService(intent);
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24809");
        return true;
    }

    /**
     * Inflates the episode controls into the stub, wires the play, pause and buttons views to
     * clicks and long-press menus, looks up the podcast id, and restores the saved track. It ends
     * by loading a banner, routing volume keys and applying the theme accent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24809_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 equals View.NO_ID, which tells ViewStub not to replace the id of the inflated
            // root view.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Registering for a context menu makes a long press on the controls open the menu
            // built in onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }


        if (this.podcastId == -1)
            this.podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24809");

        // The track saved by onSaveInstanceState is restored here. It is shown now only if a
        // playlist is already set; otherwise onStart shows it after fetching the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");

            if (this.playlist != null && this.trackIndex != -1)
                showTrack(this.trackIndex);
        }

        // Only when a playlist exists and no track came from saved state is the TRACK_INDEX extra
        // read, with the playlist refreshed from the manager first.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent newIntent = getIntent();
            if (newIntent != null) {
                int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24809_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, ad);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyAccentColor(-1);
    }

    /**
     * The title header is always set, but items are only added when both the cache service and a
     * playlist exist. Items depend on whether the item can be cached and whether a copy is already
     * on disk.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.audioCacheService == null || this.playlist == null)
            return;

        AudioItem audioItem = this.playlist.getItem(this.trackIndex);

        boolean cacheable = audioItem != null && audioItem.isRemote();

        // check if available in cache
        boolean hasLocalFile = false;
        if (this.audioCacheService != null) {
            hasLocalFile = this.audioCacheService.hasLocalFile(getCurrentFileUri());
        }

        // Items that are not remote, or remote ones already on disk, get player controls and
        // delete. Remote items not on disk get download, cancel and stream choices plus whatever
        // player controls apply.
        if (!cacheable || hasLocalFile) {

            // With no service bound, isTrackPlaying() is false and the condition short-circuits,
            // so play is offered without touching the null service.
            if (this.audioService == null) {
                if (!(isTrackPlaying() && this.audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!(isTrackPlaying() && this.audioService.isPlaying())) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                if (this.isTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isTrackPlaying() && (this.audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

            if (this.audioCacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        } else {
            // Download and download-and-play appear together, and only if downloads are enabled
            // and the cache state allows a new download.
            if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFileUri()))
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

            // stream
            String fromUri = getCurrentFileUri();
            // Streaming is offered only when no cache service activity covers the file: any of
            // STREAMING, DOWNLOADING, DOWNLOADED, PLAYING or PAUSED hides it, and so does a
            // missing cache service.
            boolean showStream = true;
            if (this.audioCacheService != null) {
                CacheItem.CacheStatus cacheStatus = this.audioCacheService.getStatus(fromUri);
                if (cacheStatus == CacheItem.CacheStatus.STREAMING ||
                    cacheStatus == CacheItem.CacheStatus.DOWNLOADING ||
                    cacheStatus == CacheItem.CacheStatus.DOWNLOADED ||
                    cacheStatus == CacheItem.CacheStatus.PLAYING ||
                    cacheStatus == CacheItem.CacheStatus.PAUSED )
                    showStream = false;
            } else {
                showStream = false;
            }
            if (showStream)
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

            if (this.isTrackPlaying() && this.audioService.isPlaying())
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

            if (isTrackPlaying() && (this.audioService.isPlaying() || audioService.isPaused()))
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);

            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Keeps references to four menu items so later helpers can toggle them without searching the
     * menu. Share becomes a permanent toolbar action with its own icon, or is removed when
     * showShareOption is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if (this.showShareOption) {
            {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        } else {
            // remove the item from the menu
            menu.removeItem(R.id.share);
        }

        // The inflated menu goes to the base class's createOptionsMenu, whose result becomes this
        // method's return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stopping the BlinkTimer ends its ticks before the activity and its views are torn down.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * A fresh launch replaces the stored intent, so a later onStart reads the new TRACK_INDEX. The
     * manager's playlist replaces the current one only if it is non-null, and a missing index
     * keeps the shown track.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            Playlist p = Podcast24809_PlaylistManager.getCurrentPlaylist();
            if (p != null)
                this.playlist = p;
            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);

            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Download, cancel and delete act on the shown item's URI. Download and delete fall back to
     * starting AudioCacheService with an intent when it is not bound, while cancel needs the bound
     * service and otherwise does nothing. Rewind and stop only act when the service is on this
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.download:
            {
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }

            case R.id.delete:
            {
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            }

            case R.id.goto_current_track:
            {
                if (this.playlist != null) {
                    int trackIndex = this.playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Builds the share text from title, artist, album and a parsed date. For example,
            // title "Ep 1" with artist "A" and album "B" gives "Ep 1 (A, B, <date>) <uri>"; with
            // only a date it is "Ep 1 (<date>) <uri>". The result is wrapped in the listening_to
            // string.
            case R.id.share:
            {
                String extraText = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String at = audioItem.title;
                        String ats = audioItem.artist;
                        String atl = audioItem.album;
                        String pubDateStr = audioItem.date;

                        boolean hasAt = ats != null && ats.length() > 0;
                        boolean hasAtl = atl != null && atl.length() > 0;
                        boolean hasDate = pubDateStr != null && pubDateStr.length() > 0;

                        if (hasAt || hasAtl || hasDate) {
                            at += " (";
                            if (hasAt) {
                                at += ats;
                                if (hasAtl)
                                    at += ", " + atl;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(pubDateStr);
                                    if (pubDate != null)
                                        at += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                                }
                            } else if (hasAtl) {
                                at += atl;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(pubDateStr);
                                    if (pubDate != null)
                                        at += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(pubDateStr);
                                if (pubDate != null)
                                    at += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                            at += ")";
                        }
                        at += " ";
                        at += audioItem.uri;

                        extraText = at;
                    }

                    // With a playlist, the shared text is the built episode line in place of the
                    // activity title, and that line is empty when no item is shown.
                    title = extraText;
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(sharingIntent);
                return true;
            }

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.rewind:
            {
                if (isPlaylistPlaying()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem ai = this.playlist.getCurrentItem();
                        if (ai != null)
                            this.audioCacheService.setProgress(ai.uri, 0);
                    }
                    if (getSeekBar() != null && isTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case R.id.stop:
            {
                if (isPlaylistPlaying()) {
                    Intent stop = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stop);
                }
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility every time the menu is prepared. Go-to-current-track needs the service
     * on the same playlist with a current index that is set and differs from the shown one. Here
     * cancel is offered while the item is queued as well as while it is downloading.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if ( this.goToCurrentTrackItem != null ) {
            if (playlist != null && audioService != null) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());

                int currentTrackIndex = playlist.getCurrentIndex();
                boolean visible = match && currentTrackIndex != -1 && currentTrackIndex != trackIndex;

                this.goToCurrentTrackItem.setVisible(visible);
            } else {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String fromUri = getCurrentFileUri();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            boolean downloadable = (audioItem != null && audioItem.isRemote() && !this.audioCacheService.hasLocalFile(fromUri));
            if (this.downloadItem != null)
                this.downloadItem.setVisible(downloadable && canStartDownload(fromUri));
            if (this.cancelDownloadItem != null)
                this.cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
            if (this.deleteItem != null)
                this.deleteItem.setVisible(audioItem != null && audioItem.isRemote() && this.audioCacheService.hasLocalFile(getCurrentFileUri()));
        } else {
            if (this.downloadItem != null)
                this.downloadItem.setVisible(false);
            if (this.cancelDownloadItem != null)
                this.cancelDownloadItem.setVisible(false);
            if (this.deleteItem != null)
                this.deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The key "Track" must match the key read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Fetches the shared playlist if needed and shows the saved or requested track. It then reads
     * the play mode, binds both services if not bound or binding, registers the three receivers
     * once and sets up the seek bar. This order lets the connection callbacks find a playlist and
     * trackIndex already set.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (this.playlist == null)
            this.playlist = Podcast24809_PlaylistManager.getCurrentPlaylist();
        if (this.playlist != null) {
            int trackIndex = -1;
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent newIntent = getIntent();
                if (newIntent != null) {
                    trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Read on every start, so a change made in the preferences screen takes effect when the
        // user comes back.
        this.preferredSource = PodcastPreferences.getPlayMode(this);

        // AudioService is only bound here, with BIND_AUTO_CREATE creating it if needed; it is
        // started explicitly later, in startPlaybackService.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this activity
        // unbinds in onStop. BIND_IMPORTANT raises its priority while bound.
        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast24809_cache.dat");
        }

        // Each receiver is created and registered only if its field is null, and onStop
        // unregisters it and clears the field, so every start registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
            }
        }

        // Runs last so the seek bar reflects a service that is already bound; a pending bind
        // updates it again from onServiceConnected.
        setupSeekBar();
    }

    /**
     * Undoes onStart: saves the cache, unbinds both services, unregisters the three receivers and
     * forgets cached views. The binding flags are reset too, so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Called before unbinding, while the cache service reference is still set, so the save
        // request can reach it.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if (this.cacheServiceBound) {
            unbindService(this.audioCacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Clearing these makes the next lookup find the views again, and it stops progressUpdater,
        // which checks seekBar for null, from touching the old bar.
        this.statusText = null;
        this.seekBar = null;
    }
}
