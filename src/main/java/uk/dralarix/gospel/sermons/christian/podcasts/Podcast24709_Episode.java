/*
 * Shows one episode of the podcast's shared playlist and drives its playback and offline caching
 * through two bound services, a player service and a cache service. onStart takes the playlist
 * from Podcast24709_PlaylistManager and loads the track index (the saved one, or else the
 * launching intent's TRACK_INDEX). It also binds both services and registers three local broadcast
 * receivers; onStop saves the cache and undoes all of this. Clicks on the play and pause buttons
 * and choices in the options or context menu become direct calls on the bound services, or
 * startService intents when a service is not bound. Service broadcasts come back through the
 * receivers and update the status text, seek bar, buttons and menu visibility. currentTrackIndex
 * is the track shown on this page and can differ from the playlist's own current index, so most
 * checks compare the two and also test whether the service holds this same playlist.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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
 * An activity for viewing a podcast episode
 */
public class Podcast24709_Episode extends AndromoActivity {
    /** Whether downloads are enabled */
    private static boolean downloadsEnabled = true;

    /** Helper deciding whether ads are shown */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    
    /** The accent color */
    private int accentColor = 0xdfffffff;
    
    /** The bar background color */
    private int barColor;
    
    /** The Id of the Podcast24709 used for this activity */
    int podcastId = -1;
    
    /** The current track index for this page */
    private int currentTrackIndex = -1;
    
    /** The current playlist */
    private Playlist playlist;
    
    /** The local broadcast manager */
    private LocalBroadcastManager localBroadcastManager;
    
    /** The event receiver */
    private AudioServiceReceiver audioServiceReceiver;
    
    /** The download event receiver */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** The broadcast receiver */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /** Whether to show the share option */
    private boolean showShareOption = true;
    
    /** The play button */
    private ImageButton playButton;
    /** The pause button */
    private ImageButton pauseButton;
    /**
     * The view with id buttons. updateControlButtons switches its click listener between the pause
     * and play listeners, and onCreate registers it for the context menu, so a long press on it
     * opens the menu built in onCreateContextMenu.
     */
    private View buttonsView;
    
    /** The status text */
    private TextView statusText;
    /** The download progress bar */
    private ProgressBar downloadProgress;
    /** The current play time */
    private TextView timeCurrentText;
    /** The total play time */
    private TextView timeTotalText;
    /** The seek bar control */
    private SeekBar seekBar;
    
    /**
     * Play mode for the play button and the context menu play entry. It starts as STREAM and is
     * re-read from PodcastPreferences on every onStart. In startPlayback, a remote track with no
     * local file is streamed only in STREAM mode; in any other mode it is downloaded to the cache
     * first.
     */
    private PlayMode playMode = PlayMode.STREAM;
    
    /** The "goto current track" options menu item */
    private MenuItem goToCurrentTrackItem;
    
    /** The "download" options menu item */
    private MenuItem downloadItem;
    /** The "cancel download" options menu item */
    private MenuItem cancelDownloadItem;
    /** The "delete" options menu item */
    private MenuItem deleteItem;
    
    /** Whether the player service is bound */
    private boolean audioServiceBound;
    /** Whether a player service bind has been requested */
    private boolean audioBindRequested;
    /** Handle to the player service */
    private AudioService audioService;
    
    /** Whether the cache service is bound */
    private boolean audioCacheBound;
    /** Whether a cache service bind has been requested */
    private boolean audioCacheBindRequested;
    /** Handle to the cache service */
    private AudioCacheService audioCacheService;
    
    /** The Handler for Runnables to run on the UI thread */
    private final Handler handler = new Handler();
    
    /**
     * Toggle flag for the blinker runnable. On each run, true shows the current time and false
     * hides it with INVISIBLE, which keeps its layout space; the flag then flips, so successive
     * runs alternate.
     */
    private boolean timeVisible;
    
