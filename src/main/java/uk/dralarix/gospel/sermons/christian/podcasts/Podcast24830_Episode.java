/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline download
 * through two bound services, an audio player service and an audio cache service. Player and cache
 * events arrive as local broadcasts. Three inner receivers route them into the same UI helpers
 * that the options and context menus use: status text, seek bar, play and pause buttons, and menu
 * item visibility. onStart picks the playlist and track, binds both services and registers the
 * receivers; onStop saves the cache, unbinds and unregisters, so the service references are null
 * outside that window and each use checks for null. The shown episode is trackIndex into playlist,
 * and whether it is the playing one is decided by comparing the service's playlist and track index
 * with these fields.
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
 * Episode activity with controls for podcast.
 */
public class Podcast24830_Episode extends AndromoActivity {
    //region Constants and Enums
    private static final String CACHE_FILENAME = "Podcast24830_cache.dat";

    /**
     * Extra key for the cache file name in the cache-loaded broadcast; the cache receiver
     * refreshes menus only when it names the primary cache or this podcast's cache file.
     */
    private static final String EXTRA_FILENAME_AUDIO_CACHE = "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME";

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back
     * after the activity is recreated.
     */
    private static final String KEY_TRACK_INDEX = "Track";

    /**
     * Delay in milliseconds between position polls by progressUpdater, so the seek bar and time
     * text refresh about once a second while playing.
     */
    private static final int PROGRESS_UPDATER_INTERVAL = 1000;

    /**
     * Context menu item IDs. onCreateOptionsMenu never uses them; onCreateContextMenu adds them
     * and onContextItemSelected switches on them, so they must stay distinct, and any other ID
     * falls through to the superclass.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

//endregion

    //region Member Variables
    int podcastId = -1;

    /**
     * Static, so it is shared by every instance of this activity; it gates the Download and
     * Download-and-Play context entries and the download, cancel and delete options items.
     */
    private static boolean showDownloadOptions = true;

    /**
     * Static ad helper asked by shouldShowAds whether ads may be shown for this activity.
     */
    private static AdGate adHelper = new AdGate( );

    /**
     * Cache selected first when the cache service is available; CACHE_FILENAME is then merged into
     * it, both on connect and on each later onStart.
     */
    private static final String PRIMARY_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Intent extra for the track to show, read by onCreate, onStart and onNewIntent; a missing
     * extra reads as -1, which each reader treats as no request.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";

    /**
     * Index into playlist of the episode on screen; -1 means none has been chosen, and every
     * playlist.getItem lookup must tolerate that by returning null.
     */
    private int trackIndex = -1;
    /**
     * Mode used by the play button; STREAM until onStart reads the preference, which then replaces
     * it on every start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * When true the share item is shown as an action if there is room, otherwise it is removed
     * from the options menu.
     */
    private boolean showShareOption = true;

    /**
     * Last header color applied by applyThemeColors; only set when a value other than -1 is given.
     */
    private int headerColor;
    /**
     * ARGB tint for the control icons and texts, white with alpha 0xdf by default; applyTint
     * replaces it with an explicit value or the toolbar theme's text color.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Status view found lazily by setStatusText and setStatusMessage; cleared in onStop so it is
     * looked up again after a restart.
     */
    private TextView statusText;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, and updateGoToTrackItem, updateMenuItems and onPrepareOptionsMenu skip null items.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Lazily found views: each accessor looks its view up by id on first use and keeps the result;
     * seekBar is also cleared in onStop and reassigned by setupSeekBar.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Playlist shown by this screen, from the playlist manager or from the audio service. When
     * both hold the same playlist the service's instance is adopted so current index and state
     * stay in step.
     */
    private Playlist playlist;

    /**
     * Toggled by the blink runnable on each tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Main-thread handler used to restore the status text a few seconds after a delete message.
     */
    private final Handler handler = new Handler( );
    //endregion

    //region Methods
    private CacheItem.CacheStatus resolveCacheState(final String fileUri, final CacheItem.CacheStatus currentStatus) {
        // Prefers the cache service's stored status over the caller's fallback: without a bound
        // cache service, or when the stored status is NONE, currentStatus is returned. For
        // example, a downloaded file that starts playing reports DOWNLOADED instead of PLAYING.
        final CacheItem.CacheStatus downloadStatus = ( cacheService != null ) ? cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
        return ( downloadStatus != CacheItem.CacheStatus.NONE ) ? downloadStatus : currentStatus;
    }

    /**
     * Sets tintColor and recolors the play and pause icons and the current-time, status,
     * total-time, track and date texts. A tint of -1 means take the text color of the toolbar
     * theme, and if that attribute resolves to 0 the previous tintColor is kept. Opaque white is
     * also -1 as an int, so it takes the theme path rather than being applied directly.
     */
    private void applyTint(final int tint) {
        if ( tint == -1 ) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            tintColor = tint;
        }

        ImageView imageView = null;

