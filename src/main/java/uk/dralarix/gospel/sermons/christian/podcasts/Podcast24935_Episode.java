/*
 * Drives one podcast episode screen: it shows the chosen track's title, date, description and
 * times, and lets the user play, pause, stream, download, cancel, delete, rewind and share it.
 * Playback is delegated to AudioService and downloads and saved positions to AudioCacheService.
 * Both are bound in onStart and unbound in onStop, and the screen reads them directly through the
 * bound references. Three local broadcast receivers, registered in onStart, push state changes,
 * positions, download progress and cache events back into the views. Most view updates go through
 * shared helpers such as loadTrack, updateStatusText, updateMenuItems, setupSeekBar and
 * updateControls. Each of these tolerates a missing service or view by skipping work rather than
 * failing.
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
 * Keeps playlist and trackIndex as the selection being shown, which can differ from the track the
 * service is playing. Helpers compare the two through isSamePlaylist plus the service's trackIndex
 * before touching shared playback state.
 */
public class Podcast24935_Episode extends AndromoActivity {

    // Context menu item ids
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    /**
     * These ids are checked only in onContextItemSelected and added only in onCreateContextMenu,
     * so they must stay distinct from each other within that menu.
     */
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Null whenever the audio service is not connected. Every use is guarded because
     * onServiceDisconnected and onStop both clear this field.
     */
    private AudioService audioService;
    /**
     * Null until audioCacheServiceConnection connects and again after onStop. Code that needs the
     * cache while it is null falls back to starting AudioCacheService with an explicit intent
     * action.
     */
    private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when a bind is issued and cleared in onStop. Together with serviceConnected, it stops
     * onStart and startAudioIntent from binding twice while a connection is still pending.
     */
    private boolean serviceBindRequested;
    private boolean cacheServiceBindRequested;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     * startAudioIntent uses it to pick between binding and refreshing the seek bar.
     */
    private boolean serviceConnected;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Toggled by the blinker on every tick, so the current-time view alternates between visible
     * and invisible while playback is paused.
     */
    private boolean titleVisible;
    /**
     * Static and never changed in this class. Only onCreateContextMenu and onPrepareOptionsMenu
     * consult it before offering download entries.
     */
    private static boolean downloadEnabled = true;

    private Playlist playlist;
    /**
     * -1 means no track has been loaded. loadTrack sets it only after it finds an item at the
     * requested index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * Starts as STREAM and is replaced in each onStart by the preference value. playTrack receives
     * it when the user taps play.
     */
    private PlayMode streamMode = PlayMode.STREAM;

    private SeekBar seekBar;
    private TextView statusTextView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ProgressBar downloadProgress;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private View buttonsView;

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Used only to delay the status refresh after a DELETED broadcast, so the deleted message
     * stays visible for a while.
     */
    private final Handler handler = new Handler();
    /**
     * Default accent used until applyAccentColor sets a theme or caller value. It tints the play
     * and pause icons and the time, status, track and date texts.
     */
    private int accentColor = 0xDFFFFFFF;
    private int backgroundColor;
    /**
     * Looked up once in onCreate from the podcast's class name. loadTrack uses it to build the
     * activity name in its analytics event.
     */
    int sourceId = -1;
    private boolean showShareButton = true;
    private static AdGate adHelper = new AdGate();