    /**
     * Initializes the bar colors
     */
    @Override
    protected final void applyThemeColors(int titleBarColor, int textColor) {
        // A white title bar colour leaves both control bars with their layout background. Any
        // other colour is stored in barColor and painted on the music controls bar and the episode
        // header bar; each lookup is null-checked because a layout may lack either id.
        if (titleBarColor != Color.WHITE) {
            // Set the name bar to match the theme
            barColor = titleBarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(barColor);
            }
            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(barColor);
            }
        }
        
        // The text colour is applied whichever way the bar colour branch went, so a white title
        // bar can still get a themed text colour.
        applyThemeColor(textColor);
    }
    
    /**
     * Applies the text color to the playback controls
     */
    private void applyThemeColor(int textColor) {
        // White means no explicit text colour was given, so the text colour of the toolbar theme
        // attribute is used instead. If that attribute resolves to 0, accentColor keeps its
        // current value, which on first use is the field's initial value. onCreate relies on this
        // path by passing Color.WHITE.
        if (textColor == Color.WHITE) {
            // Use the same color as the main ActionBar
            int toolbarTextAppearance = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTextAppearance != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTextAppearance));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        
        // Set the text color to match the theme
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps only the icon's opaque shape and fills it with the accent colour, so play
        // and pause are tinted without changing their outline. Each view is null-checked, so a
        // layout that lacks any of these ids is tolerated.
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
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
     * The play button (or list entry) click listener
     */
    final class PlayClickListener implements View.OnClickListener {
        /**
         * Handle clicking the play button
         */
        @Override
        public final void onClick(View v) {
            // Uses the play mode read from preferences in onStart. The context menu stream entry
            // (id 14) instead forces STREAM.
            startPlayback(playMode);
            
            // Report this to analytics
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24709");
        }
    }
    
    /**
     * The pause button (or list entry) click listener
     */
    final class PauseClickListener implements View.OnClickListener {
        /**
         * Handle clicking the pause button
         */
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /** The button click listener for the play button */
    private PlayClickListener playClickListener = new PlayClickListener();
    /** The button click listener for the pause button */
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    
    // AudioService service connection binding
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once bindService connects. The binder exposes the service
        // through serviceRef, and the code allows get() to yield null; in that case nothing is
        // marked bound and the rest is skipped.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the player service and we can communicate with it
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // If the service is now ready then handle it
            if (audioService != null) {
                // Set before setupSeekBar so later callbacks see a bound service. setupSeekBar
                // needs audioService to be non-null and does nothing until this point.
                audioServiceBound = true;
                
                // Initialize the seek bar
                setupSeekBar();
                
                // When the page already has a playlist, this decides whose playlist wins. A
                // missing or empty service playlist is replaced by the page's one. If
                // isSamePlaylist matches, the page adopts the service's object so both share one
                // current index. A different playlist replaces the service's only when the service
                // is not preparing, playing or paused, so this branch never interrupts active
                // playback of another list.
                if (playlist != null) {
                    // Check if the service is playing a different playlist
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Force the service to use this playlist and move on
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value this page sends in PLAYER_TYPE extras
                        // and checks for in STATE_CHANGED broadcasts; an audio player broadcast
                        // with another type resets this page's display.
                        audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // A different playlist and the service is not currently playing it, so force this one to be used
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Ensure options menu items are correct
                    supportInvalidateOptionsMenu();
                    
                    // If the service is paused on this track, show the paused time display
                    if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        // The service is paused on the exact item this page shows, so
                        // stopTimeBlink is called, the same call updatePlaybackState makes for the
                        // Paused state.
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            stopTimeBlink();
                        }
                    }
                } else {
                    // Determine whether the page needs to load the track from the service
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Without a page playlist, the service's playlist is adopted only when it is
                    // non-empty, belongs to player type 2 and was set by this activity class. The
                    // class check passes on an exact class name match or when the class name
                    // contains ownerName. The service's current track is then loaded into the
                    // page.
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        if (audioService.getPlayerType() == 2) {
                            String className = getClass().getName();
                            if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.ownerName)) {
                                playlist = servicePlaylist;
                                loadTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been unexpectedly disconnected
            audioServiceBound = false;
            // Android calls this only when the connection is lost, not on unbindService.
            // audioBindRequested stays true, so onStart does not bind a second time while the
            // system tries to reconnect.
            audioService = null;
        }
    };
    

    // AudioCacheService service connection binding
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to the cache service and we can communicate with it
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Marked bound even if serviceRef yields null, unlike the player connection. This way
            // onStop still unbinds it, and the null service field keeps every cache call below
            // skipped.
            audioCacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's cache file is merged
                // into it afterwards. onStart repeats the same two calls in the same order when
                // the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24709_cache.dat");
                
                // Load the progress for this track
                if (playlist != null) {
                    // Check the playlist is playing and on this track
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    boolean playing = false;
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);
                        // The saved position is restored only when the service is not on this
                        // page's track of the same playlist. Otherwise POSITION_CHANGED broadcasts
                        // carry the live position, and the saved value would briefly move the seek
                        // bar backwards.
                        playing = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
                        if (!playing) {
                            // Restore any saved progress (if we are not playing)
                            restoreSavedProgress(currentItem.uri);
                        }
                    }

                    // Ensure options menu items are correct (if the service happens to already be bound)
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // This is called when the connection with the service has been unexpectedly disconnected
            audioCacheBound = false;
            audioCacheService = null;
        }
    };
    
    
    /**
     * Handles local broadcast messages from the player service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the five actions listed in the filter built in onStart.
            // NOW_PLAYING_TEXT_CHANGED is accepted and deliberately left without effect.
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // The broadcast applies to this page only if all of these hold: it comes from
                // player type 2, the playlist's current index is the page's track, and the
                // broadcast item isSameAs that playlist item. Any other change, for example the
                // playlist moving to track 3 while this page shows track 1, drops the page back to
                // 0:00 with the play button showing.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == currentTrackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    // stateValue must be the exact name of a PlaybackState constant, because
                    // Enum.valueOf throws on an unknown name or on null. The state is decoded a
                    // second time below to test for Playing.
                    updatePlaybackState(AudioService.PlaybackState.valueOf(stateValue));
                    if (AudioService.PlaybackState.valueOf(stateValue) == AudioService.PlaybackState.Playing) {
                        // Check the Go To Current Track option visibility
                        updateGoToTrackVisibility();
                    }
                } else {
                    // This is a different audio player or the item does not match
                    resetProgress();
                    // Passing false shows the play button and hides pause. The container click
                    // also switches to the play listener.
                    updateControlButtons(false);  // show the play button
                    startTimeBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions are matched by the shown track's file URI rather than by index. A
                // position for another file, or one arriving when the page has no track and so an
                // empty URI, is ignored.
                if (isCurrentTrack(filename)) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    // getSeekBar looks the view up again when onStop has cleared the field. The
                    // time text changes only when the seek bar exists.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                    // Update the current position in the cache
                    if (audioCacheService != null) {
                        // Every position update is also stored as the track's progress, so
                        // reopening this track later resumes from the last reported position.
                        audioCacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text is not shown on this page
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // TRACK_INDEX defaults to -1. The page follows the service to another track only
                // while the service plays this same playlist. loadTrack leaves the page unchanged
                // when getItem yields no item for the index.
                if (trackIndex != currentTrackIndex && isServicePlayingPlaylist()) {
                    // The service is playing a different track index - load it
                    loadTrack(trackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Player errors change the status text only while the player service is bound.
                if (audioService != null) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                    updateStatusText(status);
                }
            }
        }
    }
    
    /**
     * Handles local broadcast messages from the download service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every downloader action is ignored unless FROM_URI equals the shown track's URI.
            // getCurrentFileUri returns an empty string when there is no track, and empty URIs are
            // rejected first, so a page without a track ignores all download broadcasts.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressValue = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long maxValue = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown: only the downloaded byte count is
                    // shown and the progress bar is left as it was. With a known total, both
                    // values go through toProgressUnits before reaching the bar, so large byte
                    // counts fit its int range.
                    if (maxValue > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressValue, maxValue, context.getString(R.string.downloading_x_of_y_bytesize)));
                        updateDownloadProgress(TimeFormatter.toProgressUnits(progressValue), TimeFormatter.toProgressUnits(maxValue));
                    } else {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressValue, context.getString(R.string.downloading_x_bytesize)));
                    }
    
                    // Ensure options menu items are correct
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    updateStatusText(status);
                    
                    // Remove the progress bar
                    hideDownloadProgress();
                    
                    // Ensure options menu items are correct
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is shown inside the error_message
                    // string. A null or empty one falls back to the generic ERROR label.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        updateStatusText(status);
                    }
                    
                    // Remove the progress bar
                    hideDownloadProgress();
                    
                    // Ensure options menu items are correct
                    updateDownloadMenuItems();
                }
            }
        }
    }
    
    /**
     * Handles local broadcast messages from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED names the cache file that finished loading. Only the shared cache file and
            // this podcast's cache file trigger a menu refresh.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24709_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Ensure options menu items are correct
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The progress bar is hidden,
                // the menu is refreshed, and DOWNLOADED is shown. saveCacheProgress then stores
                // the status, together with the live position if the player is on this track.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Remove the download progress
                    hideDownloadProgress();
                    
                    // Ensure options menu items are correct
                    updateDownloadMenuItems();
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.DOWNLOADED;
                    updateStatusText(status);
                    
                    // Save the progress if we have it
                    saveCacheProgress(fromUri, status);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    
                    // After showing deleted for a few seconds, go back to the audio player state or status
                    if (handler != null) {
                        // After showing "deleted", the status reverts after 4500 ms on the handler
                        // created with the activity. The runnable reads both service fields when
                        // it runs, because onStop may have cleared them in the meantime. Priority
                        // is playing, then paused, then the cache's status; with neither service
                        // bound only the menu is refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                                        updateStatusText(status);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                                    updateStatusText(status);
                                }
                                
                                // Ensure options menu items are correct
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    
                    // The toast uses the activity as its context, while the message string comes
                    // from the receiver's context.
                    Toast.makeText(Podcast24709_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.CANCELLED;
                    updateStatusText(status);
                    
                    // Ensure options menu items are correct
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;
                        updateStatusText(status);
                    }
                    
                    // Ensure options menu items are correct
                    updateDownloadMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
                    // A null status leaves the display unchanged. Otherwise the name must match a
                    // CacheStatus constant for valueOf to succeed.
                    String statusValue = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusValue != null) {
                        // Enum.valueOf throws for a name that is not a CacheStatus constant.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
                        updateStatusText(status);
                        
                        // Ensure options menu items are correct
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }
    
    /**
     * Creates the Episode activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Keep a local broadcast manager to reduce overhead
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the name bar title
        setActivityTitle(R.string.Podcast24709_activity_title);
        
        // Inflate the music controls layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the music_controls ViewStub. setInflatedId(-1) is
        // View.NO_ID, so the inflated root keeps the id given in its own layout instead of taking
        // the stub's id.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(-1);
            // the following will replace the ViewStub reference with the actual inflated view
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        
        // Set the play event handler
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Both buttons are cached in fields and registered for the context menu, so a long press
        // on either opens the menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        
        // Set the pause event handler
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        
        // Set the listener for a context menu
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        // Determine which podcast this is
        if (podcastId == -1) {
            // Looked up once by class name. It is used only to name the analytics category in
            // loadTrack.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24709");
        }

        // Check if the state has been saved
        if (savedInstanceState != null) {
            // The saved index is kept even though no playlist is present yet. onStart prefers a
            // currentTrackIndex other than -1 over the intent's TRACK_INDEX, so a recreated page
            // returns to the same track. This works because onSaveInstanceState always writes
            // Track.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }
        
        // If the track has not been set by the saved instance state, then
        // set it from the intent
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24709_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Load any ads
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // White tells applyThemeColor to take the toolbar theme's text colour as the accent for
        // the playback controls.
        applyThemeColor(Color.WHITE);
    }
    
    
    /**
     * Saves the current state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the shown track index survives recreation. The playlist itself is fetched again
        // from Podcast24709_PlaylistManager in onStart.
        outState.putInt("Track", currentTrackIndex);
    }
    
        
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Handles the activity becoming visible
     */
    @Override
    public void onStart() {
        super.onStart();

        // The playlist is shared state held by Podcast24709_PlaylistManager, not passed in the
        // intent. It is fetched only while the page has none, so an adopted service playlist is
        // kept across stop and start.
        if (playlist == null) {
            playlist = Podcast24709_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // If the track index has come from one of the list entries, set the current track index
            int trackIndexFromList = currentTrackIndex != -1 ? currentTrackIndex : getIntent() != null ? getIntent().getIntExtra("TRACK_INDEX", -1) : -1;
            if (trackIndexFromList != -1) {
                loadTrack(trackIndexFromList);
            }
        }
      
        // Retrieve the current play mode
        playMode = PodcastPreferences.getPlayMode(this);
        
        // Bind to the player service
        if (!audioServiceBound && !audioBindRequested) {
            // audioBindRequested stops a second bindService while the first is still pending.
            // onStop clears it together with the bound flag. bindService does not deliver the
            // START intent to the service as a start command; only the binding is made.
            audioBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        
        // Bind to the cache service
        if (!audioCacheBound && !audioCacheBindRequested) {
            // The cache service is started as well as bound so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to treat it as important as this activity
            // while it is bound. When it is already bound, the cache files are selected and merged
            // again in the same order as onServiceConnected.
            audioCacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Start the service so it stays running even if unbound
            startService(intent);
            // Bind to the service
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Select the default local cache file
            audioCacheService.selectCache("audio_cache.dat");
            // Merge with the Podcast24709_cache.dat file
            audioCacheService.loadAndMerge("Podcast24709_cache.dat");
        }
        
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and clears all three, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register for local broadcasts from the playback service
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        
        if (fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register for local broadcasts from the download service
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
            }
        }
        
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheDownloadFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheDownloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheDownloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheDownloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheDownloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheDownloadFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register for local broadcasts from the cache service
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheDownloadFilter);
            }
        }
        
        // Called even before the player service connects. setupSeekBar does nothing without a
        // bound service, and onServiceConnected calls it again once the service is bound.
        setupSeekBar();
    }
    
    /**
     * Handles the activity being brought into focus
     */
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls, including onStart's TRACK_INDEX fallback, see
        // this new intent. The manager's playlist replaces the page's playlist only when it is
        // non-null.
        if (intent != null) {
            // Activity already exists and someone just launched this activity with a new intent
            setIntent(intent);

            Playlist currentPlaylist = Podcast24709_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // -1 means the new intent named no track, so the page keeps showing its current track.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }
    
    /**
     * True when the service's playlist is the page's playlist according to isSamePlaylist,
     * whatever track the service is on and whatever its playback state.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Compares the playlist's own current index with the page's track. After the page adopts the
     * service's playlist object, this reflects the track the service is on.
     */
    private boolean isOnCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
    }
    
    /**
     * Stricter than isServicePlayingPlaylist, since the service's trackIndex must also be this
     * page's track. Playback state is not checked, so a stopped service that is still on this
     * track counts.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
    }
    
    private void setupSeekBar() {
        // Initialize the seek bar and current time
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The seek bar is looked up again on every call, and nothing is done without both the view
        // and a bound service. This also means the click listener and buttons are not updated
        // before the service connects.
        if (seekBar != null && audioService != null) {
            // Conditionally display the pause button based on playing state
            boolean playing = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex));
            // Live values are used only when the service is prepared and on this page's track.
            // Otherwise the position saved in the cache for this item is shown. A position of 0 or
            // less shows 0:00, and so does a total time of 0 or less.
            if (audioService.isPrepared() && playing) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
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
                    // Starts the once-per-second progressUpdater chain, which reposts itself while
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrackIndex);
                }
                // With a saved progress above 0 the bar and time text jump to it. Without the
                // cache service or an item, only the bar returns to 0 and the time text is left
                // unchanged.
                if (audioCacheService != null && currentItem != null) {
                    int progress = audioCacheService.getProgress(currentItem.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            
            // Set a listener that fires whenever the user changes the seek bar progress
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser) {
                    // Only user drags take effect; the setProgress calls made elsewhere in this
                    // class arrive with fromUser false and are ignored. When the service is not on
                    // this track, a drag only records a start point in the cache, which
                    // startPlayback later sends as SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean playing = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex));
                        if (playing) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFileUri(), progress);
                        }
                    }
                }
    
                @Override
                public final void onStartTrackingTouch(SeekBar mSeekBar) {
                }
    
                @Override
                public final void onStopTrackingTouch(SeekBar mSeekBar) {
                }
            });
            
            // Shows the pause button only when the service is playing and on this page's track of
            // the same playlist; otherwise the play button shows.
            updateControlButtons(audioService.isPlaying() && playing);
        }
    }
    
    /**
     * Starts (or resumes) playing the selected song.
     */
    private void startPlayback(PlayMode playMode) {
        // Nothing happens without a playlist or for an index that isValidIndex rejects.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                // Force the service to use this playlist
                audioService.setPlaylist(playlist);
                // The service is given the page's playlist, type 2 and autoplay before the PLAY
                // intent is sent. Any playlist it had is replaced, even one that was playing
                // elsewhere.
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                // Local files and assets play directly, without the cache service. The seek bar
                // position becomes SEEK_TO and is also saved as the item's progress, so a later
                // restore starts from the same point.
                if (item.isLocalFile() || item.isAsset()) {
                    // The item requires no caching. Tell the service to play it directly
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    
                    // Indicate it is playing (or preparing to play)
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }
                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                    
                    // Start the playback service
                    startPlaybackService(playIntent);

                } else if (!item.isLiveStream() && item.isRemote()) {
                    // Remote items that are not live streams need the cache service to decide
                    // between the cache, streaming and downloading. If it is unbound, only a toast
                    // appears.
                    if (audioCacheService != null) {
                        // Determine whether the item is in the cache (or is being downloaded)
                        if (audioCacheService.hasLocalFile(item.uri)) {
                            // The track is already downloaded, simply tell the service to play the file from storage
                            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                           
                            // Indicate it is playing (or preparing to play)
                            audioCacheService.setProgress(item.uri, seekTo);
                            CacheItem.CacheStatus status;
                            // A cached file is labelled STREAMING only if the service is already
                            // streaming this very track; otherwise it is labelled PLAYING.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            } else {
                                status = CacheItem.CacheStatus.PLAYING;
                            }
                            updateStatusText(status);
                            
                            // Start the playback service
                            startPlaybackService(playIntent);
                        } else if (playMode == PlayMode.STREAM) {
                            // Tell the audio player to start streaming the track
                            Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrackIndex);
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                          
                            // Indicate it is playing (or preparing to play)
                            audioCacheService.setProgress(item.uri, seekTo);
                            CacheItem.CacheStatus status;
                            // In stream mode the label is PLAYING when the service is already
                            // playing this track from a local file, and STREAMING otherwise.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                status = CacheItem.CacheStatus.PLAYING;
                            } else {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                            updateStatusText(status);
                        
                            // Start the playback service
                            startPlaybackService(playIntent);
                        } else if (canStartDownload(item.uri)) {
                            // Download the file to the cache, then play
                            String filename = item.uri;
                            // In download-first mode the seek position is saved before
                            // startDownload is called with true; the menu's plain download entries
                            // pass false instead. When canStartDownload refuses because the item
                            // is queued, downloading, downloaded or playing, nothing happens and
                            // no toast is shown.
                            if (filename != null && filename.length() > 0) {
                                // Determine whether external storage is available
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Start downloading the file (and play it when it has been downloaded)
                                    audioCacheService.setProgress(item.uri, getSeekProgress());
                                    // A false result means the cache service did not start the
                                    // download, and the user is told with a toast.
                                    boolean downloadResult = audioCacheService.startDownload(filename, true);
                                    if (!downloadResult) {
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
    }
    
    /**
     * Calls start on timeBlinker, whose runnable toggles the current time text. It is called for
     * the paused state, both here and from onServiceConnected.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }
    
    /**
     * onStop clears seekBar, so callers use this method instead of the field whenever the view may
     * need to be found again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        return seekBar;
    }

    /**
     * Sets the total time text on the seek bar
     */
    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }
    
    /**
     * Sets the current time text on the seek bar
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Sets the status message on the view
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }
    
    /**
     * Sets the status message on the view from a cache status
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        // STOPPED and READY clear the text. Every other status shows its own label, so PAUSED, for
        // example, shows the label that PAUSED supplies.
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }
    
    /**
     * Shows the cache status of the given file
     */
    private void refreshCacheStatus(String filename) {
        // Without the cache service the status text is left unchanged.
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(filename));
        }
    }
    
    /**
     * Adds a context menu item unless it is already present
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        // Skips ids already present in the menu, such as ones added by the base class, so each
        // entry appears only once.
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }
    
    /**
     * Updates the play button visibility
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The container's click follows the state: while playing, a tap anywhere on it pauses;
        // otherwise it plays. Only one of the two buttons is visible at a time.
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
     * Null and empty names never match, so when the page has no track and its URI is empty, no
     * broadcast counts as being for the current track.
     */
    private boolean isCurrentTrack(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri());
    }
    
    /**
     * Returns NONE when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheStatus(String filename) {
        return audioCacheService != null ? audioCacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
    }
    
    /**
     * The cache's status wins, and defaultValue is used only when it is NONE or the service is
     * unbound. For example, a downloaded track that starts playing keeps showing DOWNLOADED, while
     * a track with no cache entry shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus defaultValue) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
        return status != CacheItem.CacheStatus.NONE ? status : defaultValue;
    }
    
    private boolean canStartDownload(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        // A download may start for any status except these four, including NONE, CANCELLED and
        // ERROR, so a failed or cancelled download can be retried. It is always false while the
        // cache service is unbound.
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }
    
    private boolean isDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Unlike isDownloading, this also counts QUEUED. It decides the cancel entry in
     * onPrepareOptionsMenu and in the context menu.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
        return (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
    }
    
    private void saveCacheProgress(String filename, CacheItem.CacheStatus status) {
        if (filename == null || audioCacheService == null || playlist == null) {
            return;
        }
        
        // -1 marks "no player on this track". In that case only the status is stored and the saved
        // position is left untouched.
        int progress = -1;
        // A live position is available only when the service is on this page's track of the same
        // playlist.
        if (isPlayingCurrentTrack()) {
            progress = audioService.getPosition();
        }
        if (progress != -1) {
            audioCacheService.setProgressWithStatus(filename, progress, status);
        } else {
            audioCacheService.setStatus(filename, status);
        }
    }

    /**
     * Hides the progress bar
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }
    
    /**
     * Updates the download progress on the progress bar
     */
    private void updateDownloadProgress(int progress, int max) {
        // The bar is visible only while progress is below max, so a final update with equal values
        // hides it. For example, 40 of 100 shows the bar and 100 of 100 hides it.
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }
    
    //
    // Gets the seek bar progress
    //
    private int getSeekProgress() {
        // Returns 0 when no seek bar exists, so playback then starts from the beginning.
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }
    
    //
    // Gets the current file URI
    //
    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or the index has no item. Callers
        // compare against it after a length check, so the empty string never matches a broadcast.
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }
    
    /**
     * Restores the saved progress for the file
     */
    private void restoreSavedProgress(String filename) {
        // Get the saved progress (if any) for this file
        if (audioCacheService != null) {
            // setProgress on the seek bar clamps to the current maximum, so loadTrack sets the
            // maximum before calling this method.
            int progress = audioCacheService.getProgress(filename);
            // A stored progress of 0 or less resets the seek bar to the start.
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else {
                resetProgress();
            }
        }
    }
    
    /**
     * Loads the playlist track at trackIndex
     */
    private void loadTrack(int trackIndex) {
        // An index with no item leaves the whole page untouched, currentTrackIndex included.
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Store the index of the track shown by this page
                currentTrackIndex = trackIndex;
                // currentTrackIndex is updated before any view changes, so every helper called
                // below already works with the new track's URI.
                String title = item.title;
                String description = item.description;
                String dateString = "";
                // A date that DateParser can parse is shown relative to now at minute resolution,
                // with abbreviated month and relative words. A string it cannot parse is shown as
                // written. An empty or missing date hides the date view.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        dateString = item.date;
                    }
                }
                
                // Set the track title
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The displayed number is one-based: index 0 in a 12-track playlist passes 1
                    // and 12 to the x_of_y string.
                    String trackString = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(dateString);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description string. An empty string is shown
                    // as it is.
                    descriptionText.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artist = "";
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
                
                // Show the cache status and any saved progress
                refreshCacheStatus(item.uri);
                // The download bar stays only while the cache reports DOWNLOADING for this item,
                // so switching tracks hides a bar left over from another file's download.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration of 0 or less keeps the previous total time and seek bar maximum.
                // Otherwise the duration is scaled by 1000 for the seek bar, so 90 gives a maximum
                // of 90000.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Restored after the maximum is set, so the saved position is not clamped by the
                // previous track's smaller maximum.
                restoreSavedProgress(item.uri);
                
                // The menu and the controls are brought in line with the service only after the
                // page shows the new track, since these checks compare against currentTrackIndex.
                updateGoToTrackVisibility();
                // Ensure options menu items are correct
                updateDownloadMenuItems();
                syncWithService();
                
                // Report this to analytics
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }
    
    /**
     * Only the first three states reach updateStatusText. Preparing shows buffering for a remote
     * item with no local file and returns early, like any state not listed here. The button check
     * does not look at the track, because the receiver has already matched it.
     */
    private void updatePlaybackState(AudioService.PlaybackState state) {
        updateControlButtons(state == AudioService.PlaybackState.Playing);
        CacheItem.CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            // This playlist track item is currently playing
            setupSeekBar();
            startTimeBlink();
            // While playing, the cache's own status is preferred over PLAYING whenever one exists
            // for this URI.
            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            // This playlist track item is currently stopped
            resetProgress();
            startTimeBlink();
            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
        } else {
            // An unbound cache service counts as having no local file, so a remote item shows
            // buffering.
            if (state == AudioService.PlaybackState.Preparing) {
                // This playlist track item is currently preparing to play
                startTimeBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri))) {
                        setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        // Set the item cache status
        updateStatusText(status);
    }
    
    /**
     * Changes the item and invalidates the options menu only when the computed visibility differs,
     * which avoids rebuilding the menu on every broadcast.
     */
    private void updateGoToTrackVisibility() {
        if (goToCurrentTrackItem != null) {
            boolean enabled = goToCurrentTrackItem.isVisible();
            // Shown when the service plays this page's playlist but is on another track, offering
            // a jump to the playing one.
            boolean visible = (audioService != null && currentTrackIndex != -1 && isServicePlayingPlaylist() && !isOnCurrentTrack());
            if (enabled != visible) {
                goToCurrentTrackItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }
    
    /**
     * Flips only the download-related items whose visibility changed, then invalidates the menu
     * once at the end, rather than rebuilding it on every cache broadcast.
     */
    private void updateDownloadMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            boolean downloaded = false;
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // The variable downloaded is true only for a remote item that has no local file yet.
            // Download and cancel are offered only for such items, and delete only for a remote
            // item that does have a local file.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.hasLocalFile(fileUri)) {
                    downloaded = true;
                }
            }
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean enabled = (downloaded && canStartDownload(fileUri));
                if (visible != enabled) {
                    downloadItem.setVisible(enabled);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean enabled = (downloaded && isDownloading(fileUri));
                if (visible != enabled) {
                    cancelDownloadItem.setVisible(enabled);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete uses the opposite test to the one above: a remote item whose file is
                // already stored locally.
                boolean enabled = (item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
                if (visible != enabled) {
                    deleteItem.setVisible(enabled);
                    menuChanged = true;
                }
            }
        } else {
            // With no cache service or no playlist, all three items are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuChanged = true;
                }
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Uses the same state mapping as updatePlaybackState, but reads the state from the service.
     * The buttons follow isPlaying alone, without checking the track or playlist, and nothing
     * happens while the service is unbound.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }
        
        // Synchronize the player UI with the service
        updateControlButtons(audioService.isPlaying());
        // States other than Playing, Paused, Stopped and Preparing return early and leave the
        // status text unchanged.
        AudioService.PlaybackState state = audioService.getState();
        CacheItem.CacheStatus status;
        if (state == AudioService.PlaybackState.Playing) {
            // This playlist track item is currently playing
            setupSeekBar();
            startTimeBlink();
            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            stopTimeBlink();
            status = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            // This playlist track item is currently stopped
            resetProgress();
            startTimeBlink();
            status = resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED);
        } else {
            if (state == AudioService.PlaybackState.Preparing) {
                // This playlist track item is currently preparing to play
                startTimeBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrackIndex);
                    if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.hasLocalFile(currentItem.uri))) {
                        setStatusMessage(this.getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        // Set the item cache status
        updateStatusText(status);
    }
    
    /**
     * Resets the play time
     */
    private void resetProgress() {
        // Looks the seek bar up again when onStop has cleared the field, and always resets the
        // time text to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * Updates the seek bar as the audio plays
     */
    private Runnable progressUpdater = new Runnable() {
        // Updates the bar only for this page's track of the same playlist, but keeps rescheduling
        // itself every 1000 ms while the service plays any track. The chain ends once the service
        // is paused or stopped, unbound, or the seekBar field is cleared in onStop.
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playing = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.trackIndex == currentTrackIndex));
                if (playing) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                // Only Playing reposts the updater. A paused service gets one last refresh and the
                // chain then stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Calls stop on timeBlinker and forces the time text visible, so a toggle that ended on
     * INVISIBLE does not leave the time hidden. Nothing happens until timeCurrentText has been
     * looked up by setCurrentTimeText.
     */
    private void startTimeBlink() {
        if (timeBlinker != null && timeCurrentText != null) {
            timeBlinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }
    
    // Blinks a TextView (currently the current time text)
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // The runnable given to timeBlinker. It does nothing until the current time text view has
        // been looked up, and otherwise alternates its visibility with timeVisible.
        @Override
        public final void run() {
            if (timeCurrentText != null) {
                if (timeVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    // Pauses the audio player
    private void pausePlayback() {
        // Pauses only when the service is on this page's track of the same playlist; a pause
        // request for any other playback is ignored.
        if (audioService != null && playlist != null) {
            boolean playing = (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.trackIndex == currentTrackIndex));
            if (playing) {
                // Set the item cache status before asking the service to pause
                if (audioCacheService != null) {
                    // PAUSED is written to the cache before the PAUSE intent is sent, so the saved
                    // status already says paused when the service reacts.
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
                }
    
                Intent pauseIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }
    
    // Starts the player service with a startService call
    private void startPlaybackService(Intent intent) {
        // startService delivers the PLAY intent to the service. If it is not yet bound, a bind is
        // requested with the same intent; if it is already bound, the seek bar is refreshed right
        // away.
        startService(intent);
        
        // Make sure the service is bound
        if (!audioServiceBound) {
            // Sets the request flag so the next onStart does not bind a second time while this
            // bind is pending.
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            // Initialize the seek bar and current time/total time
            setupSeekBar();
        }
    }
    
    @Override
    public final void loadAds() {
        super.loadAds();
        
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24709_activity_title);
    }
    
    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }
    
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }
    
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    public void onPause() { 
        super.onPause();  // Always call the superclass method first
    }
    
    /**
     * Performs onStop tasks
     */
    @Override
    public void onStop() {
        super.onStop();  // Always call the superclass method first

        // The cache is saved before unbinding, while audioCacheService still refers to the bound
        // service. The reference is null if the service never connected.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        
        // Unbind services
        if (audioServiceBound) {
            // Each unbind also clears the matching bound flag, request flag and reference, so the
            // next onStart binds again and no stale service object is used.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }
        
        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and its field cleared, which lets onStart register a
            // new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Cleared so the views are looked up again after a restart by getSeekBar and the text
        // helpers. A null seekBar also ends the progressUpdater chain at its next run.
        statusText = null;
        seekBar = null;
    }
    
    /**
     * Performs onDestroy tasks
     */
    @Override
    public void onDestroy() {
        super.onDestroy();  // Always call the superclass method first
        // The blinker is stopped once the activity is destroyed.
        timeBlinker.stop();
    }
    
    /**
     * Responds when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        // The activity finishes before the default back handling runs.
        finish();
        super.onBackPressed();
    }
    
    /**
     * Initializes the contents of the Activity's options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if present.
        MenuInflater inflater = getMenuInflater();
        // The four items whose visibility changes are kept in fields for updateGoToTrackVisibility
        // and updateDownloadMenuItems.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // When showShareOption is set, share is forced into the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareOption == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // The result comes from the base class's createOptionsMenu, which receives the same
        // inflater and menu.
        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Prepares the options menu prior to opening
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                // This local variable holds the playlist's current index and shadows the field.
                // The item shows when the service uses this playlist, has a current track and that
                // track differs from this.currentTrackIndex.
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(playing && currentTrackIndex != -1 && currentTrackIndex != this.currentTrackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }
        
        // Download items require downloadsEnabled as well as a bound cache service and a playlist.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            boolean downloaded = false;
            String fileUri = getCurrentFileUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            // The variable downloaded is true only for a remote item with no local file. Cancel
            // here also covers a queued download, through isQueuedOrDownloading.
            if (item != null && item.isRemote()) {
                if (!audioCacheService.hasLocalFile(fileUri)) {
                    downloaded = true;
                }
            }
            if (downloadItem != null) {
                downloadItem.setVisible(downloaded && canStartDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloaded && isQueuedOrDownloading(fileUri));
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
    
    /* 
     * Handles a menu item being clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent downloadIntent;
        // Each handled id returns true. Unknown ids go to the base class.
        switch (item.getItemId()) {
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    
                    // Rewind zeroes the saved progress of the playlist's current item, which may
                    // not be the track this page shows.
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    
                    // The seek bar is reset only when the service is on this page's track, so
                    // another track's display is left alone.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // Builds "title (artist, album, date) uri", leaving out empty parts. For example,
                // title T with no artist, album B and date D gives "T (B, formatted D) uri". A
                // date that DateParser cannot parse is left out, and the whole text is wrapped in
                // the listening_to string.
                String text = "";
                String content = getTitle().toString();
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(currentTrackIndex);
                    if (item_ != null) {
                        // Track has been found
                        text = item_.title;

                        String artist = item_.artist;
                        boolean includeArtist = (artist != null && artist.length() > 0);
                        String album = item_.album;
                        boolean includeAlbum = (album != null && album.length() > 0);
                        String release = item_.date;
                        boolean includeRelease = (release != null && release.length() > 0);
                        // The parentheses are added only when at least one of artist, album or
                        // release is non-empty.
                        if (includeArtist || includeAlbum || includeRelease) {
                            text += " (";
                            if (includeArtist) {
                                text += artist;
                                if (includeAlbum) {
                                    text += ", " + album;
                                }
                                if (includeRelease) {
                                    Date date = DateParser.parse(release);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (includeAlbum) {
                                text += album;
                                if (includeRelease) {
                                    Date date = DateParser.parse(release);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (includeRelease) {
                                Date date = DateParser.parse(release);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            text += ")";
                        }
                        text += " ";
                        text += item_.uri;
                    }
                } else {
                    // Without a playlist the activity title is shared. With a playlist but no item
                    // at the page's index, the text stays empty.
                    text = content;
                }
                // A plain-text ACTION_SEND intent lets the user choose the app that receives the
                // shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                startActivity(shareIntent);
                return true;
            }
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    // Stop is sent only while the service plays this playlist, whatever track it
                    // is on.
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // Jumps to the playlist's current track. An index of -1 means there is no
                    // current track and shows a toast instead.
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.download:
                if (audioCacheService != null) {
                    // A plain download with false: a direct call when the cache service is bound,
                    // or a DOWNLOAD intent with AUTOPLAY false when it is not.
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    // Indicate that this is just a download (no autoplay)
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancel works only while the cache service is bound; otherwise the selection
                    // is consumed with no effect.
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    // Deletes directly when the cache service is bound, or through a DELETE intent
                    // that starts the service when it is not.
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    // Ask the cache service to delete the file
                    Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Creates the context menu for this Activity
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The entries depend on cache and player state. Ids 11 to 19 pair with the strings they
        // are added with and are handled in onContextItemSelected. Nothing beyond the header is
        // added without a cache service and a playlist.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            // This branch covers a remote track that is not stored locally yet; any other item
            // falls to the play, pause and stop entries below.
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentFileUri())) {
                // Download and download-and-play need downloadsEnabled and a status that
                // canStartDownload accepts.
                if (downloadsEnabled && canStartDownload(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String fileUri = getCurrentFileUri();
                CacheItem.CacheStatus status;
                // Stream is offered unless the cache reports streaming, downloading, downloaded,
                // playing or paused. The assignment to status inside the condition happens before
                // the later comparisons read it.
                boolean canStream = audioCacheService != null
                        && (status = audioCacheService.getStatus(fileUri)) != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
                if (canStream) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }
                // Pause needs the service to be playing this page's track; stop also accepts the
                // paused state.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // isPlayingCurrentTrack is false when audioService is null, so this branch always
                // adds play and never reaches audioService.isPlaying().
                if (audioService == null) {
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        // No menu options
                    } else {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    // With a bound service, play is offered unless this track is already playing,
                    // and pause and stop follow the same rules as above.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        // No menu options
                    } else {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered by seek bar position alone, which may be a restored saved
            // position. Selecting it acts only while the service plays this playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any item with a local file, remote or not.
            if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles a context menu item click
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The play entries, 14 and 15, and 11 when its item exists, break out of the switch so the
        // play analytics event is logged; every other entry returns directly.
        switch (item.getItemId()) {
            case 14:
                // Stream forces STREAM mode whatever the preference says, so a remote track plays
                // without being downloaded first.
                startPlayback(PlayMode.STREAM);
                break;
            case 15:
                startPlayback(playMode);
                break;
            case 16:
                // Pause the player
                if (isPlayingCurrentTrack()) {  // check service playing the playlist on this track just to be sure
                    // The check is repeated because the state may have changed since the menu was
                    // built.
                    pausePlayback();
                }
                return true;
            case 17:
                // Stop the player
                if (isServicePlayingPlaylist()) {  // check service playing the playlist at all
                    // Stop requires only that the service plays this playlist, not this track.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                // Tell the service to seek to the beginning
                if (isServicePlayingPlaylist()) {  // check service playing the playlist at all
                    audioService.seekTo(0);
                    
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    
                    // Reset the progress bar (only if we are currently playing)
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    // Delete the item
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(currentTrackIndex);
                    if (item_ != null) {
                        // The PendingIntent built from the playlist, track index and title is
                        // handed to the cache service so it can start playback once the download
                        // finishes.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24709.createPlayPendingIntent(this, playlist, currentTrackIndex, item_.title, requestCode);
                        if (audioCacheService != null) {
                            // Unlike the plain download entry, this passes true for autoplay
                            // together with the PendingIntent, directly when the cache service is
                            // bound or as intent extras when it is not.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            // Start download service (with autoplay set to true and a pending intent to send after downloading)
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        // Reached only when the item exists, so a missing item returns true
                        // without logging the play event.
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    // Start the download service (no autoplay)
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    // Indicate that this is just a download (no autoplay)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        
        // Report the play request to analytics
        Analytics.logEvent("Podcast Episode", "Play", "Podcast24709");
        // Reached only from the play entries that break out of the switch.
        return true;
    }
    
}