        // SRC_IN keeps the icon's alpha shape and replaces its colors with the tint.
        imageView = (ImageView) findViewById(R.id.play);
        if ( imageView != null ) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if ( imageView != null ) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if ( timeCurrentText != null ) {
            timeCurrentText.setTextColor(tintColor);
        }

        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if ( statusTextView != null ) {
            statusTextView.setTextColor(tintColor);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if ( timeTotalView != null ) {
            timeTotalView.setTextColor(tintColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if ( trackText != null ) {
            trackText.setTextColor(tintColor);
        }

        TextView dateDisplayText = (TextView) findViewById(R.id.date_text);
        if ( dateDisplayText != null ) {
            dateDisplayText.setTextColor(tintColor);
        }
    }

    /**
     * Broadcast receivers created and registered in onStart and unregistered and set to null in
     * onStop; the null checks in onStart stop a second registration of the same kind.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The bound flags are set when a connection callback runs; the requested flags stop onStart
     * from issuing another bindService while a bind is still pending. onStop resets both pairs so
     * the next onStart binds again.
     */
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Live service instances, non-null only between a connect callback and either a disconnect or
     * onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * On connect, reconciles this screen's playlist with the service's. The same playlist is
     * adopted from the service; a different one replaces the service's only when it is not
     * preparing, playing or paused; an empty or missing service playlist is replaced by ours. With
     * no local playlist, the service's playlist is adopted when its player type is 2 and it
     * belongs to this activity class, which covers arriving from the playback notification.
     */
    private ServiceConnection audioConnection = new ServiceConnection( ) {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder holds a reference to the service; if that reference is already cleared,
            // the callback returns early and audioServiceBound stays false.
            audioService = (AudioService) binder.serviceRef.get( );

            if ( audioService == null ) {
                return;
            }

            audioServiceBound = true;
            // The seek bar is set up before the playlist reconciliation below, so its active-track
            // test sees the service's playlist as it was at connect time.
            setupSeekBar( );

            if ( playlist != null ) {
                // Play playlist, if requested, otherwise use current playlist
                Playlist servicePlaylist = audioService.getPlaylist( );
                if ( ( servicePlaylist != null ) && ( servicePlaylist.size( ) != 0 ) ) {
                    if ( playlist.isSamePlaylist(servicePlaylist) ) {
                        // Keep current playlist
                        playlist = servicePlaylist;
                    }
                    else if ( ( servicePlaylist.playbackState != AudioService.PlaybackState.Preparing )
                            && ( servicePlaylist.playbackState != AudioService.PlaybackState.Playing )
                            && ( servicePlaylist.playbackState != AudioService.PlaybackState.Paused ) ) {
                        // Playback is not in progress, update in service
                        audioService.setPlaylist(playlist);
                        // Player type 2 marks playback as started from this episode screen; the
                        // state receiver and the notification path below both test for it.
                        audioService.playerType = 2;
                    }
                }
                else {
                    // No current playlist, set in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Menu visibility depends on audioService, so the options menu is rebuilt once the
                // service is known.
                supportInvalidateOptionsMenu( );

                // When the shown track is the playlist's current one and the service is paused on
                // that same item, stopTimer starts the blinking of the current time.
                if ( ( audioService != null ) && ( playlist.getCurrentIndex( ) == trackIndex ) ) {
                    if ( audioService.state == AudioService.PlaybackState.Paused ) {
                        AudioItem pausedItem = playlist.getCurrentItem( );
                        if ( ( pausedItem != null ) && pausedItem.isSameAs(audioService.getCurrentItem( )) ) {
                            stopTimer( );
                        }
                    }
                }
            }
            else {
                // No current playlist, check to see if episode link on notification area was clicked
                Playlist servicePlaylist = audioService.getPlaylist( );
                if ( ( servicePlaylist != null ) && ( servicePlaylist.size( ) > 0 ) ) {
                    // Service is playing a playlist
                    if ( audioService.getPlayerType( ) == 2 ) {
                        String cls = getClass( ).getName( );
                        // Accepts the service's playlist when it was created by this exact
                        // activity class, or when its owner name occurs inside this class name.
                        if ( cls.equals(servicePlaylist.activityClassName) || cls.contains(servicePlaylist.ownerName) ) {
                            playlist = servicePlaylist;
                            // Shows the track the service is on, not one taken from an intent.
                            showTrack(playlist.getCurrentIndex( ));
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only clears local state; nothing rebinds until the next onStart.
            audioServiceBound = false;
            audioService = null;
        }
    };

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * Starts the service so it keeps running after this activity unbinds, then binds if not
     * already bound. When already bound, the connect callback will not run again, so the seek bar
     * is set up right away instead.
     */
    private void startAudioService(Intent audioServiceIntent) {
        startService(audioServiceIntent);
        if ( audioServiceBound == false ) {
            audioBindRequested = true;
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupSeekBar( );
        }
    }

    /**
     * On connect, selects the primary cache, merges this podcast's cache into it, then refreshes
     * the status text, stored progress and menu items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection( ) {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get( );

            // Marked bound even when the service reference is gone, so onStop still unbinds the
            // connection.
            cacheServiceBound = true;
            if ( cacheService != null ) {
                // Select and load primary cache and then any supplemental caches
                cacheService.selectCache(PRIMARY_CACHE_FILENAME);
                // The merge must follow selectCache, since it merges into whichever cache is
                // currently selected.
                cacheService.loadAndMerge(CACHE_FILENAME);

                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if ( item != null ) {
                        updateCacheStatus(item.uri);

                        // Only restore progress if not already playing
                        boolean isPlaying = ( ( audioService != null ) && playlist.isSamePlaylist(audioService.getPlaylist( ))
                                && ( audioService.trackIndex == trackIndex ) );
                        // Stored progress is skipped when the service holds this playlist on this
                        // track, because setupSeekBar and progressUpdater show the live position,
                        // which is newer.
                        if ( isPlaying == false ) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems( );
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Handles player broadcasts. A state change updates this screen only when the player type is
     * 2, the shown track is the playlist's current one and the broadcast item matches it; any
     * other state change resets the progress UI, shows the play button and stops the blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction( );

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action) ) {
                // Handle state change
                final String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                if ( ( playerType == 2 ) && ( playlist != null )
                        && ( currentItem != null ) && ( playlist.getCurrentIndex( ) == trackIndex )
                        && currentItem.isSameAs(playlist.getCurrentItem( )) ) {
                    // valueOf throws for a null or unknown name, so the STATE extra must be the
                    // exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updateButtons(state == AudioService.PlaybackState.Playing);

                    // Stays null for states with nothing to show, leaving the status text as it
                    // is; Preparing, for example, keeps the buffering message set below.
                    CacheItem.CacheStatus toStatus = null;
                    if ( state == AudioService.PlaybackState.Playing ) {
                        // Get duration from service in case duration was not available from data element
                        setupSeekBar( );
                        // startTimer stops the blink and leaves the current time steadily visible
                        // while playing.
                        startTimer( );

                        String fileUri = getCurrentUri( );
                        toStatus = resolveCacheState(fileUri, CacheItem.CacheStatus.PLAYING);
                    }
                    else if ( state == AudioService.PlaybackState.Paused ) {
                        // Blink time display while paused
                        stopTimer( );

                        // PAUSED is shown directly, without consulting the cache status.
                        toStatus = CacheItem.CacheStatus.PAUSED;
                    }
                    else if ( state == AudioService.PlaybackState.Stopped ) {
                        // Reset progress UI
                        resetProgress( );
                        // After a stop the time shows steadily at 0:00 instead of blinking.
                        startTimer( );

                        String fileUri = getCurrentUri( );
                        toStatus = resolveCacheState(fileUri, CacheItem.CacheStatus.STOPPED);
                    }
                    else if ( state == AudioService.PlaybackState.Preparing ) {
                        startTimer( );

                        // If file has not been downloaded show buffering before starting playback
                        if ( playlist != null ) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if ( item != null ) {
                                if ( item.isRemote( ) ) {
                                    // Is audio file stream and not already downloaded?
                                    if ( ( cacheService == null ) || cacheService.hasLocalFile(item.uri) == false ) {
                                        // Buffering is shown only for remote items with no local
                                        // copy; with no cache service bound, the copy is treated
                                        // as missing.
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    if ( toStatus != null ) {
                        setStatusText(toStatus);
                    }

                    // The state name is parsed again here; only Playing can change whether the
                    // go-to-track item should be visible.
                    if ( AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing ) {
                        updateGoToTrackItem( );
                    }
                }
                else {
                    // Not our audio service
                    resetProgress( );
                    // Another player type or another track owns playback, so this screen shows
                    // stopped controls.
                    updateButtons(false);
                    startTimer( );
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action) ) {
                // Handle update
                final String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates for any other file are ignored; a null or empty file name never
                // matches.
                if ( isCurrentFile(fileUri) ) {
                    final int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if ( getSeekBar( ) != null ) {
                        // getSeekBar has just filled the field, so seekBar is non-null here.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }

                    if ( cacheService != null ) {
                        // Stores the live position so it can be restored when this episode is
                        // shown again without playback.
                        cacheService.setProgress(fileUri, seekPosition);
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) ) {
                // Handle track change
                final int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);

                // Update display if track is not showing
                if ( trackIndex != Podcast24830_Episode.this.trackIndex && Podcast24830_Episode.this.isPlayingPlaylist( ) ) {
                    // The trackIndex here is the broadcast value, which shadows the field. The
                    // screen follows the service to its new track only when it shows the playing
                    // playlist and a different track.
                    showTrack(trackIndex);
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) ) {
                // Handle error
                if ( audioService != null ) {
                    // Errors are displayed only while a player service is bound, using the label
                    // of the ERROR status.
                    CacheItem.CacheStatus status = CacheItem.CacheStatus.ERROR;

                    // Display error
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Each BlinkTimer tick flips the current-time view between visible and invisible; ticks do
     * nothing until setCurrentTime has looked the view up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable( ) {
        @Override
        public void run() {
            // Make timer blink to indicate updates are occurring
            if ( currentTimeText != null ) {
                currentTimeText.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE
                );
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Time views found lazily by setTotalTime and setCurrentTime; startTimer and the blinker skip
     * work while currentTimeText is still null.
     */
    private TextView totalTimeText, currentTimeText;

    /**
     * Shows exactly one of the play and pause buttons, and sets the click on the whole buttons
     * area to pause when playing and to play otherwise. The three views are looked up on first
     * need.
     */
    private void updateButtons(final boolean isPlaying) {
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( buttonsView == null ) {
            buttonsView = findViewById(R.id.buttons);
        }

        // If playing, clicking anywhere pauses
        if ( buttonsView != null ) {
            buttonsView.setOnClickListener(( isPlaying == true ) ? pauseClickListener : playClickListener);
        }

        if ( playButton != null ) {
            playButton.setVisibility(( isPlaying == true ) ? View.GONE : View.VISIBLE);
        }

        if ( pauseButton != null ) {
            pauseButton.setVisibility(( isPlaying == true ) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service. Otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING allows a download, so NONE, STOPPED, CANCELLED and ERROR items can be
     * downloaded.
     */
    private boolean canDownload(final String path) {
        if ( cacheService == null ) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(path);

        // Can download if not queued or downloading or already downloaded or playing
        return ( ( status != CacheItem.CacheStatus.QUEUED )
                && ( status != CacheItem.CacheStatus.DOWNLOADING ) && ( status != CacheItem.CacheStatus.DOWNLOADED )
                && ( status != CacheItem.CacheStatus.PLAYING ) );
    }

    /**
     * Makes trackIndex point at the given item and fills title, position, date, description, cache
     * status, duration and stored progress from it. Then it refreshes both menu helpers and syncs
     * buttons and status with the service. An index with no item, such as -1, leaves everything,
     * including trackIndex, unchanged.
     */
    private void showTrack(final int trackIndex) {
        String text;

        if ( playlist != null ) {
            AudioItem item = playlist.getItem(trackIndex);

            if ( item != null ) {
                // Assigned first because getCurrentUri and the menu helpers called below read the
                // field, not the parameter.
                this.trackIndex = trackIndex;

                String title = item.title;
                String content = item.description;

                String dateDisplay = "";
                if ( ( item.date != null ) && ( item.date.length( ) > 0 ) ) {
                    // Format publication date
                    Date pubDate = DateParser.parse(item.date);
                    Date now = new Date( );
                    // A date that DateParser cannot parse is shown as its raw text; a parsed one
                    // is shown as a span relative to now at minute resolution, with abbreviated
                    // units and month.
                    if ( pubDate != null ) {
                        dateDisplay = DateUtils.getRelativeTimeSpanString(pubDate.getTime( ), now.getTime( ),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString( );
                    }
                    else {
                        // Pub date cannot be parsed, just use as is
                        dateDisplay = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if ( titleText != null ) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if ( ( Podcast24830_Episode.this.trackIndex != -1 ) && ( playlist != null ) ) {
                    // The position is one-based: index 0 in a playlist of 12 gives x_of_y the
                    // values 1 and 12.
                    text = getString(R.string.x_of_y, Podcast24830_Episode.this.trackIndex + 1, playlist.size( ));

                    if ( trackText != null ) {
                        trackText.setText(text);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( trackText != null ) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                // The date view is hidden when there is no date text to show.
                if ( ( dateDisplay == null ) || ( dateDisplay.length( ) <= 0 ) ) {
                    if ( dateText != null ) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                else {
                    if ( dateText != null ) {
                        dateText.setText(dateDisplay);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if ( descriptionText != null ) {
                    // A null description shows the no_description string; an empty one is shown as
                    // it is.
                    descriptionText.setText(( content == null ) ? getString(R.string.no_description) : content);
                }

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if ( "".length( ) > 0 ) {
                    if ( artistHeadingText != null ) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }

                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if ( artistText != null ) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( artistHeadingText != null ) {
                        artistHeadingText.setVisibility(View.GONE);
                    }

                    if ( artistLineView != null ) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if ( artistText != null ) {
                        artistText.setVisibility(View.GONE); // Hide if empty
                    }
                }

                // The status text shows the cache entry of this item; it is left as it was when no
                // cache service is bound.
                updateCacheStatus(item.uri);

                // Hide progress only if not downloading
                if ( getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING ) {
                    hideDownloadProgress( );
                }

                // A duration of zero or less leaves the total time and seek bar maximum as they
                // were. The maximum is the duration times 1000, so a duration of 90 gives 90000
                // and bar positions are in thousandths of the duration's unit.
                if ( item.duration > 0 ) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if ( getSeekBar( ) != null ) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Stored progress is applied after the duration is set. setupSeekBar and the
                // progress updater later replace it with the live position when this track is
                // playing.
                restoreProgress(item.uri);

                // Both menu refreshes do nothing until onCreateOptionsMenu has captured the items.
                updateGoToTrackItem( );
                updateMenuItems( );

                // The live service state is applied last, so it overrides the stored progress and
                // status when this track is playing.
                syncPlaybackState( );

                // Logged under the activity name looked up from podcastId, with the episode title
                // as the label.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")",
                        "Show Track", title);
            }
        }
    }

    /**
     * Only DOWNLOADING counts; a QUEUED item is not reported here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if ( cacheService == null ) {
            return false;
        }

        return ( cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING );
    }

    private boolean isQueuedOrDownloading(String uri) {
        if ( cacheService == null ) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(uri);
        return ( ( status == CacheItem.CacheStatus.QUEUED ) || ( status == CacheItem.CacheStatus.DOWNLOADING ) );
    }

    /**
     * Null or empty input is never current. Otherwise it is compared with the shown item's URI,
     * which is the empty string when no item is shown.
     */
    private boolean isCurrentFile(final String uri) {
        if ( ( uri == null ) || ( uri.length( ) <= 0 ) ) {
            return false;
        }

        return uri.equals(getCurrentUri( ));
    }

    /**
     * NONE when no cache service is bound, the same fallback resolveCacheState treats as no stored
     * status.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        return ( cacheService != null ) ? cacheService.getStatus(fromUri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * STOPPED and READY clear the text; any other status shows its label. Does nothing when the
     * layout has no status view.
     */
    private void setStatusText(CacheItem.CacheStatus status) {

        if ( statusText == null ) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if ( statusText == null ) {
            return;
        }

        // Don't show status for stopped or ready, as status is implied
        boolean showStatus = ( ( status != CacheItem.CacheStatus.STOPPED )
                && ( status != CacheItem.CacheStatus.READY ) );

        if ( showStatus == false )
            statusText.setText("");
        else
            statusText.setText(status.getLabel(this));
    }

    /**
     * Free-text form of the status line, used for buffering, download progress, deletion and error
     * messages; it overwrites any status label.
     */
    private void setStatusMessage(final String message) {
        if ( statusText == null ) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if ( statusText != null ) {
            statusText.setText(message);
        }
    }

    /**
     * Leaves the text untouched when no cache service is bound.
     */
    private void updateCacheStatus(final String path) {
        if ( cacheService != null ) {
            CacheItem.CacheStatus status = cacheService.getStatus(path);
            setStatusText(status);
        }
    }

    /**
     * Applies the cache's stored position to the seek bar and time text. Without a cache service
     * nothing changes, not even a reset.
     */
    private void restoreProgress(final String path) {
        if ( cacheService != null ) {
            int progress = cacheService.getProgress(path);
            // Zero or negative progress resets the seek bar, so a never-played file starts at the
            // beginning.
            if ( progress > 0 ) {


                if ( getSeekBar( ) != null ) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else {
resetProgress( );
            }
        }
    }

    private void setTotalTime(final String timeText) {
        if ( totalTimeText == null ) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if ( totalTimeText != null ) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(final String timeText) {
        if ( currentTimeText == null ) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if ( currentTimeText != null ) {
            currentTimeText.setText(timeText);
        }
    }

    /**
     * Looks the seek bar up once and keeps it; callers use the field directly after a non-null
     * result.
     */
    private SeekBar getSeekBar() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True when the service holds the same playlist as this screen, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return ( ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist(audioService.getPlaylist( )) );
    }

    /**
     * Compares with the playlist's own current index, not the service's track index, and needs no
     * bound service.
     */
    private boolean isCurrentTrack() {
        return ( playlist != null ) && ( playlist.getCurrentIndex( ) == trackIndex );
    }

    /**
     * True when the service holds this playlist and its track index is the shown one; the playback
     * state is not checked, so a paused or stopped track also counts.
     */
    private boolean isCurrentTrackPlaying() {
        return ( ( audioService != null ) && ( playlist != null ) && playlist.isSamePlaylist(audioService.getPlaylist( ))
                && ( audioService.trackIndex == trackIndex ) );
    }

    /**
     * Pauses only when the service is on the shown track of this playlist. The cache status is set
     * to PAUSED before the PAUSE action is sent, so status readers see it at once.
     */
    private void pausePlayback() {
        if ( ( audioService != null ) && ( playlist != null ) ) {
            boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist( ));
            boolean isCurrentTrack = ( audioService.trackIndex == trackIndex );

            if ( isPlayingPlaylist && isCurrentTrack ) {
                String filePath = getCurrentUri( );

                // Update ready state
                if ( cacheService != null ) {
                    cacheService.setStatus(filePath, CacheItem.CacheStatus.PAUSED);
                }

                Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                        null, getApplicationContext( ), AudioService.class);
                startService(audioServiceIntent);
            }
        }
    }

    /**
     * Looks the download progress bar up once and keeps it; may return null if the layout has
     * none.
     */
    private ProgressBar getDownloadProgressBar() {
        if ( downloadProgress == null ) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        return downloadProgress;
    }

    /**
     * Zero when the layout has no seek bar; this value is sent as the resume position by
     * playWithMode.
     */
    private int getSeekProgress() {
        return ( getSeekBar( ) != null ) ? seekBar.getProgress( ) : 0;
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at trackIndex, so
     * callers can call equals on the result.
     */
    private String getCurrentUri() {
        String path = "";
        if ( playlist != null ) {
            AudioItem item = playlist.getItem(trackIndex);
            if ( item != null ) {
                path = item.uri;
            }
        }
        return path;
    }

    /**
     * Shares the downloadProgress field with getDownloadProgressBar, so either one may do the
     * first lookup.
     */
    private void hideDownloadProgress() {
        if ( downloadProgress == null ) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if ( downloadProgress != null ) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible when a service is bound, a track is shown, the service holds this playlist and the
     * shown track is not the playlist's current one. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if ( goToTrackItem != null ) {
            boolean isVisible = goToTrackItem.isVisible( );
            boolean makeVisible = ( audioService != null ) && ( trackIndex != -1 )
                    && isPlayingPlaylist( ) && isCurrentTrack( ) == false;

            if ( isVisible != makeVisible ) {
                goToTrackItem.setVisible(makeVisible);
                supportInvalidateOptionsMenu( );
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility for the shown item and invalidates the
     * menu once if any of them changed. Without a cache service or playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean optionsShown = false;
        if ( ( cacheService != null ) && ( playlist != null ) ) {
            String fromUri = getCurrentUri( );
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download and cancel apply only to remote items without a local copy.
            boolean showDownload = ( ( audioItem != null ) && audioItem.isRemote( )
                    && ( cacheService.hasLocalFile(fromUri) == false ) );

            if ( downloadItem != null ) {
                boolean downloadShown = downloadItem.isVisible( );
                // For a remote item with no local copy, status NONE shows Download; status
                // DOWNLOADING hides Download and shows Cancel.
                boolean downloadVisible = ( showDownload && canDownload(fromUri) );
                if ( downloadShown != downloadVisible ) {
                    optionsShown = true;
                    downloadItem.setVisible(downloadVisible);
                }
            }

            if ( cancelDownloadItem != null ) {
                boolean cancelShown = cancelDownloadItem.isVisible( );
                // Only DOWNLOADING shows Cancel here, while onPrepareOptionsMenu also shows it for
                // QUEUED.
                boolean cancelVisible = ( showDownload && isDownloading(fromUri) );
                if ( cancelShown != cancelVisible ) {
                    optionsShown = true;
                    cancelDownloadItem.setVisible(cancelVisible);
                }
            }

            if ( deleteItem != null ) {
                boolean deleteShown = deleteItem.isVisible( );
                // deleteVisible requires a remote item that has a local file.
                boolean deleteVisible = ( ( audioItem != null ) && audioItem.isRemote( ) && cacheService.hasLocalFile(getCurrentUri( )) );
                if ( deleteShown != deleteVisible ) {
                    optionsShown = true;
                    deleteItem.setVisible(deleteVisible);
                }
            }
        }
        else {
            if ( ( downloadItem != null ) && downloadItem.isVisible( ) ) {
                optionsShown = true;
                downloadItem.setVisible(false);
            }

            if ( ( cancelDownloadItem != null ) && cancelDownloadItem.isVisible( ) ) {
                optionsShown = true;
                cancelDownloadItem.setVisible(false);
            }

            if ( ( deleteItem != null ) && deleteItem.isVisible( ) ) {
                optionsShown = true;
                deleteItem.setVisible(false);
            }
        }

        if ( optionsShown ) {
            supportInvalidateOptionsMenu( );
        }
    }

    /**
     * Reads the service's current state and applies the same UI changes as the state broadcast, so
     * a screen opened during playback matches the player. It does not itself check which track the
     * service is on.
     */
    private void syncPlaybackState() {
        if ( audioService == null ) {
            return;
        }

        // Buttons follow the service's isPlaying directly.
        boolean isPlaying = audioService.isPlaying( );
        updateButtons(isPlaying);

        final AudioService.PlaybackState state = audioService.getState( );
        if ( state == AudioService.PlaybackState.Playing ) {
            // Is playing, setup progress
            setupSeekBar( );
            startTimer( );

            String filePath = getCurrentUri( );
            CacheItem.CacheStatus status = resolveCacheState(filePath, CacheItem.CacheStatus.PLAYING);

            setStatusText(status);
        }
        else if ( state == AudioService.PlaybackState.Paused ) {
            // Is paused, blink time display
            stopTimer( );

            CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
            setStatusText(status);
        }
        else if ( state == AudioService.PlaybackState.Stopped ) {
            // Reset progress UI
            resetProgress( );
            startTimer( );

            String fromUri = getCurrentUri( );
            CacheItem.CacheStatus status = resolveCacheState(fromUri, CacheItem.CacheStatus.STOPPED);

            setStatusText(status);
        }
        else if ( state == AudioService.PlaybackState.Preparing ) {
            startTimer( );

            // If file has not been downloaded show buffering before starting playback
            if ( playlist != null ) {
                AudioItem item = playlist.getItem(trackIndex);

                if ( item != null ) {
                    if ( item.isRemote( ) ) {
                        // Is audio file stream and not already downloaded?
                        if ( ( cacheService == null ) || cacheService.hasLocalFile(item.uri) == false ) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00 without touching the stored cache progress.
     */
    private void resetProgress() {
        if ( seekBar == null ) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if ( seekBar != null ) {
            seekBar.setProgress(0);
        }

        // The time text is reset even when the layout has no seek bar.
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call, then shows either the live service position, when
     * the service is prepared and on the shown track, or the stored cache progress. It then
     * installs the seek listener and sets the buttons. Nothing happens without a bound service or
     * seek bar.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( ( seekBar == null ) || ( audioService == null ) ) {
            return;
        }

        boolean isPlayingPlaylist = ( ( playlist != null ) && playlist.isSamePlaylist(audioService.getPlaylist( )) );
        boolean isActiveTrack = ( isPlayingPlaylist && ( audioService.trackIndex == trackIndex ) );

        // Live branch: the maximum is the service duration and, if playing, progressUpdater is
        // scheduled.
        if ( audioService.isPrepared( ) && isActiveTrack ) {
            seekBar.setMax(audioService.getDuration( ));

            int progress = audioService.getPosition( );
            if ( progress > 0 ) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration( );
            // A zero or negative duration shows 0:00 as the total.
            setTotalTime(( duration > 0 ) ? TimeFormatter.format(duration) : "0:00");

            // Each call posts one more updater run; the updater then re-posts itself only while
            // playback continues.
            if ( audioService.isPlaying( ) ) {
                // Is playing, start timer
                seekBar.postDelayed(progressUpdater, PROGRESS_UPDATER_INTERVAL);
            }
        }
        else {
            // Not playing, show progress if available
            AudioItem item = null;

            if ( playlist != null ) {
                item = playlist.getItem(trackIndex);
            }

            if ( ( cacheService != null ) && ( item != null ) ) {
                int progress = cacheService.getProgress(item.uri);
                if ( progress > 0 ) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                // With no cache service or no item only the bar is reset; the time text keeps its
                // value.
                seekBar.setProgress(0);
            }
        }

        // User drags seek the player only when it is on this track; the position is stored in the
        // cache in either case, so later playback resumes there. Programmatic changes are ignored
        // by the fromUser check.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener( ) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if ( fromUser ) {
                    // Only if from user
                    if ( audioService != null ) {
                        boolean isPlayingPlaylist = ( ( playlist != null ) && playlist.isSamePlaylist(audioService.getPlaylist( )) );
                        boolean isActiveTrack = ( isPlayingPlaylist && ( audioService.trackIndex == trackIndex ) );

                        if ( isActiveTrack == true ) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.format(progress));

                        if ( cacheService != null ) {
                            cacheService.setProgress(getCurrentUri( ), progress);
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

        // The play button shows unless the service is playing this exact track of this playlist.
        updateButtons(( audioService.isPlaying( ) && isActiveTrack ));
    }

    /**
     * Starts the blinker, so the current time flashes while playback is paused.
     */
    private void stopTimer() {
        if ( blinker != null ) {
            blinker.start( );
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; skipped until currentTimeText has
     * been looked up.
     */
    private void startTimer() {
        if ( ( blinker != null ) && ( currentTimeText != null ) ) {
            blinker.stop( );
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts playback of the shown track. Local and asset items play directly; remote items that
     * are not live streams play from the cache when a local copy exists, otherwise stream in
     * STREAM mode or start a download in any other mode. Each play path sends the seek bar
     * position so playback resumes there. Live-stream items, a missing playlist or an invalid
     * index start nothing.
     */
    private void playWithMode(PlayMode playMode) {
        if ( playlist == null ) {
            return;
        }


        // Setup service
        if ( playlist.isValidIndex(trackIndex) == false ) {
            return;
        }

        if ( audioService != null ) {
            // The service gets this playlist before the PLAY intent so the TRACK_INDEX extra
            // refers into it; without a bound service the intent is sent without this step.
            audioService.setPlaylist(playlist); // Listen to changes
            audioService.playerType = 2;
            // Autoplay is enabled on the service before any PLAY intent is sent.
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if ( item == null ) {
            return;
        }

        if ( ( item.isLocalFile( ) == true ) || ( item.isAsset( ) == true ) ) {
            /***********************************************************************************************************************************
             * Play local or asset episodes
             **********************************************************************************************************************************/

            Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                    null, getApplicationContext( ), AudioService.class);
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // Pass seek progress so audio service can attempt to continue from current location
            int progress = getSeekProgress( );
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
            if ( cacheService != null ) {
                cacheService.setProgress(item.uri, progress); // Store progress locally as a fallback
            }

            // Status is set before the service reports back; later state broadcasts replace it.
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

            setStatusText(status);

            startAudioService(audioServiceIntent);
        }
        else if ( ( item.isLiveStream( ) == false ) && ( item.isRemote( ) == true ) ) {
            /**************************************************************************************
             * Play streaming item, starting download if not the current file and playMode is needed
             ***************************************************************************************/

            // Start download, if necessary
            if ( cacheService != null ) {
                if ( cacheService.hasLocalFile(item.uri) == true ) {
                    /****************************************************************************************
                     * Play file that is already in the cache
                     ***************************************************************************************/

                    Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                            null, getApplicationContext( ), AudioService.class);
                    audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // Pass seek progress so audio service can attempt to continue from current location
                    int progress = getSeekProgress( );
                    audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                    cacheService.setProgress(item.uri, progress); // Store progress locally as a fallback

                    // STREAMING when the service is already streaming this same file, otherwise
                    // PLAYING.
                    CacheItem.CacheStatus status = ( ( audioService != null )
                            && isCurrentFile(audioService.getCurrentItem( ).uri)
                            && audioService.isStreaming( ) ) ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;

                    setStatusText(status);

                    startAudioService(audioServiceIntent);
                }
                else {
                    // Is starting playback intended to stream?
                    if ( playMode == PlayMode.STREAM ) {
                        /**********************************************************************************************
                         * Play streaming file
                         *********************************************************************************************/

                        Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                                null, getApplicationContext( ), AudioService.class);

                        audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        // Pass seek progress so audio service can attempt to continue from current location
                        int progress = getSeekProgress( );
                        audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                        cacheService.setProgress(item.uri, progress); // Store progress locally as a fallback

                        // The opposite choice from the cached case: PLAYING if the service has
                        // already prepared this file, otherwise STREAMING while it buffers.
                        CacheItem.CacheStatus status = ( ( audioService != null )
                                && isCurrentFile(audioService.getCurrentItem( ).uri)
                                && audioService.isPrepared( ) ) ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;

                        setStatusText(status);

                        startAudioService(audioServiceIntent);
                    }
                    else {
                        /*******************************************************
                         * Download and play (starting download, if necessary)
                         ******************************************************/

                        if ( canDownload(item.uri) ) {
                            // Download-first mode starts only when canDownload allows it; an item
                            // already queued, downloading, downloaded or playing starts nothing
                            // new.
                            String filePath = item.uri;
                            if ( ( filePath != null ) && ( filePath.length( ) > 0 ) ) {
                                // External storage must be available for the download; otherwise a
                                // toast explains and nothing is stored.
                                if ( StorageUtils.isExternalStorageAvailable( ) ) {
                                    // Store seek position so audio can attempt to continue from this point
                                    cacheService.setProgress(item.uri, getSeekProgress( ));

                                    // Start download
                                    if ( cacheService.startDownload(filePath, true) == false ) {
                                        // A false return means the cache service did not start the
                                        // download.
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG)
                                                .show( );
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show( );
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Remote playback needs the cache service to choose between cached, streamed and
                // downloaded play, so without it only a toast is shown.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG)
                        .show( );
            }
        }
    }

    /**
     * Polls the service while it is playing or paused. Bar and time are updated only for the shown
     * track of this playlist, and the runnable re-posts itself only while still playing, so a
     * pause ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable( ) {
        @Override
        public void run() {
            if ( ( seekBar != null ) && ( audioService != null ) ) {
                if ( audioService.isPlaying( ) || audioService.isPaused( ) ) {
                    boolean isPlayingPlaylist = ( ( playlist != null ) && playlist.isSamePlaylist(audioService.getPlaylist( )) );
                    boolean isActiveTrack = ( isPlayingPlaylist && ( audioService.trackIndex == trackIndex ) );

                    if ( isActiveTrack == true ) {
                        int currentPosition = audioService.getPosition( );

                        if ( currentPosition > 0 ) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTime(TimeFormatter.format(currentPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if ( audioService.isPlaying( ) ) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATER_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Reacts to cache events, matched by URI against the shown file: load, download start,
     * completion, deletion, cancellation, errors and status changes, updating status text and
     * menus.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction( );

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) ) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME_AUDIO_CACHE);
                if ( fileName != null ) {
                    // Load events matter only for the two cache files this screen selects and
                    // merges.
                    if ( fileName.equals(PRIMARY_CACHE_FILENAME) || fileName.equals(CACHE_FILENAME) ) {
                        updateMenuItems( );
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        updateMenuItems( );
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        hideDownloadProgress( );
                        updateMenuItems( );
                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // When the service is on this track the live position is stored together
                        // with the DOWNLOADED status, for example 42000 at completion; otherwise
                        // only the status changes.
                        if ( ( cacheService != null ) && ( playlist != null ) ) {
                            // A position of -1 stands for "no audio service on this track"; in that
                            // case only the DOWNLOADED status is recorded, without progress.
                            int progress = isCurrentTrackPlaying( ) ? audioService.getPosition( ) : -1;

                            if ( progress != -1 ) {
                                cacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        // The deleted message stays for 4500 ms; then the runnable restores the
                        // status from the player, PLAYING or PAUSED, or else from the cache entry.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if ( handler != null ) {
                            // The runnable reads the fields when it runs, so it uses whichever
                            // services are bound after the delay, and only refreshes menus if
                            // neither is.
                            handler.postDelayed(new Runnable( ) {
                                @Override
                                public void run() {
                                    if ( audioService != null ) {
                                        if ( audioService.isPlaying( ) ) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if ( audioService.isPaused( ) ) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if ( cacheService != null ) {
                                            setStatusText(cacheService.getStatus(getCurrentUri( )));
                                        }
                                    }
                                    else if ( cacheService != null ) {
                                        setStatusText(cacheService.getStatus(getCurrentUri( )));
                                    }

                                    updateMenuItems( );
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast24830_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show( );
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems( );
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ( ( errorMessage != null ) && ( errorMessage.length( ) > 0 ) ) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuItems( );
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        CacheItem.CacheStatus status = null;
                        if ( statusName != null ) {
                            // valueOf throws for an unknown status name; a null STATUS extra
                            // changes nothing.
                            status = CacheItem.CacheStatus.valueOf(statusName);
                            setStatusText(status);
                            updateMenuItems( );
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows byte progress, cancellation and errors for the download of the shown file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction( );

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        long bytesRead = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long fileSize = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // With a known size the status shows x of y and the bar is scaled through
                        // toProgressUnits; an unknown size of zero shows only the bytes read and
                        // leaves the bar alone.
                        if ( fileSize > 0 ) {
                            String text = TimeFormatter.formatProgress(context, bytesRead, fileSize,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(text);

                            int progressValue = TimeFormatter.toProgressUnits(bytesRead);
                            int maxValue = TimeFormatter.toProgressUnits(fileSize);

                            ProgressBar progressBar = getDownloadProgressBar( );
                            if ( progressBar != null ) {
                                progressBar.setMax(maxValue);
                                progressBar.setProgress(progressValue);
                                // The bar hides itself once progress reaches the maximum: 500 of
                                // 1000 units is visible, 1000 of 1000 is gone.
                                progressBar.setVisibility(
                                        ( progressValue < maxValue ) ? View.VISIBLE : View.GONE
                                );
                            }
                        }
                        else {
                            String text = TimeFormatter.formatProgress(context, bytesRead,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(text);
                        }

                        // The menus are refreshed on each progress event, so download and cancel
                        // visibility follows the current cache status.
                        updateMenuItems( );
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        setStatusText(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress( );
                        updateMenuItems( );
                    }
                }
            }
            else if ( "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action) ) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( ( fromUri != null ) && ( fromUri.length( ) > 0 ) ) {
                    if ( fromUri.equals(getCurrentUri( )) ) {
                        final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if ( ( errorMessage != null ) && ( errorMessage.length( ) > 0 ) ) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress( );
                        updateMenuItems( );
                    }
                }
            }
        }
    }

    /**
     * A headerColor of -1 leaves both header backgrounds as they are; the tint is applied in every
     * case, with -1 meaning the toolbar theme color.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int color) {
        // Apply color to header, if necessary
        if ( headerColor != -1 ) {
            this.headerColor = headerColor;
            LinearLayout layout;

            layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null ) {
                layout.setBackgroundColor(this.headerColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if ( layout != null ) {
                layout.setBackgroundColor(this.headerColor);
            }
        }

        applyTint(color);
    }
//endregion

    //region Inner Classes
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses playMode from the preferences; the context menu Stream entry forces STREAM
            // instead.
            playWithMode(playMode);

            Analytics.logEvent("Podcast Episode", "Play", "Podcast24830");
        }
    }
    //endregion

    final private PlayClickListener playClickListener = new PlayClickListener( );

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // pausePlayback ignores the click unless the service is on the shown track.
            pausePlayback( );
        }

    }

    final private PauseClickListener pauseClickListener = new PauseClickListener( );

    /**
     * Skips the add when the ID is already in the menu, so repeated calls cannot add the same
     * entry twice.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if ( menu.findItem(id) == null ) {
            menu.add(Menu.NONE, id, Menu.NONE, titleId);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources( ).getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24830_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the helper allows them for this activity.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds( );
        // The banner goes into the content ad layout after the superclass has loaded its own ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish( );
        super.onBackPressed( );
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Each handled ID returns true and unknown ones go to the superclass. Download and delete
        // actions use the bound cache service when there is one, otherwise they send the same
        // request to it as a service intent.
        switch ( item.getItemId( ) ) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ( audioItem != null ) {
                        // Create pending intent for dispatching when playback can start
                        int requestCode = RequestCodes.next( );
                        PendingIntent intent = Podcast24830.createPlayPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);

                        if ( cacheService != null ) {
                            // Start downloading with autoplay
                            cacheService.startDownloadWithAutoplay(getCurrentUri( ), false,
                                    /* bringActivityToForeground= */true, intent);
                        }
                        else {
                            // Without a bound cache service, the DOWNLOAD action carries the URI,
                            // the autoplay flag and the pending intent instead.
                            final Intent downloadServiceIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext( ), AudioCacheService.class);
                            downloadServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    getCurrentUri( ));

                            // Set downloads to autoplay
                            downloadServiceIntent
                                    .putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", /* autoPlay= */true);
                            downloadServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                    intent);
                            startService(downloadServiceIntent);
                        }

                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24830");
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if ( cacheService != null ) {
                    cacheService.startDownload(getCurrentUri( ), false);
                }
                else {
                    // Starting service will initiate download
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext( ), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri( ));
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", /* autoPlay= */false);
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if ( cacheService != null ) {
                    cacheService.cancelDownload(getCurrentUri( ));
                }
                break;
            }
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY: {
                // Stream forces STREAM mode, while Play uses the mode from the preferences.
                if ( item.getItemId( ) == CONTEXT_MENU_STREAM ) {
                    playWithMode(PlayMode.STREAM);
                }
                else {
                    playWithMode(playMode);
                }

                Analytics.logEvent("Podcast Episode", "Play", "Podcast24830");
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause applies only when the service is on the shown track.
                if ( isCurrentTrackPlaying( ) ) {
                    pausePlayback( );
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                // Stop applies whenever the service holds this playlist, even if it is on another
                // track.
                if ( isPlayingPlaylist( ) ) {
                    final Intent audioServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext( ), AudioService.class);
                    startService(audioServiceIntent);
                }
                break;
            }
            case CONTEXT_MENU_REWIND: {
                if ( isPlayingPlaylist( ) ) {
                    // Rewind seeks the service to 0 and clears the stored progress of the
                    // playlist's current item; the bar is reset only when the shown track is the
                    // one being played.
                    audioService.seekTo(0);

                    if ( cacheService != null ) {
                        AudioItem playlistItem = ( playlist != null ) ? playlist.getCurrentItem( ) : null;
                        if ( playlistItem != null ) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if ( getSeekBar( ) != null ) {
                        if ( isCurrentTrackPlaying( ) == true ) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE: {
                if ( cacheService != null ) {
                    cacheService.deleteItem(getCurrentUri( ));
                }
                else {
                    // Use intent if service is not yet bound
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext( ), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri( ));
                    startService(intent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the controls into the view stub, wires play and pause clicks and context menus,
     * resolves podcastId and the track index, loads the banner and applies the theme tint.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24830_activity_title);

        // Create controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ID from their own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate( );
            if ( inflated == null ) {
                // Could not inflate stub
                stub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, pause button or buttons area opens the episode
            // context menu.
            registerForContextMenu(playButton);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if ( buttonsView == null ) {
            buttonsView = findViewById(R.id.buttons);
        }
        if ( buttonsView != null ) {
            registerForContextMenu(buttonsView);
        }

        if ( podcastId == -1 ) {
            // podcastId is looked up once by activity class name and later used to name analytics
            // events.
            podcastId = AppUtils.getActivityIndex(this,
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24830");
        }

        // getInt returns 0 when the key is missing, so a bundle without it shows the first track.
        if ( savedInstanceState != null ) {
            // Get track index
            trackIndex = savedInstanceState.getInt(KEY_TRACK_INDEX);

            // Show track if index is not -1
            if ( ( playlist != null ) && ( trackIndex != -1 ) ) {
                showTrack(trackIndex);
            }
        }

        if ( playlist != null ) {
            // Not initialized from savedInstanceState, check intent for track index
            if ( trackIndex == -1 ) {
                Intent episodeIntent = getIntent( );
                if ( episodeIntent != null ) {
                    int index = episodeIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);

                    // The index is applied to the manager's current playlist, which replaces the
                    // one held so far.
                    playlist = Podcast24830_PlaylistManager.getCurrentPlaylist( );
                    showTrack(index);
                }
            }
        }

        LinearLayout contentAdLayout;

        // Add ads if allowed
        contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Changes volume slider too
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 resolves the tint from the toolbar theme.
        applyTint(-1);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built fresh each time it opens, from the cache and player state at that
        // moment; nothing is added until both the cache service and playlist are present.
        super.onCreateContextMenu(menu, v, menuInfo);

        if ( menu == null ) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ( ( cacheService != null ) && ( playlist != null ) ) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            // Remote items without a local copy get download and stream entries; other items get
            // only play controls.
            boolean canDisplayMenuItems = ( ( audioItem != null ) && ( audioItem.isRemote( ) == true )
                    && ( cacheService.hasLocalFile(getCurrentUri( )) == false ) );

            if ( canDisplayMenuItems ) {
                if ( Podcast24830_Episode.showDownloadOptions ) {
                    // Show Download and Play, if necessary
                    if ( canDownload(getCurrentUri( )) ) {
                        addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                                R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }

                // Show Cancel Download, if downloading
                if ( isQueuedOrDownloading(getCurrentUri( )) ) {
                    addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                String fromUri = getCurrentUri( );
                boolean canStream = false;
                if ( cacheService != null ) {
                    CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
                    // Stream is offered for statuses other than STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING and PAUSED, for example NONE or QUEUED.
                    canStream = ( ( status != CacheItem.CacheStatus.STREAMING )
                            && ( status != CacheItem.CacheStatus.DOWNLOADING )
                            && ( status != CacheItem.CacheStatus.DOWNLOADED )
                            && ( status != CacheItem.CacheStatus.PLAYING )
                            && ( status != CacheItem.CacheStatus.PAUSED ) );
                }

                // Don't show 'Stream' if already streaming, downloading, downloaded, playing or paused
                if ( canStream ) {
                    addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }

                // Show Pause, if playing
                if ( ( isCurrentTrackPlaying( ) ) && audioService.isPlaying( ) ) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Show Stop, if playing or paused
                if ( ( isCurrentTrackPlaying( ) )
                        && ( audioService.isPlaying( ) || audioService.isPaused( ) ) ) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if ( audioService == null ) {
                // Show Play, if current track is not playing
                if ( ( isCurrentTrackPlaying( ) == false ) || ( audioService.isPlaying( ) == false ) ) {
                    // With no service, isCurrentTrackPlaying is false, so Play is always added and
                    // isPlaying is never evaluated.
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }
            }
            else {
                // Show Play, if current track is not playing
                if ( ( isCurrentTrackPlaying( ) == false ) || ( audioService.isPlaying( ) == false ) ) {
                    addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                }

                // Show Pause, if current track is playing
                if ( ( isCurrentTrackPlaying( ) ) && audioService.isPlaying( ) ) {
                    addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }

                // Show Stop, if current track is playing or paused
                if ( ( isCurrentTrackPlaying( ) )
                        && ( audioService.isPlaying( ) || audioService.isPaused( ) ) ) {
                    addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Show Restart, if position is not beginning
            if ( ( seekBar != null ) && ( seekBar.getProgress( ) > 0 ) ) {
                // Restart depends on the seek bar value, which may be stored progress rather than
                // the live position.
                addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }

            // Show Delete, if there is file in cache
            if ( cacheService.hasLocalFile(getCurrentUri( )) ) {
                // Delete is added for any item with a local copy, remote or not.
                addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Captures the item references that the update methods toggle later; before this runs they
        // are null and those updates are skipped.
        MenuInflater inflater = getMenuInflater( );
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get references to menu items so they can be enabled or disabled
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);

        deleteItem = menu.findItem(R.id.delete);

        // If share option is enabled, show item as an action
        if ( showShareOption ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Menu creation is finished by the superclass's createOptionsMenu, whose result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink runnable before the activity is destroyed.
        blinker.stop( );
        super.onDestroy( );
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this activity for a new episode request: the new intent replaces the old one, the
        // manager's playlist is adopted if there is one and the requested track is shown. An index
        // of -1 keeps the current track.
        if ( intent == null ) {
            return;
        }

        // Replace current activity intent
        setIntent(intent);

        // Get playlist
        Playlist checkedPlaylist = Podcast24830_PlaylistManager.getCurrentPlaylist( );
        if ( checkedPlaylist != null ) {
            playlist = checkedPlaylist;
        }

        // Set track
        int checkedTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if ( checkedTrackIndex != -1 ) {
            showTrack(checkedTrackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final Intent intent;

        // Each handled ID returns true; anything else goes to the superclass.
        switch ( item.getItemId( ) ) {
            case R.id.cancel_download: {
                if ( cacheService != null ) {
                    cacheService.cancelDownload(getCurrentUri( ));
                }
                return true;
            }
            case R.id.delete: {
                if ( cacheService != null ) {
                    cacheService.deleteItem(getCurrentUri( ));
                }
                else {
                    // Use intent if service is not yet bound
                    final Intent deleteIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                            getApplicationContext( ), AudioCacheService.class);
                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri( ));
                    startService(deleteIntent);
                }
                return true;
            }
            case R.id.download: {
                if ( cacheService != null ) {
                    cacheService.startDownload(getCurrentUri( ), false);
                }
                else {
                    // Starting service will initiate download
                    final Intent downloadServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext( ), AudioCacheService.class);
                    downloadServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            getCurrentUri( ));
                    downloadServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                            /* autoPlay= */false);
                    startService(downloadServiceIntent);
                }
                return true;
            }
            case R.id.goto_current_track: {
                if ( playlist == null ) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show( );
                    return true;
                }

                // -1 means the playlist has no current track, which a toast reports.
                int currentTrackIndex = playlist.getCurrentIndex( );
                if ( currentTrackIndex == -1 ) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show( );
                    return true;
                }

                // Show track
                showTrack(currentTrackIndex);
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            case R.id.rewind: {
                if ( isPlayingPlaylist( ) ) {
                    audioService.seekTo(0);

                    if ( cacheService != null ) {
                        AudioItem playlistItem = ( playlist != null ) ? playlist.getCurrentItem( ) : null;
                        if ( playlistItem != null ) {
                            cacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if ( getSeekBar( ) != null ) {
                        if ( isCurrentTrackPlaying( ) == true ) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            }
            case R.id.share: {
                // Builds the share text as the title, then artist and date in parentheses when
                // present, then a space and the item URI; with no playlist the screen title is
                // used instead.
                String linkText = "";

                String callerName = getTitle( ).toString( );

                if ( playlist != null ) {
                    AudioItem infoAudioItem = playlist.getItem(trackIndex);

                    if ( infoAudioItem != null ) {
                        String title = infoAudioItem.title;
                        String author = infoAudioItem.artist;
                        String composer = infoAudioItem.artist;
                        String pubDate = infoAudioItem.date;

                        boolean hasAuthor = ( ( author != null ) && ( author.length( ) > 0 ) );
                        boolean hasComposer = ( ( composer != null ) && ( composer.length( ) > 0 ) );
                        boolean hasPubDate = ( ( pubDate != null ) && ( pubDate.length( ) > 0 ) );

                        if ( hasAuthor || hasComposer || hasPubDate ) {
                            title += " (";

                            if ( hasAuthor ) {
                                title += author;

                                if ( hasComposer ) {
                                    title += ", " + composer;
                                }

                                if ( hasPubDate ) {
                                    // Attempt to parse pub date and generate date string in device format
                                    Date date = DateParser.parse(pubDate);
                                    if ( date != null ) {
                                        int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime( ), formatFlags);
                                    }
                                }
                            }
                            else if ( hasComposer ) {
                                title += composer;

                                if ( hasPubDate ) {
                                    // Attempt to parse pub date and generate date string in device format
                                    Date date = DateParser.parse(pubDate);
                                    if ( date != null ) {
                                        int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime( ), formatFlags);
                                    }
                                }
                            }
                            else if ( hasPubDate ) {
                                // Attempt to parse pub date and generate date string in device format
                                Date date = DateParser.parse(pubDate);
                                if ( date != null ) {
                                    int formatFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                                    title += DateUtils.formatDateTime(this, date.getTime( ), formatFlags);
                                }
                            }

                            // When the date cannot be parsed and was the only part, the title ends
                            // with empty parentheses.
                            title += ")";
                        }

                        linkText = title;
                        linkText += " ";
                        linkText += infoAudioItem.uri;
                    }

                    // With a playlist but no item at trackIndex, the shared text is built from an
                    // empty string instead of the screen title.
                    callerName = linkText;
                }

                // Generate message
                String shareBody = getString(R.string.listening_to, callerName);
                // The message is sent as plain text to whatever app the user picks.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(intent);
                return true;
            }
            case R.id.stop: {
                if ( isPlayingPlaylist( ) ) {
                    final Intent audioServiceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null,
                            getApplicationContext( ), AudioService.class);
                    startService(audioServiceIntent);
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause( );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable or disable go to track option
        if ( goToTrackItem != null ) {
            // Visibility is recomputed every time the menu is prepared: go-to-track shows when the
            // service holds this playlist and the playlist's current track is another one.
            if ( ( playlist != null ) && ( audioService != null ) ) {
                boolean isPlayingPlaylist = ( playlist != null ) && playlist.isSamePlaylist(audioService.getPlaylist( ));
                int currentTrackIndex = playlist.getCurrentIndex( );
                boolean isVisible = ( isPlayingPlaylist && ( currentTrackIndex != -1 )
                        && ( currentTrackIndex != trackIndex ) );

                goToTrackItem.setVisible(isVisible);
            }
            else {
                goToTrackItem.setVisible(false);
            }
        }

        // With showDownloadOptions false, download, cancel and delete are hidden whatever the
        // cache state.
        if ( Podcast24830_Episode.showDownloadOptions ) {
            boolean showDownload = false;
            boolean showDelete = false;

            if ( ( cacheService != null ) && ( playlist != null ) ) {
                String fromUri = getCurrentUri( );
                AudioItem audioItem = playlist.getItem(trackIndex);

                showDownload = ( ( audioItem != null ) && audioItem.isRemote( ) );
                // Delete shows only for remote items that already have a local copy.
                showDelete = ( showDownload && cacheService.hasLocalFile(fromUri) );
                if ( showDownload ) {
                    // A file that is already in the cache hides download and cancel.
                    showDownload = ( cacheService.hasLocalFile(fromUri) == false );
                }
            }

            if ( downloadItem != null ) {
                downloadItem.setVisible(( showDownload && canDownload(getCurrentUri( )) ));
            }

            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible(( showDownload && isQueuedOrDownloading(getCurrentUri( )) ));
            }

            if ( deleteItem != null ) {
                deleteItem.setVisible(showDelete);
            }
        }
        else {
            // Hide menu options
            if ( downloadItem != null ) {
                downloadItem.setVisible(false);
            }

            if ( cancelDownloadItem != null ) {
                cancelDownloadItem.setVisible(false);
            }

            if ( deleteItem != null ) {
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
        super.onResume( );
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // trackIndex is saved so a recreated activity shows the same episode.
        super.onSaveInstanceState(savedInstanceState);

        // Store index of track being displayed in case activity is shut down
        savedInstanceState.putInt(KEY_TRACK_INDEX, trackIndex);
    }

    @Override
    public void onStart() {
        // Picks the playlist and track, reads the play mode, binds both services at most once,
        // registers the three receivers and prepares the seek bar.
        super.onStart( );

        // Use current playlist if playlist is null
        if ( playlist == null ) {
            playlist = Podcast24830_PlaylistManager.getCurrentPlaylist( );
        }

        if ( playlist != null ) {
            // Show track specified in saved instance or intent
            if ( trackIndex != -1 ) {
                showTrack(trackIndex);
            }
            else {
                Intent episodeIntent = getIntent( );
                if ( episodeIntent != null ) {
                    int index = episodeIntent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                    if ( index != -1 ) {
                        showTrack(index);
                    }
                }
            }
        }

        // Get play mode for episodes
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started; startAudioService starts it when
        // playback begins.
        if ( audioServiceBound == false ) {
            // Bind audio service
            if ( audioBindRequested == false ) {
                audioBindRequested = true;

                final Intent audioServiceIntent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                        getApplicationContext( ), AudioService.class);
                // Player type 2 is passed with the bind request, matching the type this screen
                // sets on the service.
                audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if ( cacheServiceBound == false ) {
            // Start and bind audio cache service
            if ( cacheBindRequested == false ) {
                cacheBindRequested = true;

                final Intent cacheServiceIntent = new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                        getApplicationContext( ), AudioCacheService.class);
                startService(cacheServiceIntent); // Start so cache survives bind and unbind
                // BIND_IMPORTANT raises the cache service's priority while this activity is bound
                // to it.
                bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        }
        else if ( cacheService != null ) {
            // Select and load primary cache and then any supplemental caches
            cacheService.selectCache(PRIMARY_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        if ( audioReceiver == null ) {
            // Receivers are registered with the local broadcast manager, so they only get
            // broadcasts sent inside this app process.
            final IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver( );
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( downloaderReceiver == null ) {
            final IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver( );
            if ( downloaderReceiver != null ) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if ( cacheReceiver == null ) {
            final IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver( );
            if ( cacheReceiver != null ) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Setup SeekBar during startup in case user plays or seeks content before audio service
        // calls onServiceConnected
        setupSeekBar( );
    }

    @Override
    public void onStop() {
        // Mirrors onStart: saves the cache, unbinds, resets the request flags so the next onStart
        // binds again, unregisters receivers and drops two cached views.
        super.onStop( );

        // Save download cache, if necessary
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbind audio service
        if ( audioServiceBound ) {
            // References are cleared here because onServiceDisconnected is not called when the
            // activity unbinds on purpose.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbind cache service
        if ( cacheServiceBound ) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if ( cacheReceiver != null ) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These two views are looked up again after a restart; the other cached views are kept.
        statusText = null;
        seekBar = null;
    }
    //endregion
}
