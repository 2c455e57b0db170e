/*
 * Shows a single podcast episode from a playlist and controls its playback and download through
 * two bound services: an audio player service and an audio cache service. `showTrack` fills the
 * screen for one playlist index and then refreshes the status text, seek bar and menu state from
 * whichever service references are bound at that moment. `onStart` binds both services and
 * registers three local broadcast receivers, and `onStop` unbinds them, unregisters the receivers
 * and drops the references, so every helper treats a null service as normal. Playback is asked for
 * by sending PLAY, PAUSE or STOP intents to the audio service. The receivers then update the
 * buttons, the status text, the seek bar and the download progress for the track on screen only,
 * matched by its URI or playlist index.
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

public class Podcast24701_Episode extends AndromoActivity {

	/**
	 * Gates the context menu's download entries and the options menu's download items. Nothing in
	 * this class assigns it after initialisation, so both paths always see true.
	 */
	static private boolean downloadsEnabled = true;
	
    /** Access Checker */
    private static AndromoActivity.AdGate accessChecker =
			new AndromoActivity.AdGate();

    /** Playing from an AudioItem or Playlist */
    private AudioService audioService;
    /**
     * Playlist shown on this screen. On binding, it may be replaced by the audio service's own
     * instance when the two match, so that the current index and playback state are shared with
     * the service.
     */
    private Playlist playlist;
    /**
     * Stays -1 until `onCreate` looks up the activity index. `showTrack` passes it to
     * `AppUtils.getActivityName` to build the analytics category.
     */
    int trackingId = -1;
    /**
     * Index of the displayed track within `playlist`, with -1 meaning none. It is written by
     * `showTrack` and by restore in `onCreate`, and saved under the "Track" key in
     * `onSaveInstanceState`.
     */
    private int trackIndex = -1;

    /** Menu items */
    private boolean showShareItem = true;
    /**
     * These handles are captured in `onCreateOptionsMenu` and stay null until the options menu is
     * created, so every reader checks for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /** User interface objects to be updated */
    private ProgressBar downloadProgress;
    /**
     * View references are looked up lazily on first use. `onStop` nulls `statusText` and
     * `seekBar`, so the next use after a restart finds them again.
     */
    private TextView statusText;
    /**
     * `setupSeekBar` reassigns this on each call. Elsewhere it is read directly or through
     * `getSeekBar`, which looks it up when null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /** Miscellaneous flags */
    private boolean blinkVisible = false;
    /**
     * Set to true only when `onServiceConnected` receives a non-null service. It is cleared by
     * `onServiceDisconnected` and by `onStop`, which also unbinds when it is true.
     */
    private boolean audioBound = false;
    /**
     * Marks a bind request already issued so that `onStart` does not bind a second time while the
     * connection callback is outstanding. `startAudioService` sets it as well before binding.
     */
    private boolean audioBindPending = false;

    /** Service receivers */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Both receivers are created and registered in `onStart`, then unregistered and nulled in
     * `onStop`. A null value therefore means not registered.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** Playback mode (download and play or streaming) */
    private PlayMode playMode = PlayMode.STREAM;

    /** Handlers */
    private final Handler handler = new Handler();

    /**
     * ARGB default: white with alpha 0xDF (223 of 255). `applyTextColors` overwrites it with an
     * explicit colour, or with the toolbar theme's text colour when that theme attribute resolves.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Written only when `applyThemeColors` receives a header value other than -1. Until then it
     * keeps the int default of 0.
     */
    private int headerColor;

    /**
     * Starts playback in the mode read from preferences in `onStart`, then logs a play event.
     * `updatePlayPauseButtons` installs it on the buttons container while nothing is playing.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            Analytics.logEvent("Podcast Episode","Play","Podcast24701");
      }
    }

    /**
     * Pauses only when the audio service is on this playlist and this track, because
     * `pausePlayback` ignores every other case.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
    /**
     * Add a menu item unless the menu already contains it
     * @param menu The menu
     * @param itemId Item ID
     * @param stringId String ID
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        // The lookup keeps repeated long presses from adding the same ID twice, since
        // `onCreateContextMenu` rebuilds the entries each time the menu opens.
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, stringId);
        }
    }
    /**
     * Adds the content banner into `contentAdLayout` after the base class has loaded its own ads.
     * `onCreate` loads the same banner directly as well.
     */
    @Override
    public void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    public String[] getActivityClasses() {
        // Returns the class names listed in the string-array resource, as read from the app's
        // resources.
        return getResources().getStringArray(R.array.activity_000_classes);
      }
    /**
     * Reports this screen as a home activity to the base class.
     */
    @Override
    protected boolean isHomeActivity() { return true; } 
    @Override
    protected boolean shouldShowAds() { 
        // Ad display is decided by the shared gate, queried with the key "none" for this activity.
        return accessChecker.isAllowed(this,"none");
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24701_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Set episode screen colors based on the header and foreground color
     * @param header Header color (-1 if none)
     * @param foreground Foreground color (-1 to use the toolbar theme)
     */
    @Override
    protected void applyThemeColors(int header, int foreground) {
        // A header value of -1 leaves `headerColor` and both backgrounds untouched. The foreground
        // value is applied in every case, so text and icons are always re-tinted.
        if (header != -1) {
            // Only replace header color if there is one
            headerColor = header;
            // Each container is looked up by ID and coloured only if found, so a layout lacking
            // either one is skipped without error.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(headerColor);
            }
        }
        // Steady text color
        applyTextColors(foreground);
    }

    /**
     * Start playback of the current track, either from the cache, by streaming
     * or by downloading it first
     *
     * @param playMode Download or Stream
     */
    private void startPlayback(PlayMode playMode) {
        // Nothing happens unless a playlist is loaded and `trackIndex` is valid for it. Before
        // starting, the audio service, if bound, receives this playlist, player type 2 and
        // autoplay.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Make sure the playlist is good
            if (audioService != null) {
                // Update the audio service
                audioService.setPlaylist(playlist);
                // Player type 2 tags the service's playlist as belonging to this kind of screen.
                // `onServiceConnected` and the `STATE_CHANGED` receiver compare against 2 to
                // decide whether the service's state concerns this screen.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            // Handle cached or not-cached audio
            AudioItem audioItem = playlist.getItem(trackIndex);
            // A null item for a valid index ends the call without starting anything.
            if (audioItem != null) {
                // Remote items that are not local files, assets or live streams go through the
                // cache logic below. Everything else takes the final else branch and plays
                // directly. A remote item that is not downloadable falls through both inner
                // checks, so no playback starts for it.
                if (!audioItem.isLocalFile() && !audioItem.isAsset() && !audioItem.isLiveStream()) {
                    if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                        // Without a bound cache service the cache steps below cannot run, so the
                        // user sees the unable-to-access-cache toast and playback does not start.
                        if (audioCacheService != null) {
                            // A local copy takes priority over the preferred mode: the cached file
                            // is played whether the mode is STREAM or download.
                            if (audioCacheService.hasLocalFile(audioItem.uri)) {
                                // Launch audio service to handle playback of a cached file
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                // Playback resumes from the seek bar's progress, which is in
                                // milliseconds because `showTrack` and `setupSeekBar` set the
                                // bar's max in milliseconds. With no seek bar the value is 0,
                                // which starts from the beginning.
                                final int seekTo = getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                // Update progress, whether from the audio service or the final download
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                // Update status
                                updateStatusText(
                                        audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                                                CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                // The status is shown before the service starts. It reads
                                // STREAMING only if the service is already streaming this same
                                // file, and PLAYING otherwise.
                                startAudioService(playIntent);
                                return;
                            }
                            // In STREAM mode with no local copy, the same PLAY intent is sent and
                            // the service fetches the remote URI. The status reads PLAYING only if
                            // the service is already playing a local copy of this file.
                            if (playMode == PlayMode.STREAM) {
                                // Launch audio service to handle streaming
                                Intent streamIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                final int seekTo = getSeekPosition();
                                streamIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                // Update progress, whether from the audio service or the final download
                                audioCacheService.setProgress(audioItem.uri, seekTo);
                                // Update status
                                updateStatusText(
                                        audioService != null && this.isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ?
                                                CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(streamIntent);
                                return;
                            }
                            // Reached only in download mode without a local copy. If the cache
                            // status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, `canDownload`
                            // is false and the method ends without any action or message.
                            if (canDownload(audioItem.uri)) {
                                // Start downloading the episode, remembering the current position
                                final String uri = audioItem.uri;
                                // An empty or null URI returns without starting a download or
                                // showing a toast.
                                if (uri != null && uri.length() > 0) {
                                    // Check whether storage is available
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // Update progress from the seek bar
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        // Start the download
                                        if (!audioCacheService.startDownload(uri, true)) {
                                            // The second argument is true here, whereas the
                                            // options and context menu download paths pass false.
                                            // A false return from `startDownload` is reported with
                                            // a toast.
                                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                        // Returns after requesting the download whatever its
                                        // result. Playback is not started here, but the stored
                                        // position lets it resume from the seek bar's point later.
                                        return;
                                    }
                                    // Notify user that storage is not available
                                    Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
                                    // Reached when external storage is unavailable. The method
                                    // then returns without touching the cache.
                                    toast.show();
                                }
                                return;
                            }
                        } else Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Launch audio service to handle playback
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    // Local files, assets and live streams are sent straight to the service with
                    // the seek bar position. Cache progress is recorded only if the cache service
                    // happens to be bound.
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    final int seekTo = getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    // Update progress, whether from the audio service or the final download
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekTo);
                    }
                    // Update status
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    // Starting also binds the service if it is not yet bound. Once bound,
                    // `onServiceConnected` refreshes the seek bar and buttons.
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * Set the status text
     *
     * @param cacheStatus CacheItem status
     */
    private void updateStatusText(final CacheItem.CacheStatus cacheStatus) {
        // The view is looked up on first use after creation or after `onStop`. A layout without
        // `status_text` makes the call a no-op.
        if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            // STOPPED and READY clear the text. Every other status shows its own label from
            // `getLabel`, including NONE, DOWNLOADED and ERROR.
            switch (cacheStatus) {
                default:
                    statusText.setText(cacheStatus.getLabel(this));
                    break;
                case STOPPED:
                case READY:
                    statusText.setText("");
                    break;
            }
        }
    }

    /**
     * Apply coloring to the text elements
     *
     * @param color Foreground color (-1 to use the toolbar theme)
     */
    private void applyTextColors(int color) {
        // With -1, the colour comes from the toolbar theme's text colour. If the theme attribute
        // resolves to 0, `textColor` keeps its previous value, which is the 0xDFFFFFFF default on
        // first use.
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            textColor = color;
        }
        // `SRC_IN` keeps only the icon's alpha shape and paints it in `textColor`, so the play and
        // pause icons match the text.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        // Each text view is tinted only if present in the layout. The description and title views
        // are not tinted by this method.
        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null)
            textView.setTextColor(textColor);
    }

    /**
     * Determine whether a file can be downloaded (i.e. is not
     * already being downloaded or has been downloaded).
     *
     * @param fileName Filename to download
     * @return true if the file can be downloaded
     */
    private boolean canDownload(String fileName) {
        // Example: status NONE, PAUSED, STREAMING or ERROR gives true, while QUEUED, DOWNLOADING,
        // DOWNLOADED or PLAYING gives false. Without a bound cache service the result is always
        // false.
        boolean result;
        if (audioCacheService != null) {
            final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            result = cacheStatus != CacheItem.CacheStatus.QUEUED &&
                    cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                    cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                    cacheStatus != CacheItem.CacheStatus.PLAYING;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Central refresh for one track. `trackIndex` changes only when the playlist returns an item
     * for the index, so an invalid index leaves the screen and the index as they were. After
     * filling the text views it syncs the status, seek bar, menu and buttons from whatever
     * services are bound.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                this.trackIndex = trackIndex;
                final String title = track.title;
                final String summary = track.description;
                String publishedDate = track.date;
                // The raw date string is kept as a fallback. If parsing fails, the unparsed text
                // is displayed as is.
                final boolean hasPublishedDate = publishedDate != null && publishedDate.length() > 0;

                if (hasPublishedDate) {
                    final Date date = DateParser.parse(publishedDate);
                    final Date referenceDate = new Date();
                    if (date != null) {
                        // Formats as a phrase relative to now, using minutes as the smallest unit
                        // and abbreviated month and relative forms. It replaces the raw string
                        // only when parsing succeeded.
                        publishedDate = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                referenceDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                }
                // Populate UI
                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                // Populate track number
                textView = (TextView) findViewById(R.id.track_text);
                // `this.trackIndex` was just assigned, so the label shows a 1-based position. For
                // example, index 0 of a 12-item playlist gives `x_of_y` arguments 1 and 12.
                if (this.trackIndex != -1 && playlist != null) {
                    final String trackOfPlaylist =
                            getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackOfPlaylist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Populate date
                textView = (TextView) findViewById(R.id.date_text);
                // Hidden when there is neither a parsed nor a raw date.
                if (publishedDate != null && publishedDate.length() > 0) {
                    if (textView != null) {
                        textView.setText(publishedDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Populate summary
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the `no_description` string. An empty description
                    // is shown as empty.
                    textView.setText(summary != null ? summary : getString(R.string.no_description));
                }
                // Show or hide Artist heading according to whether the artist text is used
                final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                final View artistLine = findViewById(R.id.artist_line);
                final String artistText = "";
                textView = (TextView) findViewById(R.id.artist_text);
                if (artistText.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(artistText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Update cache status display (may be cached already)
                final String uri = track.uri;
                // Status comes from the cache service when bound. The progress bar is hidden
                // unless this URI is currently DOWNLOADING, so a running download keeps its bar
                // across track switches.
                updateCacheStatus(uri);
                if (getCacheStatus(uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    // Hide progress bar when the file is not downloading
                    hideDownloadProgress();
                }
                // The duration is in seconds, while the seek bar works in milliseconds. For
                // example, 1800 s gives a max of 1,800,000. A zero duration leaves the previous
                // max and total time untouched until `setupSeekBar` sets them from the service.
                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(track.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(track.duration * 1000);
                    }
                }
                // Restore progress if saved
                restoreProgress(uri);
                // Run after the new `trackIndex` is set, because visibility depends on whether the
                // service's current track differs from the one shown.
                updateGoToTrackItem();
                // Update the menu for this track
                updateMenuItems();
                // Update the interface as necessary
                syncWithService();
                // Track analytics
                // The analytics category is built from the activity name looked up with
                // trackingId.
                Analytics.logEvent("Podcast ("+AppUtils.getActivityName(this, trackingId)+")",
                        "Show Track", title);
            }

        }
    }

    /**
     * True only for DOWNLOADING, not QUEUED. `updateMenuItems` uses this, while the context menu
     * and `onPrepareOptionsMenu` use `isQueuedOrDownloading`, so a queued item shows Cancel only
     * in the latter two.
     */
    private boolean isDownloading(String fileName) {
        boolean result;
        if (audioCacheService != null) {
            final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            result = cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True for QUEUED or DOWNLOADING, and false whenever the cache service is not bound.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        boolean result;
        if (audioCacheService != null) {
            final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            result = cacheStatus == CacheItem.CacheStatus.QUEUED ||
                    cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Get the cache status of a file
     *
     * @param fileName File URI
     * @return Cache status, or NONE if there is no cache service
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        // NONE doubles as the "no service" answer, so callers cannot tell an unbound cache from a
        // URI with no entry.
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fileName);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Store the status of a file in the cache, with the playback position when it is known
     *
     * @param uri File URI
     * @param cacheStatus Status to store
     */
    private void saveCacheStatus(String uri, CacheItem.CacheStatus cacheStatus) {
        // Needs a URI, a bound cache and a loaded playlist. When the service is on this playlist
        // and this track, its live position is stored together with the status. Otherwise only the
        // status is written and the stored progress is left as it was.
        if (uri != null && audioCacheService != null && playlist != null) {
            final int position;
            if (isPlayingThisTrack()) {
                position = audioService.getPosition();
            } else {
                position = -1;
            }
            if (position != -1) {
                audioCacheService.setProgressWithStatus(uri, position, cacheStatus);
                return;
            }
            audioCacheService.setStatus(uri, cacheStatus);
        }
    }

    /**
     * Return the current file identified by the current track
     *
     * @return Returns the name of the current file
     */
    private String getCurrentFile() {
        // Returns an empty string, never null, when there is no playlist or no item at
        // `trackIndex`. Callers that require a non-empty URI therefore never match it.
        if (playlist != null) {
            final AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                return track.uri;
            }
        }
        return "";
    }

    /**
     * Hide the progress bar displayed during file downloading
     */
    private void hideDownloadProgress() {
        // Looks the bar up once if needed. A layout without it makes the call a no-op.
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Check whether the item is current
     * Used for comparing the current track and the filename on which we act
     * to determine whether to take certain actions.
     * @param uri Name to check
     * @return true if the name is current
     */
    private boolean isCurrentFile(String uri) {
        // Null and empty names are rejected first, so an empty result from `getCurrentFile` can
        // never count as a match.
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFile());
    }

    /**
     * Milliseconds from the seek bar, or 0 when the bar cannot be found, which makes playback
     * start at the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else return 0;
    }

    /**
     * Check whether the current playlist is playing
     * @return Returns true if this activity's playlist is the same as the current playlist
     */

    private boolean isPlayingThisPlaylist() {
        // Only checks that the service holds a matching playlist, in any playback state and on any
        // track of it.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Compares against the playlist's own current index, not the service's track index.
     * `updateGoToTrackItem` relies on this.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Requires the same playlist and the same index in the service, but not any playback state.
     * Callers add `isPlaying` or `isPaused` themselves.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex);
    }

    /**
     * Pause playback if this track is the one being played
     */
    private void pausePlayback() {
        // Handle streaming from a playlist
        if (audioService != null) {
            // Acts only when the service is on this playlist and this track. The PAUSED status is
            // written to the cache before the PAUSE intent is sent.
            if (playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                // Update cache status
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }
                // Pause playback of this episode
                final Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Update menu items for the current playlist and filename
     */
    private void updateMenuItems() {
        // Visibility is changed only where it differs from the computed value, and the options
        // menu is invalidated once at the end only if something changed.
        boolean invalidateOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            final String filename = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Cacheable means downloadable and without a local copy. The Download and Cancel
            // Download items both require it.
            final boolean isCacheable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(filename);
            // Check whether Download item should be visible
            if (downloadItem != null) {
                final boolean visible = downloadItem.isVisible();
                // Download is offered only if the file is also not queued, downloading, downloaded
                // or playing, per `canDownload`.
                final boolean shouldBeVisible = isCacheable && canDownload(filename);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            // Check whether Cancel Download item should be visible
            if (cancelDownloadItem != null) {
                final boolean visible = cancelDownloadItem.isVisible();
                // Cancel Download shows only while DOWNLOADING. A merely QUEUED file does not show
                // it from this path.
                final boolean shouldBeVisible = isCacheable && isDownloading(filename);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
            // Check whether Delete item should be visible
            if (deleteItem != null) {
                final boolean visible = deleteItem.isVisible();
                // Delete shows for downloadable items that have a local copy, which is the
                // complement of `isCacheable` among downloadable items.
                final boolean shouldBeVisible = audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            // Make sure download-related menu items are not visible (no cache service or no playlist)
            if (downloadItem != null && downloadItem.isVisible()) {
                // With no cache service or no playlist, all three download items are hidden. Each
                // counts as a change only if it was visible.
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

        }
        // A single invalidation covers every changed item, so the menu is rebuilt through
        // `onPrepareOptionsMenu`.
        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }


    /**
     *
     * @param filename Filename
     * @param defaultStatus Default status
     * @return Current status (or default if not found)
     */
    private CacheItem.CacheStatus resolveCacheStatus(final String filename,
                                                     final CacheItem.CacheStatus defaultStatus) {
        // A missing cache service and a NONE status both yield `defaultStatus`. Example: a
        // streamed item with no cache entry while the service is Playing shows PLAYING.
        CacheItem.CacheStatus cacheStatus;
        cacheStatus = audioCacheService != null ?
                audioCacheService.getStatus(filename) :
                CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.NONE)
            cacheStatus = defaultStatus;
        return cacheStatus;
    }

    /**
     * Sync the UI with the service
     */
    private void syncWithService() {
        // Mirrors the `STATE_CHANGED` handling in `AudioServiceReceiver`, using the bound
        // service's current state instead of a broadcast. It does nothing before the service is
        // bound.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            // Update the UI according to the playback state
            AudioService.PlaybackState playbackState = audioService.getState();
            // While playing, the seek bar is refreshed from the service, which also schedules the
            // progress updater. The time text is held steady and the status comes from the cache,
            // falling back to PLAYING.
            if (playbackState == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinking();
                // Check whether we are streaming or playing a downloaded file
                final String filename = getCurrentFile();
                updateStatusText(resolveCacheStatus(filename, CacheItem.CacheStatus.PLAYING));

            } else if (playbackState == AudioService.PlaybackState.Paused) {
                // Starts the blinker despite the method name, so the current time blinks while
                // paused.
                stopBlinking();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                // reset indicators
                resetProgress();
                // On stop, progress returns to zero and the time text is held steady. The cache
                // status is shown, falling back to STOPPED, which `updateStatusText` renders as
                // blank.
                startBlinking();
                // Check whether we are no longer streaming from this episode
                final String filename = getCurrentFile();
                updateStatusText(resolveCacheStatus(filename, CacheItem.CacheStatus.STOPPED));
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                // Buffering is shown only for downloadable items without a local copy, since
                // cached and non-downloadable items need no remote fetch.
                startBlinking();
                // Display buffering status if not cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Resets both the bar and the label to zero. The stored cache progress is not changed.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Replace the status with a given message
     * @param message Status message
     */
    private void setStatusMessage(String message) {
        // Sets free text, bypassing the status-to-label mapping in `updateStatusText`.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Update the text view with the cache status for arbitrary URI
     *
     * @param uri File URI
     */
    private void updateCacheStatus(String uri) {
        // Without a bound cache service nothing changes, so an earlier status stays on screen.
        if (audioCacheService != null) {
            final CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /**
     * If there is a saved position for the given file, restore it from the cache
     *
     * @param uri Filename from which restore progress
     */
    private void restoreProgress(String uri) {
        // Check whether there is a saved position for this file
        if (audioCacheService != null) {
            // The stored progress is in the same millisecond units as the seek bar.
            int currentPosition = audioCacheService.getProgress(uri);
            // Only positive positions are restored. 0 or a missing entry resets the seek bar to the
            // start.
            if (currentPosition > 0 && getSeekBar() != null) {
                // Only positive values are restored. For example, a stored 90000 sets the bar to
                // 90000 and the label to `TimeFormatter`'s text for it.
                getSeekBar().setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Update total time field with new data
     * @param totalTime Total time display
     */
    private void setTotalTime(String totalTime) {
        // Cached after the first lookup. A layout without `time_total` makes the call a no-op.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * Update current time field with new data
     * @param currentTime Current time display
     */
    private void setCurrentTime(String currentTime) {
        // The blinker toggles this same reference, so it blinks only after this method or
        // `setupSeekBar` has resolved it.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Get the seekBar after first looking it up in the Activity layout, assigning it, and using that value
     * @return SeekBar defined in view
     */
    private SeekBar getSeekBar() {
        // Lazily resolves the view. It can still return null if the layout lacks the seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /* onClick handlers */


    /**
     * Handle clicks when the play_and_pause button is Play
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Handle clicks when the play_and_pause button is Pause
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * `playActive` true shows Pause and hides Play. The buttons container's click listener is
     * swapped to match, so tapping anywhere on it toggles the current state.
     */
    private void updatePlayPauseButtons(boolean playActive) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playActive ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playActive ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playActive ? View.VISIBLE : View.GONE);
        }
    }


    /** Start Audio Service */

    private void startAudioService(Intent intent) {
        // Start if not already started
        startService(intent);
        // Bind to the service if not already bound
        if (!this.audioBound) {
            // The PLAY intent itself is used to bind. `audioBindPending` stops `onStart` from
            // issuing a second bind before the connection callback arrives.
            this.audioBindPending = true;
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Update UI elements from the service
            setupSeekBar();
        }
    }

    /** Service Connections */

    /**
     * Service connection to connect to the Audio service
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder. If the reference has gone null, the connection is
        // ignored and `audioBound` stays false.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get service
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            if (audioService == null)
                return;
            audioBound = true;
            // Setup play and pause button
            setupSeekBar();
            // With a playlist already loaded, this screen and the service are reconciled so that
            // both refer to one playlist instance.
            if (playlist != null) {
                // This is the current playlist
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is replaced outright. A non-empty one is
                // either adopted, when it matches, or replaced only when its state is not
                // Preparing, Playing or Paused.
                if (serviceList != null && serviceList.size() != 0) {
                    // There is a playlist - make sure it is this one
                    if (playlist.matches(serviceList)) {
                        // This is the playlist - keep it
                        playlist = serviceList;
                    } else {
                        // Another playlist - replace it if it is not in use
                        if (serviceList.playbackState != AudioService.PlaybackState.Preparing &&
                                serviceList.playbackState != AudioService.PlaybackState.Playing &&
                                serviceList.playbackState != AudioService.PlaybackState.Paused) {
                            //  Selected (new) playlist - push it to the audio service
                            audioService.setPlaylist(playlist);
                            // Another screen's playlist that is idle is overwritten here, along
                            // with the player type.
                            audioService.playerType = 2;
                        }
                    }

                } else {
                    // No playlist preset - push this playlist to the audio service
                    audioService.setPlaylist(playlist);
                    // The service had no usable playlist, so this screen's playlist and player
                    // type 2 are pushed to it.
                    audioService.playerType = 2;
                }
                // Update every element that requires a valid audio service
                supportInvalidateOptionsMenu();
                // Show current position
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    // When the playlist's current track is the one shown and the service is paused
                    // on that same item, the time text starts blinking to show a paused position.
                    final AudioItem audioItem = playlist.getCurrentItem();
                    if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                        stopBlinking();
                    }
                }
            } else {
                // Make no change to the playlist unless one already exists in the audio service
                final Playlist serviceList = audioService.getPlaylist();
                // Without its own playlist, the screen adopts the service's playlist only if it
                // was set by player type 2 and names this activity class, either exactly or
                // through a contained owner name.
                if (serviceList != null && serviceList.size() > 0 &&
                        // Make sure this is the right type of playlist
                        audioService.getPlayerType() == 2
                        ) {
                    // Make sure this is the right playlist class as well
                    final String classPath = getClass().getName();
                    if (classPath.equals(serviceList.activityClassName) ||
                            classPath.contains(serviceList.ownerName)) {
                        playlist = serviceList;
                        // Shows the track the adopted playlist considers current, which may differ
                        // from the intent's track.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * Clear the audio service reference
         * @param name ComponentName
         */

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away. Only the local flag and reference are
            // cleared, and the binding itself remains registered.
            audioBound = false;
            audioService = null;
        }
    };

    private boolean audioCacheBound;
    private boolean audioCacheBindPending;

    /** Audio Cache Service */

    private AudioCacheService audioCacheService;

    /**
     * Audio Cache service receiver
     */

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * The connection to the cache service. On connect it loads the shared cache file and merges
     * this activity's file into it, then shows the status, position and menu for the displayed
     * track.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        /**
         * Update UI based on service initial state
         * @param name Component name
         * @param binder Service
         */

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Get service
            final ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            // The bound flag is set even when the reference is null, so `onStop` still unbinds the
            // connection.
            audioCacheBound = true;
            if (audioCacheService == null) return;
            // Load media history
            audioCacheService.selectCache("audio_cache.dat");
            // The shared cache is selected first and this activity's own file is merged into it.
            // `onStart` repeats the same pair when the service is already bound.
            audioCacheService.loadAndMerge("Podcast24701_cache.dat");
            // Set UI items as appropriate
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Display status
                    updateCacheStatus(audioItem.uri);
                    // Display position
                    final boolean isPlayingThisPlaylist = audioService != null && playlist.matches(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                    // When the service is on this exact track, the stored position is not
                    // restored, because `setupSeekBar` and the progress updater supply the live
                    // one.
                    if (!isPlayingThisPlaylist)
                        restoreProgress(audioItem.uri);
                }
                // Update menu items
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the local reference only. Callers then fall back to intents or to the NONE
            // status.
            audioCacheBound = false;
            audioCacheService = null;
        }

    };


    /** BlinkTimer */

    /**
     * Blinks the current time text
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible. It has no effect until
        // `currentTimeText` has been resolved.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Update the seek bar and current time every second while playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Runs one second after scheduling and re-posts itself while the service is playing. When
        // paused it refreshes once and stops, and when stopped it does nothing.
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingThisPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
                boolean isValidIndex = (isPlayingThisPlaylist && audioService.trackIndex == trackIndex);
                if (isValidIndex) {
                    final int position = audioService.getPosition();
                    // Positions of 0 or less reset the bar and label to zero instead of showing
                    // the value.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // reset indicators
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Restart timer if still playing
                if (audioService.isPlaying()) {
                    // The one-second chain runs through the seek bar's message queue, so it only
                    // continues while playback is active.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Cancel the blinker and keep the current time visible
     */
    private void startBlinking() {
        // Stops the blinker and forces the time visible, so the current time holds steady. It
        // requires a resolved time view, or nothing changes.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            // Show the text while it is not blinking
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initialize the seek bar and time display from the service or the cache
     */
    private void setupSeekBar() {
        // Setup the playtime bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call. Without a bound audio service the bar,
        // its listener and the buttons are left untouched.
        if (seekBar != null && audioService != null) {
            // Set proper status according to current playing position
            boolean isPlayingThisPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
            boolean isValidIndex = (isPlayingThisPlaylist && audioService.trackIndex == trackIndex);
            // Live values are used only when the service is prepared and on this playlist and
            // track. The bar's max is then the service duration, in the same units as positions.
            if (audioService.isPrepared() && isValidIndex) {
                seekBar.setMax(audioService.getDuration());
                final int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // reset indicators
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // Set total time (0:00 by default or actual time)
                final int duration = audioService.getDuration();
                // Total time falls back to "0:00" when the service reports no positive duration.
                setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the one-second updater chain only while actually playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Otherwise the stored cache position is shown. The total time keeps whatever
                // `showTrack` set from the item's duration.
                final AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
                // Restore progress if saved
                if (audioCacheService != null && audioItem != null) {
                    final int currentPosition = audioCacheService.getProgress(audioItem.uri);
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                        // totalTime remains what it was when the track was changed
                    } else {
                        // reset indicators
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // reset indicators
                    seekBar.setProgress(0);
                }
            }
            // Set listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // The third argument is the user-touch flag. The service is told to seek only when
                // it is on this track, but the cache always stores the new position for the
                // displayed file, so a later PLAY resumes there.
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUpdate) {
                    // If updated by user, seek to updated progress
                    if (fromUpdate && audioService != null) {
                        boolean isPlayingThisPlaylist = (playlist != null && playlist.matches(audioService.getPlaylist()));
                        boolean isValidIndex = (isPlayingThisPlaylist && audioService.trackIndex == trackIndex);
                        if (isValidIndex) audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                        // Remember the position in the cache
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
            // Pause is shown only when the service is playing this track. Playing another track or
            // playlist leaves Play visible here.
            updatePlayPauseButtons(audioService.isPlaying() && isValidIndex);
        }
    }

    /**
     * Make the current time blink
     */
    private void stopBlinking() {
        // Starts the blinker, so the time text blinks. Paused states call this.
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Lifecycle */

    /**
     * Called when the activity is first created
     * @param savedInstanceState Instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets up the layout and theme. The local broadcast manager is fetched
        // next, before `onStart` registers receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the action bar
        setActivityTitle(R.string.Podcast24701_activity_title);

        // Inflate the buttons view stub and hide it if nothing was inflated
        ViewStub
            stub = (ViewStub) findViewById(R.id.music_controls);
         if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // `NO_ID` leaves the inflated root with its own ID from the controls layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);	// value (id) of inflated view
            View inflated = stub.inflate();
            // Hides the stub if nothing was inflated.
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Configure Play/Pause buttons one by one to allow options to be selected without
        // first starting the service
         if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Buttons get click listeners and long-press context menus here, so the context menu works
        // before any service is bound.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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
        // Set activity tracking identifier
        if (trackingId == -1) trackingId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24701");
        // Determine state from savedInstanceState or Activity intent
        if (savedInstanceState != null) {
            // Restore instance state

            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            // Initialize episode view from original selection
            Intent intent = getIntent();
            if (intent != null) {
                final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24701_PlaylistManager.getCurrentPlaylist();
                showTrack(intentTrackIndex);
            }
        }
        // Set up advertising
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Initialize text colors from the theme
        applyTextColors(-1);
    }

    /**
     * Rebuilt on every long press from the current cache and service state. IDs 11 to 19 are
     * handled by `onContextItemSelected`, and nothing is added unless both the cache service and a
     * playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Display download items if there is a caching service
        if (audioCacheService != null && playlist != null) {
            final AudioItem audioItem = playlist.getItem(trackIndex);
            // Downloadable items without a local copy get download, cancel and stream entries.
            // Local or non-downloadable items take the else branch with play, pause and stop.
            if (audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(getCurrentFile())) {
            	// Download entries require `downloadsEnabled` and a status outside QUEUED,
            	// DOWNLOADING, DOWNLOADED and PLAYING.
            	if (Podcast24701_Episode.downloadsEnabled && canDownload(getCurrentFile())) {
	                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            	} 
                // Cancel is offered for queued as well as active downloads.
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                final String filename = getCurrentFile();

                boolean canBeStreamed = false;
                if (audioCacheService != null) {
                    final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(filename);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded, playing or paused. For example, QUEUED or NONE still allows it.
                    canBeStreamed = cacheStatus != CacheItem.CacheStatus.STREAMING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cacheStatus != CacheItem.CacheStatus.PLAYING &&
                            cacheStatus != CacheItem.CacheStatus.PAUSED;
                }
                if (canBeStreamed) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause appears only while the service is actively playing this exact track.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                // Stop appears while this track is playing or paused in the service.
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
            	if (audioService == null) { // if service hasn't started up yet
	                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
	                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
	                }
            	}
                else {
		                // Play appears unless this track is already playing. Pause and Stop follow
		                // the same rules as in the downloadable branch.
		                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
		                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
		                }
		                if (isPlayingThisTrack() && audioService.isPlaying()) {
		                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		                }
		                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
		                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		                }
            	}
            }
            // Rewind is offered once the seek bar is past zero, even if the track is not loaded in
            // the service.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered whenever a local copy exists, whichever branch ran above.
            if (audioCacheService.hasLocalFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }

        }
    }

    /**
     * Cases that end with `break` (download-and-play, stream, play) fall through to the play
     * analytics event below. Cases that return directly log nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code is used for each autoplay `PendingIntent` built for
                        // a download.
                        final int requestCode = RequestCodes.next();
                        final PendingIntent autoplayIntent = Podcast24701.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            // When bound, the cache service is called directly. Otherwise a
                            // DOWNLOAD intent carrying the URI, the autoplay flag and the
                            // `PendingIntent` starts the cache service instead.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                // Without a playlist or an item there is nothing to download, and the method
                // returns without logging.
                return true;
            case 12: // Download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case 13: // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case 14: // Stream
                // Forces streaming regardless of the preferred play mode.
                startPlayback(PlayMode.STREAM);
                break;
            case 15: // Play
            	 // Uses the preferred mode read in `onStart`.
            	 startPlayback(playMode);
                break;
            case 16: // Pause
                // `pausePlayback` repeats this check itself, so both guards require the service to
                // be on this track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            case 17: // Stop
                // Stop is sent whenever the service holds this playlist, even if it is on a
                // different track of it.
                if (isPlayingThisPlaylist()) {
                    // Stop playback used by this episode
                    final Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case 18: // Rewind
                if (isPlayingThisPlaylist()) {
	                // Rewinds the service and zeroes the stored progress of the playlist's current
	                // item, which may not be the displayed track. The seek bar is reset only when
	                // the displayed track is the one playing.
	                audioService.seekTo(0);
	                // Update caching service
	                if (audioCacheService != null && playlist != null) {
	                    final AudioItem audioItem = playlist.getCurrentItem();
	                    if (audioItem != null) {
	                        audioCacheService.setProgress(audioItem.uri, 0);
	                    }
	                }
	                if (getSeekBar() != null && isPlayingThisTrack()) {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
                }
                return true;
            case 19: // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    final Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that used `break`.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24701");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and keeps handles to the items that `updateMenuItems`,
        // `updateGoToTrackItem` and `onPrepareOptionsMenu` toggle later.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Locate and keep handles to items to be enabled or disabled
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
		// Set up Share button according to app preference
		if (showShareItem) {
		    // Share is forced into the action bar with its share icon. With `showShareItem` false
		    // it is removed instead.
		    final MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
		        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (shareItem != null) {
		            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		            shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
		}
		else menu.removeItem(R.id.share); 
        // Final menu setup is delegated to the base class helper with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Only delegates. The track index is actually restored in `onCreate` from the "Track" key.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Called to retrieve per-instance state from an activity before being
     * killed so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method
     * will be passed to both).
     * If called, this method will occur before onStop().
     * @param outState State to save
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track index under "Track". `onCreate` reads it back from the same key.
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Start the activity when visible
     */
    @Override
    public void onStart() {
        // Refreshes the playlist and displayed track, reads the play mode, binds both services if
        // they are not bound or pending, registers the receivers, and finally refreshes the seek
        // bar.
        super.onStart();
        // Refresh from the current playlist, if any
        if (playlist == null) {
            // The playlist comes from the playlist manager only when none is held. A playlist
            // adopted from the service is kept.
            playlist = Podcast24701_PlaylistManager.getCurrentPlaylist();
        }
        // Show the saved track, or the track given by the intent
        if (playlist != null) {
            int trackIndex;
            // A saved or previous index wins over the intent's `TRACK_INDEX`. The intent is used
            // only while no track is shown.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // Get play mode

        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to the services if not yet done
        if (!audioBound && !audioBindPending) {
            // The audio service is bound with a START intent but not started. `BIND_AUTO_CREATE`
            // creates it for the binding, and a PLAY intent starts it later.
            audioBindPending = true;
            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Set parameters
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // Bind to the service
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, with `BIND_IMPORTANT`, so it runs
        // independently of the binding.
        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start the service and bind to it
            startService(cacheIntent);
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound across a restart: the shared cache is reselected and this activity's
            // file is merged again.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24701_cache.dat");
        }
        // Register receiver if not already done
        if (audioServiceReceiver == null) {
            // The audio receiver listens only for local broadcasts from this app through the local
            // broadcast manager.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register receiver if not already done
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        // Register receiver if not already done
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        // Does nothing beyond finding the seek bar until the audio service is bound, after which
        // `onServiceConnected` calls it again.
        setupSeekBar();
    }

    /**
     * Unregister receiver and unbind from audio service
     */
    @Override
    public void onStop() {
        // The cache is saved using the still-bound reference before the bindings are released.
        super.onStop();
        // Save the media cache
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Clear all references to services
        if (audioBound) {
            // Unbind from service if bound
            unbindService(audioConnection);
            // The pending flag is cleared together with the binding so that the next `onStart`
            // binds again.
            audioBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (audioCacheBound) {
            // Unbind from service if bound
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }
        // Unregister receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // The views are forgotten so that the lazy lookups find them again after a restart.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops any blinking before the activity is torn down.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // `finish` is called before the default back handling.
        finish();
        super.onBackPressed();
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
     * Prepare the Screen's standard options menu to be displayed.  This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     * @param menu Options menu
     * @return true if the menu is to be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show or hide Go To Current Track according to whether there is a current track in the current loaded playlist
        if (goToTrackItem != null) {
            // Go To Current Track shows when the service holds this playlist and the playlist has
            // a current index other than the displayed one. For example, the playlist is on index
            // 4 while the screen shows index 2.
            if (playlist != null && audioService != null) {
                final boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isPlayingThisPlaylist && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // Display download items if downloads are enabled and there is a caching service
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            final String filename = getCurrentFile();
            final AudioItem audioItem = playlist.getItem(trackIndex);
            final boolean isCacheable = audioItem != null && audioItem.isDownloadable() && !audioCacheService.hasLocalFile(filename);
            if (downloadItem != null) {
                // Download menu item visibility
                downloadItem.setVisible(isCacheable && canDownload(filename));
            }
            if (cancelDownloadItem != null) {
                // Cancel Download menu item visibility
                cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(filename));
            }
            if (deleteItem != null) {
                // Delete menu item visibility
                deleteItem.setVisible(audioItem != null && audioItem.isDownloadable() && audioCacheService.hasLocalFile(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                // Download menu item visibility
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                // Cancel Download menu item visibility
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                // Delete menu item visibility
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Pick up the current playlist and the track given by a new intent
    @Override
    public void onNewIntent(Intent intent) {
        // Adopts the new intent and the manager's current playlist, if any, and then shows the
        // intent's track. A missing `TRACK_INDEX` leaves the displayed track unchanged.
        if (intent != null) {
            setIntent(intent);
            Playlist intentPlaylist = Podcast24701_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null)
                playlist = intentPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Handler for when menu item is selected
     * @param item Menu item
     * @return true if success
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        int itemId = item.getItemId();
        switch (itemId) {
	        case R.id.share:
	            // Builds "title (details) uri". Artist "A", album "B" and a parseable date give "T
	            // (A, B, date) uri". Album and date only give "T (B, date) uri". An unparseable
	            // date as the only detail gives "T () uri", and no details give "T uri".
	            String message = "";
	            String shareText = getTitle().toString();
	            if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(trackIndex);
	                if (audioItem != null) {
	                    // Get data
	                    final String title = audioItem.title;
	                    final String artist = audioItem.artist;
	                    final String album = audioItem.album;
	                    String publishedDate = audioItem.date;
	                    // Normalize data
	                    final boolean hasArtist = artist != null && artist.length() > 0;
	                    final boolean hasAlbum = album != null && album.length() > 0;
	                    final boolean hasPublishedDate = publishedDate != null && publishedDate.length() > 0;
	                    // Select parts to construct message according to which parts are not empty
	                    if (hasArtist || hasAlbum || hasPublishedDate) {
	                        // Add info in parentheses
	                        message += title + " (";
	                        if (hasArtist) {
	                            message += artist;
	                            if (hasAlbum) {
	                                message += ", " + album;
	                            }
	                            if (hasPublishedDate) {
	                                final Date date = DateParser.parse(publishedDate);
	                                if (date != null) {
	                                    message += ", " + DateUtils.formatDateTime(this, date.getTime(),
	                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                                }
	                            }
	                        } else if (hasAlbum) {
	                            message += album;
	                            if (hasPublishedDate) {
	                                final Date date = DateParser.parse(publishedDate);
	                                if (date != null) {
	                                    message += ", " + DateUtils.formatDateTime(this, date.getTime(),
	                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                                }
	                            }
	                        } else if (hasPublishedDate) {
	                            final Date date = DateParser.parse(publishedDate);
	                            if (date != null) {
	                                message += DateUtils.formatDateTime(this, date.getTime(),
	                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                            }
	                        }
	                        message += ")";
	                    } else {
	                        // Nothing is in parentheses
	                        message += title;
	                    }
	                    message += " ";
	                    // Add link
	                    message += audioItem.uri;
	                }
	                // With a playlist but no item at `trackIndex`, the message is still empty, so
	                // an empty share text replaces the title.
	                shareText = message;
	            }
	            // Build intent and show
	            intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            // The composed text is wrapped in the `listening_to` string and sent as plain text
	            // through the system share chooser.
	            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
	            startActivity(intent);
	        	return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index. A toast explains when there is no
                    // current track or no playlist.
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        // Switch to the current track
                        showTrack(currentTrackIndex);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
            case R.id.stop:
                // Stop acts for any track of this playlist in the service, as in the context menu.
                final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
                if (isPlayingThisPlaylist) {
                    // Stop local playback
                    final Intent stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            case R.id.rewind:
                // Same rewind steps as the context menu entry: the service, then the cache
                // progress of the current item, then the seek bar if this track is playing.
                final boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
	                // Rewind local track
	                audioService.seekTo(0);
	                // Update caching service
	                if (audioCacheService != null && playlist != null) {
	                    final AudioItem currentItem = playlist.getCurrentItem();
	                    if (currentItem != null) {
	                        audioCacheService.setProgress(currentItem.uri, 0);
	                    }
	                }
	                // Update seekbar
	                if (getSeekBar() != null && isPlayingThisTrack()) {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
                }
                return true;
            case R.id.delete:
                // Uses the bound cache service or falls back to a DELETE intent carrying the URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFile());
                } else {
                    final Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Service Receivers */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the audio service's local broadcasts. State changes update the screen only for
         * the displayed track, position changes are stored per file, track changes move the screen
         * along, and errors show an error status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // A state change applies to this screen only for player type 2, when the
                // playlist's current index is the displayed track and the broadcast item is the
                // same as that current item. Anything else resets the controls to not playing.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())
                        ) {
                    // Update buttons
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    // Determine whether to display the streaming or the playing status
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        // Check whether we are streaming or playing a downloaded file
                        final String filename = getCurrentFile();
                        updateStatusText(resolveCacheStatus(filename, CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        // Check whether we are no longer streaming from this episode
                        final String filename = getCurrentFile();
                        updateStatusText(resolveCacheStatus(filename, CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        // Display buffering status if not cached
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.hasLocalFile(audioItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // Go To Current Track is refreshed only on Playing, when the service's
                    // position in this playlist can differ from the displayed track.
                    if (AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // Broadcasts for other players, other tracks or other playlists reset this
                    // screen's progress and show Play with a steady time text.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle position changed
                final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Only positions for the displayed file are applied. The bar and label update and
                // the position is stored in the cache.
                final boolean isCurrentFile = isCurrentFile(file);
                if (isCurrentFile) {
                    final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    // Remember the position in the cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // With -1 as the default, a missing index passes to `showTrack`, where an invalid
                // index leaves the screen unchanged.
                final int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The service moved to another track of the queue. The screen follows it unless
                // that track is already shown or the service is on another playlist.
                if (isPlayingThisPlaylist() && trackIndex != Podcast24701_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Visible only when the service holds this playlist, a track is shown and the playlist's
     * current index differs from it. The menu is invalidated only on a change.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            final boolean visible = goToTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
                    isPlayingThisPlaylist() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                goToTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }


    /**
     * Shows download progress, cancellation and errors for the displayed file, ignoring broadcasts
     * about other URIs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    final long bytesRead = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0l);
                    final long bytesTotal = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0l);
                    // With a known total, the bar and text show progress and the bar hides once
                    // the units reach the max. For example, 5 of 10 units stays visible and 10 of
                    // 10 hides. An unknown total shows bytes read only.
                    if (bytesTotal > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesRead, bytesTotal,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        final int progressUnits = TimeFormatter.toProgressUnits(bytesRead);
                        final int max = TimeFormatter.toProgressUnits(bytesTotal);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progressUnits);
                            downloadProgress.setVisibility(progressUnits < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, bytesRead,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // Shows CANCELLED, hides the bar and refreshes the menu so that Download
                    // reappears when allowed.
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    // A non-empty error message is shown through the `error_message` string.
                    // Otherwise the generic ERROR label is used.
                    final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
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
     * Refreshes the status and download menu items for the displayed file as the cache service
     * reports loads, downloads, deletions, cancellations, errors and status changes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Refreshes the menu when either cache file this screen selects or merges has been
            // loaded.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Restore state
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24701_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are treated alike: the bar is
                // hidden, the menu refreshed, the status shown and DOWNLOADED stored.
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // Stores DOWNLOADED along with the live position when the service is on this
                    // track.
                    saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	                // Display deletion in status
	                setStatusMessage(context.getString(R.string.status_deleted));
	                // Display current status in a few seconds
	                if (handler != null) {
	                    // After 4.5 seconds the deletion notice is replaced. PLAYING or PAUSED
	                    // takes precedence when the service reports it, otherwise the cache status
	                    // is used, and the menu is restored.
	                    handler.postDelayed(new Runnable() {
	                        @Override
	                        public void run() {
	                            if (audioService != null) {
	                                if (audioService.isPlaying()) {
	                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
	                                } else if (audioService.isPaused()) {
	                                    updateStatusText(CacheItem.CacheStatus.PAUSED);
	                                } else {
	                                    if (audioCacheService != null) {
	                                        updateStatusText(audioCacheService.getStatus(getCurrentFile()));
	                                    }
	                                }
	                            } else {
	                                if (audioCacheService != null) {
	                                    updateStatusText(audioCacheService.getStatus(getCurrentFile()));
	                                }
	                            }
	                            // Restore menu items
	                            updateMenuItems();
	                        }
	                    }, 4500);
	                }
	                // The toast is shown immediately, alongside the temporary deleted status.
	                Toast toast = Toast.makeText(Podcast24701_Episode.this,
	                        context.getString(R.string.downloaded_file_deleted),
	                        Toast.LENGTH_LONG);
	                toast.show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Update status
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	                updateStatusText(CacheItem.CacheStatus.CANCELLED);
	                updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
	                final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
	                if (errorMessage != null && errorMessage.length() > 0) {
	                    setStatusMessage(context.getString(R.string.error_message, errorMessage));
	                } else {
	                    updateStatusText(CacheItem.CacheStatus.ERROR);
	                }
	                updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Update status and menu items
                final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Applies only to the displayed file. The `STATUS` extra must name a `CacheStatus`
                // constant, or `valueOf` throws.
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        final CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(statusName);
                        updateStatusText(cacheStatus);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
