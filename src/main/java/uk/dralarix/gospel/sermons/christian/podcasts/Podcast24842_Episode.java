/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, a
 * status line, download and cache controls, a context menu and an options menu. onStart takes the
 * playlist from Podcast24842_PlaylistManager and loads a track index, binds AudioService and
 * AudioCacheService, and registers three local broadcast receivers. Service connection callbacks
 * and broadcasts then refresh the buttons, status text, seek bar and menu visibility through
 * shared helpers. The fields playlist, trackIndex, audioService and audioCacheService are shared
 * by every path, and onStop clears the service references and receivers, so most helpers check for
 * null first. Playback commands go to AudioService as PLAY, PAUSE or STOP intents, and downloads
 * go through AudioCacheService methods or DOWNLOAD and DELETE intents when the cache service is
 * not bound.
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

public class Podcast24842_Episode extends AndromoActivity {
    
    /**
     * Checked together with the cache state before any download or delete item is offered, in both
     * the context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * Stays -1 until onCreate resolves it through AppUtils.getActivityIndex. loadTrack uses it
     * only to name the activity in its analytics event.
     */
    int playerTypeId = -1;
    /**
     * Static, so every instance of this screen shares one gate. shouldShowAds asks it with the key
     * "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * Set when the binder connects. It is cleared on disconnect and in onStop, so each use must
     * check for null.
     */
    private AudioService audioService;
    private boolean audioServiceConnected;
    /**
     * Set as soon as bindService is called and before the connection arrives. Together with
     * audioServiceConnected it stops onStart from binding twice while a connection is still
     * pending. onStop resets both flags.
     */
    private boolean audioBindRequested;
    
    private boolean cacheServiceBound;
    /**
     * Same pending-bind guard as audioBindRequested, here for the cache service connection.
     */
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    
    /**
     * -1 means no track is shown yet. loadTrack sets it to a valid index, and onSaveInstanceState
     * stores it under "Track" so it survives a restart.
     */
    private int trackIndex = -1;
    /**
     * When true, the share item is pinned to the action bar with an icon. When false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareOption = true;
    private Playlist playlist;
    /**
     * Play mode used by the play button and by context item 15. onStart reads it again from
     * PodcastPreferences each time, so a changed preference applies to the next play.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    private int headerColor;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Created while the activity is being constructed, so its posted runnables run on that thread.
     * The DELETED handler uses it to restore the status label after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Default tint for the control icons and text. applyThemeColor replaces it with either the
     * toolbar theme's text color or an explicit theme color.
     */
    private int tintColor = 0xDFFFFFFF;
    
    /**
     * Local broadcasts stay inside this process. All three receivers are registered through this
     * manager in onStart and unregistered in onStop.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Views below are looked up lazily on first use. onStop nulls statusText and seekBar, so they
     * are fetched again after a restart.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsContainer;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the options menu
     * exists. The update helpers therefore check them before toggling.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * Holds the visibility for the next blink tick. It starts false, so the first tick hides the
     * time text and the second shows it again.
     */
    private boolean statusBlinkVisible;
    