    /**
     * Two shared listener instances, so updateControls can swap the click handler on the buttons
     * container without allocating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each blinker tick. The visibility applied is the value of titleVisible before
        // the flip, so the first tick hides the time and the second shows it again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar once per second from the service position, but only while the service
     * is playing this screen's track. If playback is paused the bar is refreshed once and not
     * rescheduled, and once the service stops the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Checks that the service is on this exact playlist and track. Otherwise the bar
                // keeps showing this track's saved position instead of another track's progress.
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Reschedules only while playing, so a paused track gets one final position update
                // and then stops polling.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Prefers a real cache status over the fallback. For example, a DOWNLOADED track that is
     * playing stays DOWNLOADED, while a track with no cache entry (NONE), or no cache service at
     * all, shows the given fallback such as PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : fallback;
    }

    /**
     * A color of -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
     * accentColor keeps its previous value. The result is then applied to every control view that
     * exists in the current layout, skipping missing views.
     */
    private void applyAccentColor(int color) {
        // -1 means the color is taken from the toolbar theme
        if (color == -1) {
            int themeValue = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeValue != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeValue));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Always starts the service so playback outlives the binding. If it is not yet connected it
     * also binds, and onServiceConnected later calls setupSeekBar. If it is already connected the
     * seek bar is refreshed at once.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Checks the id first, so building the context menu never adds the same entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * Looks up the status view lazily and caches it. onStop clears the cached view so a later call
     * finds it again. STOPPED and READY show an empty line, and every other status shows its own
     * label.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusTextView.setText("");
            } else {
                statusTextView.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Plays the shown track in one of three ways. A local file or asset is played directly. A
     * remote item that is already cached is played from the cache. Otherwise, in STREAM mode the
     * remote item is streamed, and in any other mode it is downloaded when canDownload allows it.
     * A live stream matches none of these branches, so only the service playlist setup runs. Each
     * playback path saves the seek-bar position to the cache and passes it as SEEK_TO, so playback
     * resumes where the bar shows.
     */
    private void playTrack(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Points the service at this playlist with autoplay before any PLAY intent is sent, so
            // the TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            final AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                return;
            }
            if (item.isLocalFile() || item.isAsset()) {
                final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                final int position = getSeekPosition();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.uri, position);
                }
                updateStatusText(CacheItem.CacheStatus.PLAYING);
                startAudioIntent(intent);
            } else if (!item.isLiveStream() && item.isRemote()) {
                if (audioCacheService != null) {
                    if (audioCacheService.hasLocalFile(item.uri)) {
                        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        final int seekPosition = getSeekPosition();
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        // The status reads STREAMING only when the service is already streaming
                        // this same uri. Otherwise it reads PLAYING, because the local copy is
                        // used.
                        updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                        startAudioIntent(playIntent);
                    } else if (mode == PlayMode.STREAM) {
                        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        final int seekPosition = getSeekPosition();
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(item.uri, seekPosition);
                        // This is the reverse of the cached case: the status reads PLAYING only
                        // when the service is already playing this uri from a local file, and
                        // STREAMING otherwise.
                        updateStatusText(audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                        startAudioIntent(startIntent);
                    } else if (canDownload(item.uri)) {
                        final String uri = item.uri;
                        if (uri != null && uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // Saves the seek position before the download starts, so playback
                                // can later begin from the point the user had reached.
                                audioCacheService.setProgress(item.uri, getSeekPosition());
                                if (!audioCacheService.startDownload(uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause. It also points the whole buttons container at the
     * matching listener, so a tap anywhere there toggles playback. The buttons are looked up
     * lazily, and any missing view is skipped.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false while the cache is unbound. For example, a status of NONE, CANCELLED or ERROR
     * allows a download, while QUEUED, DOWNLOADING, DOWNLOADED or PLAYING does not.
     */
    private boolean canDownload(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Switches the screen to the item at newIndex and refreshes every dependent view, the menu
     * state and the playback state. An index with no item changes nothing, not even trackIndex.
     * The steps run in a fixed order: the cache status, then the duration-based seek-bar max, then
     * the saved progress. This way the restored position is applied against the new max.
     */
    private void loadTrack(int newIndex) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            final AudioItem item = playlist.getItem(newIndex);
            if (item != null) {
                trackIndex = newIndex;
                final String title = item.title;
                final String description = item.description;
                String dateStr = "";
                // A date that parses is shown relative to now and abbreviated, such as "3 days
                // ago" style text. A date that fails to parse is shown as the raw string, and an
                // empty date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackIndexView = (TextView) findViewById(R.id.track_text);
                if (trackIndex == -1 || this.playlist == null) {
                    if (trackIndexView != null) {
                        trackIndexView.setVisibility(View.GONE);
                    }
                } else {
                    // Shows a one-based position, so trackIndex 0 in a playlist of 12 reads as "1
                    // of 12" (through the x_of_y string).
                    String trackInfo = getString(R.string.x_of_y, trackIndex + 1, this.playlist.size());
                    if (trackIndexView != null) {
                        trackIndexView.setText(trackInfo);
                        trackIndexView.setVisibility(View.VISIBLE);
                    }
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateView != null) {
                    if (dateStr == null || dateStr.length() <= 0) {
                        dateView.setVisibility(View.GONE);
                    } else {
                        dateView.setText(dateStr);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description != null ? description : getString(R.string.no_description));
                }
                final TextView artistLabelView = (TextView) findViewById(R.id.artist_heading);
                final View artistDivider = findViewById(R.id.artist_line);
                final TextView artistView = (TextView) findViewById(R.id.artist_text);
                // The artist text is fixed as empty here, so the heading, divider and text views
                // for the artist always take the hidden branch below.
                String artist = "";
                if (artist.length() > 0) {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabelView != null) {
                        artistLabelView.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                updateCacheStatus(item.uri);
                // Hides the download bar unless this item is being downloaded. That way a bar left
                // over from the previous track does not remain on screen.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration of 0 or less leaves the total time and the seek-bar max unchanged. A
                // duration of 90 becomes a max of 90000, the scale used by the seek bar.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                restoreCachedProgress(item.uri);
                updateGotoTrackItem();
                updateMenuItems();
                syncPlaybackState();
                // The category text includes the activity name found through sourceId. The label
                // is the track title.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Returns false without a cache service, and true only for DOWNLOADING. A QUEUED item returns
     * false here, unlike with isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        return audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * An empty or null uri never matches. This matters because getCurrentFile returns "" when no
     * item is selected, and broadcasts without a uri must not be taken for the current track.
     */
    private boolean isCurrentItem(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Reports NONE when the cache service is unbound, so callers treat "no service" the same as
     * "not cached".
     */
    private CacheItem.CacheStatus getCacheStatus(String uri) {
        return audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(uri));
        }
    }

    /**
     * Shows the position saved in the cache for this uri. A position of 0 or less resets the bar
     * and time to zero. Nothing happens while the cache service is unbound.
     */
    private void restoreCachedProgress(String uri) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getProgress(uri);
            if (cachedPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(cachedPosition);
                setCurrentTimeText(TimeFormatter.format(cachedPosition));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Finds the bar on first use and caches it. Callers still check the result for null, because
     * the layout may lack the bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds the same playlist, whichever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the shown track. It does not ask the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Strictest check: the service holds this playlist and is on this exact track. It is false
     * whenever the service is unbound.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Acts only when the service is on this track, so pausing from this screen never pauses
     * another episode. The cache status is set to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The seek bar acts as the source of the start position for playback. Without a bar, playback
     * starts from 0.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns the uri of the shown track, or "" when there is no playlist or item. Callers compare
     * against it to filter broadcasts.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows "go to current track" only when the service plays this playlist but the shown track is
     * not the playlist's current one. The menu is invalidated only when visibility actually
     * changes, to avoid needless menu rebuilds.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean wasVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldShow = audioService != null && trackIndex != -1 && isPlayingThisPlaylist() && !isCurrentTrack();
            if (wasVisible != shouldShow) {
                gotoCurrentTrackItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the download, cancel and delete options in place and collects whether anything
     * changed, then invalidates the menu at most once. Without a cache service or playlist, all
     * three are hidden.
     */
    private void updateMenuItems() {
        boolean changed;
        if (audioCacheService == null || playlist == null) {
            changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String currentUri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel are offered only for a remote item that has no local copy yet.
            // Delete needs a remote item that does have a local copy.
            boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.hasLocalFile(currentUri);
            changed = false;
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                boolean shouldShow = remoteNotCached && canDownload(currentUri);
                if (downloadVisible != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = cancelDownloadItem.isVisible();
                // Here cancel follows only an active download. onPrepareOptionsMenu also shows it
                // for a queued item.
                boolean shouldShow = remoteNotCached && isDownloading(currentUri);
                if (cancelVisible != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                boolean shouldShow = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFile());
                if (deleteVisible != shouldShow) {
                    deleteItem.setVisible(shouldShow);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Pulls the current playback state from the service and mirrors it in the controls, the
     * blinking time and the status line. Preparing only shows "buffering" for a remote item with
     * no local copy, and returns before the status update. Any other state also returns, leaving
     * the status line unchanged.
     */
    private void syncPlaybackState() {
        CacheItem.CacheStatus cacheStatus;
        if (audioService != null) {
            boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                // Playing and Stopped defer to the cache status when one exists. Paused always
                // shows PAUSED.
                cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheStatus = CacheItem.CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                cacheStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
                return;
            } else {
                return;
            }
            updateStatusText(cacheStatus);
        }
    }

    /**
     * Zeros both the bar and the time text. Unlike getSeekBar, it only looks the bar up when the
     * field is empty.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, so a new layout after onStop is picked up. If the service is
     * prepared and on this track, the bar takes the service's duration and position and starts the
     * one-second updater when playing. Otherwise it shows this track's saved cache progress, or
     * zero.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean matchesTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.trackIndex == trackIndex;
            // Also covers a service that is busy with another track: this screen then shows its
            // own saved position rather than the other track's.
            if (!audioService.isPrepared() || !matchesTrack) {
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService == null || item == null) {
                    seekBar.setProgress(0);
                } else {
                    int cached = audioCacheService.getProgress(item.uri);
                    if (cached > 0) {
                        seekBar.setProgress(cached);
                        setCurrentTimeText(TimeFormatter.format(cached));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            } else {
                seekBar.setMax(audioService.getDuration());
                int servicePosition = audioService.getPosition();
                if (servicePosition > 0) {
                    seekBar.setProgress(servicePosition);
                    setCurrentTimeText(TimeFormatter.format(servicePosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            // A new listener is set on each call. Only the user's drags act, and only while the
            // service is bound. The drag seeks the service only when it is on this track. The time
            // text and the saved cache progress are updated either way, so the next play starts at
            // the dragged position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean matchTrack = true;
                        boolean matchPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        if (!matchPlaylist || audioService.trackIndex != trackIndex) {
                            matchTrack = false;
                        }
                        if (matchTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows pause only when the service is playing this exact track. If another track is
            // playing, play is shown.
            updateControls(audioService.isPlaying() && matchesTrack);
        }
    }

    /**
     * Starts the pause blink. stopBlinking also forces the time view visible again, so the text is
     * never left hidden after a blink is interrupted.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // This requires the time view to be known. If setCurrentTimeText has not yet looked it up,
        // the blinker keeps running.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the link to the audio service. On connect it refreshes the seek bar, then reconciles
     * playlists. An empty service playlist, or one that is not preparing, playing or paused, is
     * replaced by this screen's playlist. A matching one replaces this screen's copy, so both
     * share the same object.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService != null) {
                serviceConnected = true;
                setupSeekBar();
                if (playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance keeps this screen's current index in
                        // step with what the service changes.
                        playlist = serviceList;
                    } else if (serviceList.playbackState != AudioService.PlaybackState.Preparing && serviceList.playbackState != AudioService.PlaybackState.Playing && serviceList.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    // Resumes the blink when the service is paused on the same item this screen
                    // shows. This keeps the paused look after the screen comes back.
                    if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // When this screen has no playlist of its own, it borrows the service playlist
                    // only if the playlist has items, its player type is 2, and it was started by
                    // this activity class or by an owner whose name appears in the class name. It
                    // then shows the service's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String activityName = Podcast24935_Episode.this.getClass().getName();
                        if (activityName.equals(servicePlaylist.activityClassName) || activityName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * Handles the link to the cache service. On connect it selects the shared cache file, then
     * merges this podcast's own cache file into it. This order is needed so the merge lands in the
     * selected cache. It then refreshes the status and the menu. The saved progress is restored
     * only when the service is not already on this track, so live progress from the player is not
     * overwritten.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            boolean onServiceTrack = true;
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24935_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.trackIndex != trackIndex)) {
                            onServiceTrack = false;
                        }
                        if (!onServiceTrack) {
                            restoreCachedProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Receives player broadcasts for STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
     * NOW_PLAYING_TEXT_CHANGED is registered but passes through with no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem itemReceived = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change applies only when it comes from player type 2, this playlist's
                // current index is the shown track, and the broadcast item is that same item. Any
                // other state change resets this screen to idle: zero progress, the play button
                // and no blink.
                boolean playlistItemsMatch = playerType == 2 && playlist != null && itemReceived != null && playlist.getCurrentIndex() == trackIndex && itemReceived.isSameAs(playlist.getCurrentItem());

                if (playlistItemsMatch) {
                    // valueOf throws for a state string outside the enum, and for a null state a
                    // NullPointerException follows. So the sender must always include a valid
                    // STATE extra.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updateControls(playbackState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheStatus newStatus = null;

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        newStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        newStatus = CacheItem.CacheStatus.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        newStatus = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri))) {
                                setStatusText(Podcast24935_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    if (newStatus != null) {
                        updateStatusText(newStatus);
                    }

                    // The goto-track item is refreshed only on Playing, because that is when the
                    // service's track can start to differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Applies position updates only for the shown track. It also saves each position
                // to the cache, so the next visit restores it even if the player stops.
                if (isCurrentItem(fileUri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, position);
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                    // Follows the service to a new track only when it is on this playlist and the
                    // index differs. This avoids reloading the views for the track already shown.
                    int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                    if (isPlayingThisPlaylist() && newTrackIndex != trackIndex) {
                        loadTrack(newTrackIndex);
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Receives cache-service broadcasts. Apart from LOADED, every branch first checks that the
     * broadcast uri is the shown track's uri, and then refreshes the status line and the download,
     * cancel and delete menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Reacts only to loads of the two cache files this screen selects and merges.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24935_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String itemUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (itemUri != null && itemUri.length() > 0 && itemUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && downloadedUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if (downloadedUri != null && audioCacheService != null && playlist != null) {
                        // -1 marks "no audio service on this track". In that case only the status becomes
                        // DOWNLOADED and the stored progress is left as it was. Otherwise the live
                        // position is saved together with the status.
                        int currentPosition = -1;
                        // The service position is used only when the service is on this exact
                        // track. Another track's position must not be stored against this uri.
                        if (isCurrentTrackActive()) {
                            currentPosition = audioService.getPosition();
                        }
                        if (currentPosition != -1) {
                            audioCacheService.setProgressWithStatus(downloadedUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(downloadedUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String itemUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Shows the deleted message right away. After 4.5 seconds the status is restored
                // from the player (PLAYING or PAUSED) or from the cache, and the menu is
                // refreshed.
                if (itemUri != null && itemUri.length() > 0 && itemUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast24935_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String itemUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (itemUri != null && itemUri.length() > 0 && itemUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String failedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // An error for another uri, or one without a uri, is ignored.
                if (failedUri == null || failedUri.length() <= 0 || !failedUri.equals(getCurrentFile())) {
                    return;
                }
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // With no message text, the generic ERROR label is shown. Otherwise the message is
                // put into the error_message string.
                if (errorMessage == null || errorMessage.length() <= 0) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                } else {
                    setStatusText(context.getString(R.string.error_message, errorMessage));
                }
                updateMenuItems();
                return;
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String itemUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (itemUri != null && itemUri.length() > 0 && itemUri.equals(getCurrentFile())) {
                    // The STATUS extra must name a CacheStatus constant, because valueOf throws on
                    // anything else. A missing status is skipped.
                    String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (status != null) {
                        updateStatusText(CacheItem.CacheStatus.valueOf(status));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Receives downloader broadcasts for the shown track only: PROGRESS, CANCELLED and ERROR. Each
     * updates the status text and the download bar, then refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long progress;
            long total;

            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                    // When the total size is known, the bar and the status show progress against
                    // it. The bar hides itself once progress reaches the max. When the total is 0
                    // or missing, only the downloaded amount is shown and the bar is left
                    // untouched.
                    if (total > 0L) {
                        setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same conversion, so the progress and the
                        // max stay on the same scale when passed to the int-based ProgressBar.
                        int progressInt = TimeFormatter.toProgressUnits(progress);
                        int maxInt = TimeFormatter.toProgressUnits(total);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < maxInt ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, message));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Pausing acts only on this screen's track (see pausePlayback).
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays in the preferred mode read in onStart, then logs the play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            playTrack(streamMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24935");
        }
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
        return getString(R.string.Podcast24935_activity_title);
    }

    /**
     * The "none" argument is passed to the ad gate unchanged, and its answer decides whether ads
     * appear.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * A background of -1 leaves the background colors unchanged. The foreground color goes to
     * applyAccentColor, where -1 also means "use the toolbar theme".
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout episodeHeaderView = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderView != null) {
                episodeHeaderView.setBackgroundColor(this.backgroundColor);
            }
        }
        applyAccentColor(foregroundColor);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Loads the parent's ads and then the banner in this layout's content ad container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Calls finish before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the long-press menu built in onCreateContextMenu. Cases that use break
     * (download-and-play with a found item, stream and play) fall through to the play analytics
     * event below the switch. The other cases return right away without it. Unknown ids go to the
     * parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        int requestCode = RequestCodes.next();
                        // Builds a pending intent that opens playback of this track, so the cache
                        // service can start playing once the download completes.
                        final PendingIntent autoplayIntent = Podcast24935.createPlayPendingIntent(this, playlist, trackIndex, trackItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(startIntent);
                        }
                        break;
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case MENU_STREAM:
                playTrack(PlayMode.STREAM);
                break;
            case MENU_PLAY:
                playTrack(streamMode);
                break;
            case MENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            // Sends STOP only when the service holds this playlist, even if it is on another track
            // of it.
            case MENU_STOP:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            // Rewinds the service and resets the saved progress of the playlist's current item.
            // The visible bar is zeroed only if the service is on the shown track.
            case MENU_REWIND:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case MENU_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break out of the switch above.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24935");
        return true;
    }

    /**
     * Inflates the episode controls into the stub and wires the play, pause and buttons views to
     * their click listeners and the context menu. It also resolves sourceId and restores the saved
     * track. Then it loads the banner, routes the volume keys to the music stream and applies the
     * theme accent. playlist is filled in onStart, so the track-loading branches here only act if
     * it was already set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24935_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // An inflated id of -1 lets the inflated view keep the id from its own layout. If
            // inflation yields nothing, the stub is hidden.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24935");
        }
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // This local trackIndex hides the field of the same name. loadTrack writes the
                // field only if the index has an item.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24935_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyAccentColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and player state. Nothing is added unless
     * both the cache service and the playlist exist. Local, asset or cached items get play, pause
     * and stop as fitting. Remote items that are not cached get download, cancel and stream
     * entries. Rewind needs a progress above 0, and delete needs a local copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item == null || !item.isRemote() || audioCacheService.hasLocalFile(getCurrentFile())) {
                    if (audioService == null) {
                        // With no audio service, isCurrentTrackActive is false, so this condition
                        // is true and only Play is offered. audioService is never dereferenced
                        // here.
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    if (downloadEnabled && canDownload(getCurrentFile())) {
                        addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentFile())) {
                        addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    String itemPath = getCurrentFile();
                    boolean streamAvailable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(itemPath);
                        // Stream is offered only when the cache reports none of STREAMING,
                        // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. For example, NONE or QUEUED
                        // allows it.
                        streamAvailable = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
                    }
                    if (streamAvailable) {
                        addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.hasLocalFile(getCurrentFile())) {
                    addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps the items whose visibility is changed later, by
     * updateGotoTrackItem, updateMenuItems and onPrepareOptionsMenu. The share item is either
     * pinned to the action bar with its share icon or removed, as showShareButton decides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Stops the blinker so no further ticks touch the views after the activity is gone.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Takes a new launch intent: it stores it, picks up the current playlist when one exists, and
     * shows the requested track. A missing TRACK_INDEX (-1) keeps the track already shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast24935_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Share is handled before the switch. The other ids go through the switch below, and any
     * unknown id goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Intent downloadIntent;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String itemText = "";
            // The window title is the share text only when there is no playlist. With a playlist
            // but no item at trackIndex, the shared text becomes empty.
            String shareText = getTitle().toString();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    String trackTitle = currentItem.title;
                    String artist = currentItem.artist;
                    String album = currentItem.album;
                    String date = currentItem.date;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasDate = date != null && date.length() > 0;

                    // Adds the present fields in brackets after the title, separated by commas.
                    // For example, "Ep 1" with artist A, album B and a parsable date becomes "Ep 1
                    // (A, B, <short date>)", followed by a space and the uri. A date that does not
                    // parse is left out.
                    if (hasArtist || hasAlbum || hasDate) {
                        trackTitle = trackTitle + " (";
                        if (hasArtist) {
                            trackTitle = trackTitle + artist;
                            if (hasAlbum) {
                                trackTitle = trackTitle + ", " + album;
                            }
                            if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasAlbum) {
                            trackTitle = trackTitle + album;
                            if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null) {
                                    trackTitle = trackTitle + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            if (parsedDate != null) {
                                trackTitle = trackTitle + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                        trackTitle = trackTitle + ")";
                    }
                    itemText = trackTitle + " ";
                    itemText = itemText + currentItem.uri;
                }
                shareText = itemText;
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            startActivity(intent);
            return true;
        }
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    // A current index of -1 means the playlist has no current track, so a toast is
                    // shown instead.
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.rewind:
                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(downloadIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility whenever the menu is shown. Goto-track needs the service on this
     * playlist and a current index that is set and differs from the shown one. Download needs
     * downloadEnabled, a remote uncached item and canDownload. Cancel needs a remote uncached item
     * that is queued or downloading. Delete needs a remote item with a local copy. Everything is
     * hidden without the cache service or the playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean remoteNotCached = item != null && item.isRemote() && !audioCacheService.hasLocalFile(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(remoteNotCached && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(remoteNotCached && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFile()));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown track so onCreate can reload it after recreation. The value is -1 if none
     * was loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Fetches the playlist if needed and shows the saved or requested track, then reads the
     * play-mode preference. It binds the audio service and starts and binds the cache service,
     * unless a bind is already done or pending. It registers the three receivers if they are not
     * already registered and finally refreshes the seek bar. Every step here is undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24935_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (this.trackIndex != -1) {
                loadTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        streamMode = PodcastPreferences.getPlayMode(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action carries player type 2, the same type that the receiver and the
            // service connection check for this screen.
            Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is started as well as bound, so it keeps running for downloads
            // after this screen unbinds in onStop.
            bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24935_cache.dat");
        }
        // Each receiver is created only if its field is empty, and onStop clears the field after
        // unregistering. This prevents double registration across onStart calls.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
        }
        setupSeekBar();
    }

    /**
     * Asks the cache to save before unbinding, while the service reference is still set. It then
     * unbinds both services, resetting their flags, and unregisters all three receivers. The
     * cached status and seek-bar views are cleared so the next onStart and setupSeekBar look them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusTextView = null;
        seekBar = null;
    }
}