    // Toggles the current time text on and off while blinking
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeText != null) {
                int visibility;
                // The stored flag is applied first and flipped afterwards, so consecutive ticks
                // alternate between invisible and visible.
                if (statusBlinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeText.setVisibility(visibility);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });
    
    /**
     * Refreshes the seek bar and current time once per second while the service is playing. It
     * reposts itself through seekBar.postDelayed and stops when playback pauses or stops.
     * setupSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // Update the seek bar
                boolean isCurrent = ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                        (audioService.trackIndex == trackIndex));
                if(isCurrent) {
                    int pos = audioService.getPosition();
                    // The position is in the seek bar's own units. loadTrack sets the bar's max to
                    // item.duration times 1000, so a 90-second item gives a max of 90000. A
                    // position of zero or less shows 0:00.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // As long as we're playing, update the position
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Prefers the cache's view of the track. For example, a track that is still downloading while
     * it plays reports DOWNLOADING. When the cache is unbound or reports NONE, the caller's
     * fallback such as PLAYING or STOPPED is used.
     */
    private CacheItem.CacheStatus resolveCacheState(String audioUri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(audioUri);
        }
        else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        
        return fallback;
    }
    
    /**
     * A themeColor of -1 means the tint is taken from the text color of the R.attr.toolbar_theme
     * theme. If that attribute resolves to 0, the previous tintColor is kept. onCreate calls this
     * with -1, and applyThemeColors passes its text color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeResourceId = ThemeUtils.resolveAttribute(this,
                    R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                Context textColor = ThemeUtils.getThemedContext(this, themeResourceId);
                tintColor = ThemeUtils.getTextColor(textColor);
            }
        }
        else {
            tintColor = themeColor;
        }
        
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the icon's shape and alpha but replaces its color with the tint.
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.status_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.track_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.date_text);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }
    
    /**
     * The service is always started first, so it keeps running after this screen unbinds. It is
     * bound only if not yet connected. If it is already connected, onServiceConnected will not
     * fire again, so setupSeekBar refreshes the bar here instead.
     */
    private void startAndBindService(Intent startIntent) {
        startService(startIntent);
        if (!audioServiceConnected) {
            audioBindRequested = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar();
        }
    }
    
    /**
     * Skips any id already in the menu, so an item added by super.onCreateContextMenu or added
     * twice in one build appears only once. All items use group 0 and order 0.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int stringId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }
    
    /**
     * STOPPED and READY show an empty status line. Every other status shows its own label from
     * CacheItem.CacheStatus.getLabel.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Playback state usually reaches the status line as a CacheStatus, so the idle states
            // are blanked here rather than at each caller.
            if ((status == CacheItem.CacheStatus.STOPPED) ||
                    (status == CacheItem.CacheStatus.READY)) {
                statusText.setText((""));
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }
    
    /**
     * Picks how to start the displayed track. Assets and local files play directly. A remote item
     * that is already cached plays from the cache. In STREAM mode a remote item streams. Otherwise
     * the item is queued for download with autoplay. A remote item that is already queued or
     * downloading in download mode starts nothing.
     */
    private void playWithMode(PlayMode playMode) {
        // With no playlist or an index outside it, nothing happens.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The TRACK_INDEX extra is an index into this playlist, so the bound service is given
            // the playlist and autoplay before the PLAY intent. If the service is not bound yet,
            // only the intent is sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isAsset() || item.isLocalFile()) {
                    // Resource or local file; play it directly
                    Intent startPlay = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // Playback resumes where the seek bar shows. The same position is stored in
                    // the cache so the bar can be restored from it later.
                    int seekTo = getSeekPosition();
                    startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    
                    // Update the state label immediately.
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    
                    startAndBindService(startPlay);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote file that may or may not already be in the cache
                    if (audioCacheService == null) {
                        Toast.makeText(Podcast24842_Episode.this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                    else if (audioCacheService.isCached(item.uri)) {
                        // Play from the existing local file
                        Intent startPlay = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        
                        // Update the state label immediately.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                        // The file is cached, but if the service is already streaming this same
                        // track, the label stays STREAMING until the service switches over.
                        if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            status = CacheItem.CacheStatus.STREAMING;
                        }
                        updateStatusText(status);
                        
                        startAndBindService(startPlay);
                    }
                    else if (playMode == PlayMode.STREAM) {
                        // Stream mode
                        Intent startPlay = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        startPlay.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        
                        // Update the state label immediately.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                        // The mirror case: stream mode was chosen, but the service is already
                        // playing this track from a local file, so PLAYING is shown.
                        if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri)
                                && audioService.isPlayingLocalFile()) {
                            status = CacheItem.CacheStatus.PLAYING;
                        }
                        updateStatusText(status);
                        
                        startAndBindService(startPlay);
                    }
                    else if (canDownload(item.uri)) {
                        // Download to the cache; playback starts when the download is available
                        String audioL = item.uri;
                        // An empty or null URI starts no download and shows no message.
                        if ((audioL != null) && (audioL.length() > 0)) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                
                                // Remember the seek position for when playback starts
                                int seekPos = getSeekPosition();
                                // Stored before the download starts, so the autoplay that follows
                                // the download can begin from this position.
                                audioCacheService.setProgress(item.uri, seekPos);
                                
                                // Now start the download
                                boolean autoplay = true;
                                // The true argument asks the cache service to start playback when
                                // the download finishes. A false return means the download was not
                                // started and produces a toast.
                                if (!audioCacheService.startDownload(audioL, autoplay)) {
                                    Toast.makeText(Podcast24842_Episode.this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(Podcast24842_Episode.this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Shows exactly one of the play and pause buttons. It also points the buttons container's
     * click at the matching action: pause while playing, play otherwise. Views are looked up on
     * first use.
     */
    private void updateControlButtons(boolean playing) {
        // Buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }
        
        if (buttonsContainer != null) {
            View.OnClickListener listener = playing ? pauseClickListener : playClickListener;
            buttonsContainer.setOnClickListener(listener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Returns false when the cache is unbound, or when the item is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other status allows a new download.
     */
    private boolean canDownload(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        else {
            CacheItem.CacheStatus status =
                    audioCacheService.getStatus(audioUri);
            if ((status == CacheItem.CacheStatus.QUEUED) ||
                    (status == CacheItem.CacheStatus.DOWNLOADING) ||
                    (status == CacheItem.CacheStatus.DOWNLOADED) ||
                    (status == CacheItem.CacheStatus.PLAYING)) {
                return false;
            }
            else {
                return true;
            }
        }
    }
    
    /**
     * Shows the track at position. It fills in the title, an "x of y" counter, the date, the
     * description and the artist rows. Then it refreshes the cache status, progress, duration,
     * menus and playback controls, and logs an analytics event. If the playlist has no item at
     * position, nothing changes, and that includes trackIndex.
     */
    private void loadTrack(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                trackIndex = position;
                String title = item.title;
                String description = item.description;
                String date = "";
                
                // A parsed date becomes a relative phrase. A date that cannot be parsed is shown
                // as its raw text. An empty date later hides the date view.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (parsedDate != null) {
                        // The 60 * 1000 ms resolution keeps the phrase in whole minutes or
                        // coarser. An episode from three hours ago reads as an abbreviated hours
                        // phrase rather than a seconds count.
                        CharSequence dateText =
                                DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                now.getTime(), 60 * 1000,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = dateText.toString();
                    }
                    else {
                        date = item.date;
                    }
                }
                
                TextView view = (TextView) findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }
                
                view = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    int trackCount = playlist.size();
                    // The counter is 1-based. Index 0 in a 12-item playlist passes 1 and 12 to the
                    // x_of_y string.
                    String trackDesc = getString(R.string.x_of_y, trackIndex + 1, trackCount);
                    if (view != null) {
                        view.setText(trackDesc);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                
                view = (TextView) findViewById(R.id.date_text);
                if ((date == null) || (date.length() <= 0)) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                else {
                    if (view != null) {
                        view.setText(date);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                
                view = (TextView) findViewById(R.id.description_text);
                if (view != null) {
                    // Only a null description gets the placeholder. An empty string is shown as it
                    // is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    view.setText(description);
                }
                
                String artist = "";
                 if (artist.length() > 0) {
                    // Set the artist field and ensure it is showing just in case we've hidden it
                    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    View artistLine = findViewById(R.id.artist_line);
                    TextView artistText = (TextView) findViewById(R.id.artist_text);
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
                }
                else {
                    // Hide the artist field
                    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                    View artistLine = findViewById(R.id.artist_line);
                    TextView artistText = (TextView) findViewById(R.id.artist_text);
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
                
                // Check the cache to see if this file is cached or downloading
                // and update the menus and status visibility to match
                String uniqueId = item.uri;
                updateCacheStatus(uniqueId);
                CacheItem.CacheStatus state = getCacheState(uniqueId);
                // The download bar is hidden unless this track is downloading. Progress broadcasts
                // show it again while bytes arrive.
                if (state != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                
                // item.duration is in seconds and the bar works in milliseconds. For example, 1800
                // s sets a max of 1800000. With no duration, the bar keeps its previous max until
                // setupSeekBar sets one from the service.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restores the saved position for this track first. syncPlaybackState then
                // overrides it with the live position when the service is playing.
                updateProgressFromCache(uniqueId);
                
                updateGotoMenuItem();
                updateCacheMenuItems();
                // Pulls the service's current state now instead of waiting for the next
                // STATE_CHANGED broadcast.
                syncPlaybackState();
                
                // Update analytics
                String currentState = AppUtils.getActivityName(this, playerTypeId);
                Analytics.logEvent("Podcast (" + currentState + ")", "Show Track", title);
            }
        }
    }
    
    /**
     * Only an active DOWNLOADING status counts. A queued item returns false here, unlike
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        else {
            CacheItem.CacheStatus state = audioCacheService.getStatus(audioUri);
            return (state == CacheItem.CacheStatus.DOWNLOADING);
        }
    }
    
    private boolean isQueuedOrDownloading(String audioUri) {
        if (audioCacheService == null) {
            return false;
        }
        else {
            CacheItem.CacheStatus state =
                    audioCacheService.getStatus(audioUri);
            return ((state == CacheItem.CacheStatus.QUEUED) ||
                    (state == CacheItem.CacheStatus.DOWNLOADING));
        }
    }
    
    /**
     * A null or empty URI never matches. Otherwise it is compared with the displayed track's URI,
     * which getCurrentTrackUri returns as empty when no track resolves.
     */
    private boolean isCurrentTrack(String audioUri) {
        if ((audioUri != null) && (audioUri.length() > 0)) {
            String currentUri = getCurrentTrackUri();
            return (audioUri.equals(currentUri));
        }
        return false;
    }
    
    /**
     * NONE stands in for any track while the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String audioUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(audioUri);
        }
        return CacheItem.CacheStatus.NONE;
    }
    
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }
    
    /**
     * Does nothing while the cache is unbound, so the status line keeps whatever it last showed.
     */
    private void updateCacheStatus(String audioUri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(audioUri);
            updateStatusText(status);
        }
    }
    
    /**
     * A stored position above zero is shown on the bar and as the current time. Zero or below
     * resets both to the start. Nothing changes while the cache is unbound.
     */
    private void updateProgressFromCache(String audioUri) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(audioUri);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else {
                resetProgress();
            }
        }
    }
    
    private void setTotalTimeText(String totalTimeText) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(totalTimeText);
        }
    }
    
    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(currentTimeText);
        }
    }
    
    /**
     * Looks the bar up again after onStop has cleared the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isServiceOnThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }
    
    /**
     * Compares the playlist's own current index, not the service's, with the displayed track.
     */
    private boolean isCurrentTrackIndex() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }
    
    /**
     * True only when the service is on this playlist and on the displayed track. Pause, rewind and
     * seek use this test to avoid acting on another track.
     */
    private boolean isPlayingThisTrack() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())) &&
                (audioService.trackIndex == trackIndex));
    }
    
    /**
     * Acts only when the service is on the displayed track. PAUSED is written to the cache before
     * the PAUSE intent, so cache-driven labels already read paused before the service broadcasts.
     */
    private void pausePlayback() {
        if ((audioService != null) && (playlist != null) && isPlayingThisTrack()) {
            if (audioCacheService != null) {
                String audioUri = getCurrentTrackUri();
                audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }
    
    /**
     * Returns 0 when the seek bar view cannot be found.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }
    
    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. Broadcast
     * handlers compare incoming URIs with this value to filter out other tracks.
     */
    private String getCurrentTrackUri() {
        String audioUri = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                audioUri = item.uri;
            }
        }
        return audioUri;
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
     * Plays with the user's preferred mode, streamMode, and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        public PlayClickListener() { }
        @Override
        public void onClick(View view) {
            Podcast24842_Episode.this.playWithMode(Podcast24842_Episode.this.streamMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24842");
        }
    }
    
    final class PauseClickListener implements View.OnClickListener {
        public PauseClickListener() { }
        @Override
        public void onClick(View view) {
            Podcast24842_Episode.this.pausePlayback();
        }
    }
    
    /**
     * Kept as fields so updateControlButtons can swap the container's click listener without
     * creating new objects.
     */
    private View.OnClickListener playClickListener = new PlayClickListener();
    private View.OnClickListener pauseClickListener = new PauseClickListener();
    
    // Handle download service messages
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every branch acts only when FROM_URI equals the displayed track's URI. Progress for
            // other downloads is ignored.
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        long progressBytes = intent.getLongExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);
                        // A known total shows "x of y" text and the progress bar. A total of 0
                        // means the size is unknown, so only the bytes received so far are shown.
                        if (totalBytes > 0L) {
                            // Show progress
                            String format = context.getString(R.string.downloading_x_of_y_bytesize);
                            String progressFormat = TimeFormatter.formatProgress(context, progressBytes,
                                    totalBytes, format);
                            setStatusText(progressFormat);
                            
                            // And set the progress bar, while we're at it
                            final int mbProgress = TimeFormatter.toProgressUnits(progressBytes);
                            final int totalMB = TimeFormatter.toProgressUnits(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalMB);
                                downloadProgress.setProgress(mbProgress);
                                int visibility = View.GONE;
                                // The bar disappears once progress reaches the total in those
                                // units.
                                if (mbProgress < totalMB) {
                                    // Still downloading, so show the progress bar
                                    visibility = View.VISIBLE;
                                }
                                downloadProgress.setVisibility(visibility);
                            }
                        }
                        else {
                            // Show bytes downloaded
                            String format = context.getString(R.string.downloading_x_bytesize);
                            String progressFormat = TimeFormatter.formatProgress(context, progressBytes, format);
                            setStatusText(progressFormat);
                        }
                        
                        // Handle menu changes (make sure to show "cancel download" option)
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // A non-empty error message from the downloader is shown in the
                        // error_message format. Otherwise the generic ERROR label is used.
                        if ((error != null) && (error.length() > 0)) {
                            String errorText = context.getString(R.string.error_message, error);
                            setStatusText(errorText);
                        }
                        else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }
    
    // Handle AudioCacheService messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // A cache has been loaded
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // These are the two cache files this screen selects and merges on connect.
                    // Loads of other cache files leave the menus alone.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24842_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String currentTrackUri;
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        // The status line switches to DOWNLOADED before the cache entry is updated
                        // below.
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);
                        
                        // Update the cache to mark this item as downloaded
                        if ((fromUri != null) && (audioCacheService != null) &&
                                (playlist != null)) {
                            // -1 remains only when the audio service is not on this track, and then
                            // only the status is written. Otherwise the live position is saved
                            // together with DOWNLOADED, so playback can resume there.
                            int seekPos = -1;
                            if (isPlayingThisTrack()) {
                                seekPos = audioService.getPosition();
                            }
                            if (seekPos != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, seekPos, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        setStatusText(context.getString(R.string.status_deleted));
                        
                        // Return back to normal status after a delay
                        if (handler != null) {
                            // After 4.5 seconds the "deleted" label is replaced by the current
                            // state. Playing wins over paused, and paused wins over the cache's
                            // status. The menus are refreshed at the same time.
                            long delayMillis = 4500L;
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(
                                                    getCurrentTrackUri()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        updateStatusText(audioCacheService.getStatus(
                                                getCurrentTrackUri()));
                                    }
                                    updateCacheMenuItems();
                                }
                            }, delayMillis);
                        }
                        
                        // Show toast with notice that the file was deleted
                        Toast.makeText(Podcast24842_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            String errorText = context.getString(R.string.error_message, error);
                            setStatusText(errorText);
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Track has changed state
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String currentTrackUri = getCurrentTrackUri();
                    if (fromUri.equals(currentTrackUri)) {
                        String statusString = intent.getStringExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        // The extra carries a CacheStatus constant name, which valueOf maps back
                        // to the enum.
                        if (statusString != null) {
                            CacheItem.CacheStatus status =
                                    CacheItem.CacheStatus.valueOf(statusString);
                            updateStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }
    
    @Override
    protected final boolean shouldShowAds() {
        // The ad gate decides with the fixed key "none".
        return adHelper.isAllowed(this, "none");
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
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24842_activity_title);
    }
    
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }
    
    /**
     * Header and controls backgrounds change only for an explicit theme color, where -1 means
     * none. The text and icon tint is applied either way through applyThemeColor.
     */
    @Override
    protected final void applyThemeColors(int themeColor, int textColor) {
        if (themeColor != -1) {
            headerColor = themeColor;
            // Both views are cast to LinearLayout, so the layouts must declare them as
            // LinearLayout.
            Object container = findViewById(R.id.music_controls);
            if (container != null) {
                ((LinearLayout) container).setBackgroundColor(headerColor);
            }
            
            container = findViewById(R.id.episode_header);
            if (container != null) {
                ((LinearLayout) container).setBackgroundColor(headerColor);
            }
        }
        
        applyThemeColor(textColor);
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public final void loadAds() {
        super.loadAds();
        // The content banner is loaded after the base class's ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
    
    /**
     * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. Any other id goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        // Download and play
        case 11: {
            AudioItem audioItem;
            // With no item at trackIndex, the selection is consumed and nothing starts.
            if ((playlist == null) || ((audioItem = playlist.getItem(trackIndex)) == null)) {
                return true;
            }
            String trackTitle = audioItem.title;
            
            // Get a pending intent to start playing this track
            int intentId = RequestCodes.next();
            PendingIntent playPendingIntent =
                    Podcast24842.createPlayPendingIntent(this, this.playlist,
                            trackIndex, trackTitle, intentId);
            
            // Start a download
            if (audioCacheService != null) {
                // When the cache service is bound, it is called directly. Otherwise the same
                // request goes out as a DOWNLOAD intent carrying AUTOPLAY and the pending intent,
                // which starts the cache service.
                audioCacheService.startDownloadWithAutoplay(getCurrentTrackUri(),
                        false, true, playPendingIntent);
            }
            else {
                Intent startService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                startService.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                startService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                startService.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(startService);
            }
        } break;
        // Download
        case 12: {
            if (audioCacheService != null) {
                audioCacheService.startDownload(getCurrentTrackUri(), false);
            }
            else {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(intent);
            }
            return true;
        }
        // Cancel download
        case 13:
            // Cancelling works only through the bound cache service.
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentTrackUri());
            }
            return true;
        // Stream
        case 14:
            playWithMode(PlayMode.STREAM);
            break;
        // Play
        case 15:
            playWithMode(streamMode);
            break;
        // Pause
        case 16:
            if (isPlayingThisTrack()) {
                pausePlayback();
            }
            return true;
        // Stop
        case 17:
            // STOP is sent only while the service holds this playlist, so playback of another
            // playlist is left alone.
            if (isServiceOnThisPlaylist()) {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
            return true;
        // Rewind
        case 18:
            // Rewinding moves the service to 0 and clears the stored position of the playlist's
            // current item. The bar is reset only when the service is on the displayed track.
            if (isServiceOnThisPlaylist()) {
                audioService.seekTo(0);
                
                // Reset the stored position in the cache
                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null) {
                        String audioUri = currentTrack.uri;
                        audioCacheService.setProgress(audioUri, 0);
                    }
                }
                
                if (getSeekBar() != null) {
                    if (isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;
        // Delete
        case 19: {
            if (audioCacheService != null) {
                audioCacheService.deleteItem(getCurrentTrackUri());
            }
            else {
                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                startService(intent);
            }
            return true;
        }
        default:
            return super.onContextItemSelected(item);
        }
        
        // Only cases that break, namely 11, 14 and 15, reach this event. Every other case has
        // already returned.
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24842");
        return true;
    }
    
    /**
     * Inflates the episode controls into the stub, wires the play and pause buttons, and registers
     * the buttons and their container for the long-press context menu. It then resolves the player
     * type index and reloads a restored or requested track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
        setActivityTitle(R.string.Podcast24842_activity_title);
        
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id set in its own layout.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The same buttons that play or pause on a click open the context menu on a long
            // press.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsContainer == null) {
            buttonsContainer = findViewById(R.id.buttons);
        }
        if (buttonsContainer != null) {
            registerForContextMenu(buttonsContainer);
        }
        
        if (playerTypeId == -1) {
            playerTypeId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24842");
        }
        
        // Check whether the activity has been restored from a previous state
        if (savedInstanceState != null) {
            // Reads the key written by onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            // Load the track that was clicked to create the activity
            Intent intent = getIntent();
            if (intent != null) {
                int tIndex = intent.getIntExtra("TRACK_INDEX", -1);
                
                playlist = Podcast24842_PlaylistManager.getCurrentPlaylist();
                loadTrack(tIndex);
            }
        }
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyThemeColor(-1); // Default theme
    }
    
    /**
     * The menu is built only when the cache service is bound and a playlist is loaded. Assets,
     * local files and cached items get playback items. Remote uncached items get download, cancel,
     * stream, pause and stop items. Rewind and delete depend on the bar position and the cache.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers no item, a non-remote item, or an item whose file is already in
            // the cache.
            if ((item == null) || !item.isRemote() || // Don't process resource or local files
                    audioCacheService.isCached(getCurrentTrackUri())) { // Don't process cached files
                if (audioService == null) {
                    // Only offer to play if not already playing
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                else {
                    // Only offer to play if not already playing
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    
                    // Only offer to pause if currently playing
                    if ((isPlayingThisTrack()) && (audioService.isPlaying())) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    
                    // Only offer to stop playback if currently playing or paused
                    if ((isPlayingThisTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            else {
                // Download items need both the static switch and a status that allows a new
                // download.
                if (downloadEnabled && canDownload(getCurrentTrackUri())) {
                    // Only offer to download if the file is not already cached or downloading
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                
                // Offer option to cancel download if downloading
                if (isQueuedOrDownloading(getCurrentTrackUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                
                String audioUri = getCurrentTrackUri();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus state = audioCacheService.getStatus(audioUri);
                    // Streaming is offered only while the track is not already streaming,
                    // downloading, downloaded, playing or paused. With the cache unbound,
                    // canStream stays false.
                    if ((state == CacheItem.CacheStatus.STREAMING) ||
                            (state == CacheItem.CacheStatus.DOWNLOADING) ||
                            (state == CacheItem.CacheStatus.DOWNLOADED) ||
                            (state == CacheItem.CacheStatus.PLAYING) ||
                            (state == CacheItem.CacheStatus.PAUSED)) {
                        canStream = false;
                    }
                    else {
                        canStream = true;
                    }
                }
                
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                
                // Only offer to pause if currently playing
                if ((isPlayingThisTrack()) && (audioService.isPlaying())) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                
                // Only offer to stop playback if currently playing or paused
                if ((isPlayingThisTrack()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            
            // Uses the field rather than getSeekBar, so after onStop no rewind item is offered
            // until the bar has been looked up again.
            if (seekBar != null) {
                int progress = seekBar.getProgress();
                if (progress > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            
            // Delete is offered for any URI the cache reports as stored.
            if (audioCacheService.isCached(getCurrentTrackUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    
    /**
     * Keeps references to the goto, download, cancel and delete items so later state changes can
     * toggle them without rebuilding the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove from options menu
            menu.removeItem(R.id.share);
        }
        
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public void onDestroy() {
        // Stopping the blink timer keeps it from toggling the time view after the screen is gone.
        blinkHandler.stop();
        super.onDestroy();
    }
    
    /**
     * Reuses this instance for a new track request. It takes the manager's current playlist if
     * there is one and loads TRACK_INDEX. An index of -1 leaves the display unchanged.
     */
    @Override
    public void onNewIntent(Intent theIntent) {
        if (theIntent != null) {
            // Stored so a later getIntent, as in onStart, sees the new extras.
            setIntent(theIntent);
            
            Playlist cPlaylist =
                    Podcast24842_PlaylistManager.getCurrentPlaylist();
            if (cPlaylist != null) {
                playlist = cPlaylist;
            }
            int index = theIntent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.rewind: {
            if (isServiceOnThisPlaylist()) {
                audioService.seekTo(0);
                
                // Reset the stored position in the cache
                if ((audioCacheService != null) && (playlist != null)) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null) {
                        String audioUri = currentTrack.uri;
                        audioCacheService.setProgress(audioUri, 0);
                    }
                }
                
                SeekBar bar = getSeekBar();
                if (bar != null) {
                    if (isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
        } break;
        case R.id.stop: {
            if (isServiceOnThisPlaylist()) {
                Intent stopIntent;
                stopIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class);
                startService(stopIntent);
            }
        } break;
        case R.id.share: {
            // Without a playlist, the share text falls back to the activity title.
            String itemDesc = getTitle().toString();
            
            if (playlist != null) {
                String shareText = "";
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    String song = trackItem.title;
                    String artist = trackItem.artist;
                    String album = trackItem.album;
                    String date = trackItem.date;
                    
                    boolean hasArtist = ((artist != null) && (artist.length() > 0));
                    boolean hasAlbum = ((album != null) && (album.length() > 0));
                    boolean hasDate = ((date != null) && (date.length() > 0));
                    // Builds a description such as "Title (Artist, Album, date)". With only an
                    // album and a date it becomes "Title (Album, date)". A date that cannot be
                    // parsed is left out. With no artist, album or date, only the title is used.
                    if (hasArtist || hasAlbum || hasDate) {
                        String desc = song + " (";
                        if (hasArtist) {
                            desc += artist;
                            if (hasAlbum) {
                                desc += ", " + album;
                            }
                            if (hasDate) {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    desc += ", " + DateUtils.formatDateTime(this,
                                            itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasAlbum) {
                            desc += album;
                            if (hasDate) {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    desc += ", " + DateUtils.formatDateTime(this,
                                            itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        }
                        else if (hasDate) {
                            Date itemDate = DateParser.parse(date);
                            if (itemDate != null) {
                                desc += DateUtils.formatDateTime(this,
                                        itemDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        song = desc + ")";
                    }
                    // The episode URI follows the description after a space, and the listening_to
                    // string wraps the whole text.
                    shareText = song + " " + trackItem.uri;
                }
                itemDesc = shareText;
            }
            
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.listening_to, itemDesc));
            startActivity(sharingIntent);
        } break;
        case R.id.preferences: {
            Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
            startActivity(preferencesIntent);
        } break;
        // Jumps the display to the playlist's current index. An index of -1 shows the
        // no_current_track toast, and a missing playlist shows error_no_playlist.
        case R.id.goto_current_track: {
            int curTrackIndex;
            int resId;
            if (playlist != null) {
                curTrackIndex = playlist.getCurrentIndex();
                if (curTrackIndex != -1) {
                    loadTrack(curTrackIndex);
                }
                else {
                    resId = R.string.no_current_track;
                    Toast.makeText(Podcast24842_Episode.this, resId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                resId = R.string.error_no_playlist;
                Toast.makeText(Podcast24842_Episode.this, resId, Toast.LENGTH_LONG).show();
            }
        } break;
        // Downloading menu items
        case R.id.download: {
            // Queue a download of the current track
            if (audioCacheService != null) {
                // Queues a download without autoplay. When the cache service is unbound, the
                // request is sent as a DOWNLOAD intent that starts the service.
                audioCacheService.startDownload(getCurrentTrackUri(), false);
            }
            else {
                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                startService(downloadIntent);
            }
        } break;
        case R.id.cancel_download: {
            // Cancel the download job
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(getCurrentTrackUri());
            }
        } break;
        case R.id.delete: {
            // Delete the file
            if (audioCacheService != null) {
                audioCacheService.deleteItem(getCurrentTrackUri());
            }
            else {
                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentTrackUri());
                startService(deleteIntent);
            }
        } break;
        default: {
            return super.onOptionsItemSelected(item);
        }
        }
        return true;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Goto is visible only when the service is on this playlist, the playlist has a current index,
     * and that index differs from the displayed track. For example, if the service is on track 3
     * and the screen shows track 5, it is visible; if the screen shows track 3, it is hidden.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide or show "go to current track" menu item based on whether
        // the current playlist is playing another track.
        if (gotoCurrentTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
                int curTrackIndex = playlist.getCurrentIndex();
                boolean visible = (alreadyPlaying && (curTrackIndex != -1) &&
                        (curTrackIndex != trackIndex));
                gotoCurrentTrackItem.setVisible(visible);
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        
        // Configure the cache/download menu items
        if (downloadEnabled && (audioCacheService != null) &&
                (playlist != null)) {
            String audioUri = getCurrentTrackUri();
            boolean canDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel require a remote item that is not yet in the cache.
            if ((item != null) && item.isRemote() && !audioCacheService.isCached(audioUri)) {
                // Can only download remote, non-cached files
                canDownload = true;
            }
            
            if (downloadItem != null) {
                // Download needs a remote item that is not cached and a status that allows
                // downloading. Cancel shows while the item is queued or downloading.
                downloadItem.setVisible(canDownload && canDownload(audioUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(audioUri));
            }
            if (deleteItem != null) {
                // Delete is offered only for remote items whose file is in the cache.
                deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentTrackUri()));
            }
        }
        else {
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
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putInt("Track", trackIndex);
    }
    
    /**
     * Runs in this order: get the playlist, show a track, read the play mode, bind the audio
     * service, start and bind the cache service, register the receivers and set up the seek bar.
     * The service-dependent views are refreshed again when each connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // The manager is asked only when no playlist is held yet, so a playlist adopted from the
        // service survives stop and start.
        if (playlist == null) {
            playlist = Podcast24842_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int tIndex;
            // A track kept across stop and start wins over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                tIndex = trackIndex;
                loadTrack(tIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    tIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (tIndex != -1) {
                        loadTrack(tIndex);
                    }
                }
            }
        }
        
        streamMode = PodcastPreferences.getPlayMode(this);
        
        if (!audioServiceConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // Binds without starting, so on its own the service lives only while bound.
            // startAndBindService starts it when playback is requested.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after this screen
            // unbinds in onStop.
            startService(startIntent);
            
            // BIND_IMPORTANT asks the system to treat the cache service's process as being as
            // important as this client while it is in the foreground.
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(startIntent, cacheServiceConnection, flags);
        }
        else if (cacheServiceBound && (audioCacheService != null)) {
            // Reset the podcast cache filenames
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24842_cache.dat");
        }
        
        // Each receiver field is null after onStop, so every start registers each receiver exactly
        // once.
        if (audioServiceReceiver == null) {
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
        
        if (audioCacheServiceReceiver == null) {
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
        
        // Runs now with whatever is bound. The audio connection callback calls setupSeekBar again
        // once the service arrives.
        setupSeekBar();
    }
    
    /**
     * The cache is saved while audioCacheService still holds the service reference, before it is
     * cleared below. Then both services are unbound, the bind flags are reset, the receivers are
     * unregistered and the cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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
        
        // Cleared so the next lookup after a restart finds the views again.
        statusText = null;
        seekBar = null;
    }
    
    /**
     * Shows goto when the service is on this playlist and the playlist's current index is not the
     * displayed track. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean willBeVisible = false;
            if ((audioService != null) && (trackIndex != -1) &&
                    isServiceOnThisPlaylist() && !isCurrentTrackIndex()) {
                willBeVisible = true;
            }
            if (isVisible != willBeVisible) {
                gotoCurrentTrackItem.setVisible(willBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Applies the download, cancel and delete rules to the captured items and rebuilds the menu
     * once, only if any item changed. Cancel here requires an active DOWNLOADING status.
     */
    private void updateCacheMenuItems() {
        boolean menusChanged = false;
        
        if ((audioCacheService != null) && (playlist != null)) {
            String audioUri = getCurrentTrackUri();
            boolean canDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && item.isRemote() && !audioCacheService.isCached(audioUri)) {
                // Can only download remote, non-cached files
                canDownload = true;
            }
            
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean willBeVisible = false;
                if (canDownload && canDownload(audioUri)) {
                    willBeVisible = true;
                }
                if (isVisible != willBeVisible) {
                    downloadItem.setVisible(willBeVisible);
                    menusChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean willBeVisible = false;
                if (canDownload && isDownloading(audioUri)) {
                    willBeVisible = true;
                }
                if (isVisible != willBeVisible) {
                    cancelDownloadItem.setVisible(willBeVisible);
                    menusChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean willBeVisible = false;
                if (item != null && item.isRemote() && audioCacheService.isCached(getCurrentTrackUri())) {
                    willBeVisible = true;
                }
                if (isVisible != willBeVisible) {
                    deleteItem.setVisible(willBeVisible);
                    menusChanged = true;
                }
            }
        }
        else {
            // With the cache unbound or no playlist, every cache item is hidden.
            if ((downloadItem != null) && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menusChanged = true;
            }
            if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menusChanged = true;
            }
            if ((deleteItem != null) && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menusChanged = true;
            }
        }
        
        if (menusChanged) {
            supportInvalidateOptionsMenu();
        }
    }
    
    // Update the controls and status text from the service's current state
    private void syncPlaybackState() {
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();
                // Wrapping PLAYING in resolveCacheState lets a cache status such as DOWNLOADED or
                // STREAMING take the label while the track plays.
                updateStatusText(resolveCacheState(getCurrentTrackUri(),
                        CacheItem.CacheStatus.PLAYING));
            }
            else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                updateStatusText(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                updateStatusText(resolveCacheState(getCurrentTrackUri(),
                        CacheItem.CacheStatus.STOPPED));
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Buffering is shown only for remote items not in the cache. An unbound cache
                    // counts as not cached.
                    if ((audioItem != null) && audioItem.isRemote()
                            && ((audioCacheService == null) || !audioCacheService.isCached(audioItem.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }
    
    /**
     * Receives AudioService broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                
                boolean isServiceActive = false;
                // Only broadcasts with player type 2 whose current item matches this playlist's
                // current item at the displayed index count as this track. Anything else resets
                // the controls, so a track playing elsewhere shows the play button and 0:00 here.
                if (playerType == 2) {
                    // Only handle state changes for this playlist's current track
                    if ((playlist != null) && (currentItem != null) &&
                            (playlist.getCurrentIndex() == trackIndex) &&
                            currentItem.isSameAs(playlist.getCurrentItem())) {
                        isServiceActive = true;
                    }
                }
                
                if (isServiceActive) {
                    // The STATE extra carries a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    
                    updateControlButtons(state == AudioService.PlaybackState.Playing);
                    
                    // Show the current state
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        updateStatusText(resolveCacheState(getCurrentTrackUri(),
                                CacheItem.CacheStatus.PLAYING));
                    }
                    else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (state == AudioService.PlaybackState.Stopped) {
                        // Reset the seek bar
                        resetProgress();
                        
                        // Stop blinking the current time
                        stopBlinking();
                        
                        // Update status text
                        updateStatusText(resolveCacheState(getCurrentTrackUri(),
                                CacheItem.CacheStatus.STOPPED));
                    }
                    else if (state == AudioService.PlaybackState.Preparing) {
                        // Stop blinking the current time
                        stopBlinking();
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if ((audioItem != null) && audioItem.isRemote()) {
                                // Remote file
                                boolean isDownloaded = false;
                                if (audioCacheService != null) {
                                    isDownloaded = audioCacheService.isCached(audioItem.uri);
                                }
                                if (!isDownloaded) {
                                    // Streaming file is buffering
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    
                    // Update the goto menu item if needed
                    if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                }
                else {
                    // Ensure we're not showing that a track is playing
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for the displayed track's URI are shown. Each one is also stored
                // in the cache, so reopening the track restores it.
                String audioUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentTrack(audioUri)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    
                    // Update the cache info with the seek position
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioUri, position);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track only while the service holds this playlist.
                if (newTrackIndex != trackIndex && isServiceOnThisPlaylist()) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }
    
    /**
     * Looks up the bar if needed, then sets it to 0 and the time to 0:00.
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
     * Always looks the bar up again. When the service is prepared and on the displayed track, it
     * uses the live duration and position and starts the one-second updater. Otherwise it restores
     * the position stored in the cache. It then installs the user seek listener and sets the play
     * or pause button.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            SeekBar progressBar = seekBar;
            
            boolean isCurrent = ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                    (audioService.trackIndex == trackIndex));
            if (audioService.isPrepared() && isCurrent) {
                // The service's duration replaces the max that loadTrack derived from
                // item.duration.
                progressBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    progressBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    progressBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // Audio is not currently playing. Restore current position
                // from stored cache, if possible.
                AudioItem audioItem = (playlist != null) ?
                        playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (audioItem != null)) {
                    // The position saved by seeks, position broadcasts or play requests lets a
                    // track that is not playing reopen where it stopped.
                    int position = audioCacheService.getProgress(audioItem.uri);
                    if (position > 0) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    progressBar.setProgress(0);
                }
            }
            
            progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser ignores the setProgress calls made by the updater and by
                    // broadcasts, so only user drags seek and save a position.
                    if (fromUser && (audioService != null)) {
                        boolean isCurrent = ((playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                (audioService.trackIndex == trackIndex));
                        // If the service is on another track, dragging only moves the bar and
                        // stores the position for this track. The next play sends it as SEEK_TO.
                        if (isCurrent) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        
                        // Update the cache with the seek position of the current track
                        if (audioCacheService != null) {
                            String currentUri = getCurrentTrackUri();
                            audioCacheService.setProgress(currentUri, progress);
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
            // The pause button shows only when the service is playing the displayed track.
            updateControlButtons(audioService.isPlaying() && isCurrent);
        }
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. If that reference resolves to null,
            // the connection is ignored and no state is changed.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;
            setupSeekBar();
            
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                
                // The service has no playlist, or an empty one, so it takes this playlist.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // We have a playlist, but the AudioService is not currently using it.
                    // Make this playlist current.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance means later reads of the current index
                        // and playback state see what the service updates.
                        playlist = servicePlaylist;
                    }
                    else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
                            (servicePlaylist.playbackState != AudioService.PlaybackState.Paused)) {
                        // The service's playlist is idle; make this playlist current.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu so goto and the cache items reflect the newly known
                // service state.
                supportInvalidateOptionsMenu();
                
                // If this track is paused in the service, blink the current time
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.state == AudioService.PlaybackState.Paused)) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            }
            else {
                // If there is no current playlist, check if there is currently
                // a playlist being played by the AudioService.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String ownClassName = Podcast24842_Episode.this.getClass().getName();
                        // With no playlist of its own, the screen adopts the service's playlist
                        // when the player type is 2 and either the playlist's activityClassName
                        // equals this class name or this class name contains the playlist's
                        // ownerName. It then shows that playlist's current track.
                        if (ownClassName.equals(servicePlaylist.activityClassName) ||
                                ownClassName.contains(servicePlaylist.ownerName)) {
                            // Assume that this is the correct playlist because
                            // it is the same playlist type.
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The service connection has dropped, so the reference is cleared and
            // service-dependent helpers turn into no-ops.
            audioServiceConnected = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // After the cache files are selected and merged, the status for the displayed track is
            // refreshed.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            
            if (audioCacheService != null) {
                // Select and load the cache files
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24842_cache.dat");
                
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean isServiceActive = (audioService != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                (audioService.trackIndex == trackIndex);
                        // The stored position is restored only when the audio service is not on
                        // this track, so it does not overwrite the live position.
                        if (!isServiceActive) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    updateCacheMenuItems();
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the cache reference, so cache-dependent menus and labels fall back to their
            // unbound behavior.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };
    
    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }
    
    /**
     * Acts only once the time view is known. It forces the view visible, so stopping halfway
     * through a blink cycle never leaves the time hidden.
     */
    private void stopBlinking() {
        if ((blinkHandler != null) && (currentTimeText != null)) {
            blinkHandler.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }
}
