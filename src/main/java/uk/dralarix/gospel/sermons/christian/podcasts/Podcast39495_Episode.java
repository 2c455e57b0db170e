/*
 * Runs a single-episode audio player screen. It displays one track of a playlist from
 * Podcast39495_PlaylistManager, plays it through the bound AudioService, and reads download status
 * and saved positions from the bound AudioCacheService. Button, options-menu and context-menu
 * actions flow into playEpisode, pausePlayback or cache requests, which go through the bound
 * service objects or as startService intents. Results come back through the ServiceConnection
 * callbacks and three local broadcast receivers, which refresh the seek bar, status text, buttons
 * and menus. The playlist and trackIndex fields are the shared state; onStart binds and registers,
 * and onStop undoes both.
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
 * Activity to play audio from a single published episode of a podcast.
 */
public class Podcast39495_Episode extends AndromoActivity {

    // Enable or disable the download option.
    private static boolean downloadsEnabled = true;

    /**
     * Shared by every instance of this screen; shouldShowAds asks it whether ads may be shown,
     * passing the fixed string "none" together with this activity.
     */
    private static AndromoActivity.AdGate adSupport = new AndromoActivity.AdGate();

    // Listener to pause the playback when the pause button is clicked.
    private class PauseClickListener implements View.OnClickListener {
        /**
         * Pausing only has an effect when the bound service is playing this same playlist at the
         * displayed index; pausePlayback checks both before sending anything.
         */
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    ;

    // Listener to start the playback in the current play mode, which sets whether the
    // audio is streamed from the web or downloaded and then played from a local file.
    private class PlayClickListener implements View.OnClickListener {
        /**
         * Uses the play mode read from preferences in onStart, so that choice decides how
         * playEpisode treats a remote file with no cached copy: stream it or download it first.
         * The analytics event is logged after the play request has been issued.
         */
        @Override
        public void onClick(View v) {
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast39495");
        }
    }

    ;
    // Local broadcast manager used to receive updates from the services
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Index of this podcast among the app's activities, looked up once in onCreate from the
     * Podcast39495 class name and -1 until then. It is only used to name the activity in the Show
     * Track analytics event.
     */
    int storedId = -1;
    // The playlist and track number currently being displayed
    private Playlist playlist = null;
    /**
     * Index of the track being displayed in playlist, or -1 when none is shown. It is changed only
     * by showTrack, for indexes that yield an item, and by state restore in onCreate. It can
     * differ from the playlist's current (playing) index, and that difference is what the
     * goto-current-track option reports.
     */
    private int trackIndex = -1;
    /**
     * The options-menu items are captured in onCreateOptionsMenu and stay null until the menu is
     * first created, so every method that touches them checks for null first.
     */
    private MenuItem gotoCurrentItem = null;
    /**
     * Always true here, so onCreateOptionsMenu promotes the share item to the action bar instead
     * of removing it from the menu.
     */
    private boolean showShareItem = true;
    // Menu item to download the episode
    private MenuItem downloadItem = null;
    // Menu item to cancel a download in progress
    private MenuItem cancelDownloadItem = null;
    // Menu item to delete a previously downloaded file.
    private MenuItem deleteItem = null;
    /**
     * The view fields below are looked up lazily on first use. onStop nulls statusText and
     * seekBar, so the next use looks them up again.
     */
    private ProgressBar downloadProgress = null;
    private SeekBar seekBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private TextView statusText = null;
    // Buttons to start and pause download and/or playback
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    // The parent view for the buttons.
    private View buttonsView = null;
    // Service used to play the audio
    private AudioService audioService;
    // Flags set if the service is connected and bound.
    private boolean audioConnected;
    /**
     * Set before bindService so onStart does not issue a second bind while the first is still
     * pending; onStop clears it again after unbinding.
     */
    private boolean audioBindRequested;
    // The online file cache service
    private AudioCacheService cacheService = null;
    // Flag set if the service is connected and bound.
    private boolean cacheConnected = false;
    /**
     * Same pending-bind guard as audioBindRequested, but for the cache service connection.
     */
    private boolean cacheBindRequested = false;
    // Broadcast receivers for audio and download progress
    private AudioServiceReceiver audioReceiver = null;
    /**
     * Receivers are created and registered in onStart, then unregistered and nulled in onStop, so
     * a non-null field means that receiver is currently registered.
     */
    private FileDownloaderReceiver downloadReceiver = null;
    // Broadcast receiver for cache file updates
    private AudioCacheServiceReceiver cacheReceiver = null;
    // mode sets whether the audio is streamed or downloaded.
    private PlayMode playMode = PlayMode.STREAM;
    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick applies blinkVisible and then inverts it, so successive ticks alternate
            // visible and invisible. Ticks do nothing before the elapsed-time view has been looked
            // up.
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
     * Created on the activity's thread, so the delayed status reset posted after a DELETED
     * broadcast runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Visibility to apply to the elapsed time on the blinker's next tick; it flips after every
     * tick.
     */
    private boolean blinkVisible;
    /**
     * Tint for the buttons and text views. applyAccentColor replaces it with the given color, or
     * with the toolbar theme's text color when -1 is passed.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Primary color last applied to the controls and header backgrounds by applyThemeColors; it
     * stays 0 until a color other than -1 is supplied.
     */
    private int backgroundColor;

    /**
     * Single listener instances are reused, so updatePlayButtons can swap the handler on the
     * buttons container without allocating a new one each time.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Code to manage Service lifecycle.
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Reconciles this screen's playlist with the service's playlist. With a local playlist, an
        // empty service takes ours, and an equal one replaces ours so both share one object and
        // current index. A different one is overwritten only when it is not preparing, playing or
        // paused, so another list's playback is not cut off. Without a local playlist, the
        // service's list is adopted and its current track shown when the class-name test below
        // passes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds a reference to the service. If that reference yields null, the
            // connection is ignored and audioConnected stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null)
                return;
            audioConnected = true;
            // update progress UI
            setupSeekBar();

            //Update the UI from the playlist in the service
            if (playlist != null) {
                // Every branch here that calls setPlaylist also sets player type 2. The else
                // branch below and the STATE_CHANGED receiver check for that same value before
                // treating a playlist as this screen's.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Check if the same playlist is already in the service
                else if (playlist.isSamePlaylist(p)) {
                    // Update the playlist in this activity to the playlist in the service
                    playlist = p;
                }
                else {
                    // A different playlist that is preparing, playing or paused keeps the service.
                    // This screen then displays its own list while the service goes on with the
                    // other one.
                    AudioService.PlaybackState state = p.playbackState;
                    if (AudioService.PlaybackState.Preparing != state &&
                            AudioService.PlaybackState.Playing != state &&
                            AudioService.PlaybackState.Paused != state) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Update menus and other UI which could apply to either playlist
                // Reload menu options in case current track (from service) allows/disallows downloading
                supportInvalidateOptionsMenu();
                // Update the blinking of the current time if the displayed track is paused
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // When the displayed item is the paused current item, stopBlinking is called;
                    // it starts the blink timer, so the elapsed time flashes while paused.
                    AudioService.PlaybackState state = audioService.state;
                    if (AudioService.PlaybackState.Paused == state) {
                        // Check the current track is the same as that in the activity display
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (currentItem.isSameAs(audioItem))
                                stopBlinking();
                        }
                    }
                }
            }
            else {
                // Check if the playlist from the audio service should be loaded.
                Playlist p = audioService.getPlaylist();
                // Only a non-empty playlist that the service holds with player type 2, the value
                // this class assigns, is considered for adoption.
                if (p != null && p.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    /*
                     * If the class name is the same as the class name in the playlist or contains
                     * the name fragment then set the playlist and display the played track.
                     */
                    String className = Podcast39495_Episode.this.getClass().getName();
                    // The equals test matches a playlist started by this exact class. The contains
                    // test also accepts it when this class name includes the playlist's owner
                    // name.
                    if (className.equals(p.activityClassName) || className.contains(p.ownerName)) {
                        playlist = p;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Runs when the service goes away without an unbind; clearing audioService sends every
        // method down its no-service path. audioBindRequested stays set, so onStart will not bind
        // again until onStop has cleared it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * On connection it selects the shared cache file and merges this podcast's own cache file into
     * it. It then refreshes the status, saved position and menus for the displayed track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            // cacheConnected is set even when the binder's reference yields null, so onStop still
            // unbinds this connection.
            cacheConnected = true;

            // Update the cache status etc. for the current item
            if (cacheService != null) {
                //Load both the general cache and this activity's specific cache data.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39495_cache.dat");
                // Update the UI from the playlist
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // If this is the current audio the progress comes
                        // from the audio service
                        boolean updated = false;
                        // When the service is on this same playlist at the displayed index, the
                        // seek bar is driven by the service through setupSeekBar and
                        // POSITION_CHANGED broadcasts. The saved cache position is therefore not
                        // loaded over it.
                        if (audioService != null) {
                            Playlist p = audioService.getPlaylist();
                            // Check if the same playlist is playing
                            if (playlist.isSamePlaylist(p)) {
                                if (audioService.trackIndex == trackIndex)
                                    updated = true;
                            }
                        }
                        if (!updated) {
                            updateSavedProgress(item.uri);
                        }
                    }
                    // Update the menu to show available options.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheService null, status lookups fall back to NONE and the download and delete
            // actions fall back to sending intents.
            cacheConnected = false;
            cacheService = null;
        }
    };

    /**
     * Get the status of a file in the local file cache.
     *
     * @param fileName      The file to check
     * @param defaultStatus The status to use if the cache has no status for the file
     * @return The file's status in the cache or the default status
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus defaultStatus) {
        // Example: with the cache reporting DOWNLOADED and a default of PLAYING, DOWNLOADED is
        // returned. With NONE reported, or no cache service bound, PLAYING is returned.
        CacheItem.CacheStatus status;
        if (cacheService != null) {
            status = cacheService.getStatus(fileName);
        } else {
            status = CacheItem.CacheStatus.NONE;
        }
        if (status != CacheItem.CacheStatus.NONE)
            return status;
        return defaultStatus;
    }

    /**
     * Apply accent color to views
     *
     * @param accentColor The accent color, or -1 to use the toolbar theme color
     */
    private void applyAccentColor(int accentColor) {

        //If the color has been defaulted (to -1) we can use the accent color from the
        //default toolbar theme
        if (accentColor == -1) {
            // resolveAttribute yields 0 when the current theme has no toolbar_theme. In that case
            // the field keeps its previous value, and that value is what gets applied below.
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        }
        else
            this.accentColor = accentColor;

        // Set the accentColor for the buttons
        ImageView playImage = (ImageView) findViewById(R.id.play);
        // Each view is looked up and tinted on its own, so a layout missing any of these ids is
        // simply skipped. SRC_IN paints the icon in the accent color while keeping the icon's
        // alpha shape.
        if (playImage != null)
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        // Set the accentColor of text views
        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(this.accentColor);
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null)
            tv.setTextColor(this.accentColor);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(this.accentColor);
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null)
            tv.setTextColor(this.accentColor);
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null)
            tv.setTextColor(this.accentColor);
    }

    /**
     * Start and bind an intent to the audio service.
     */
    private void startAndBindAudio(Intent intent) {
        // startService comes before binding so the service stays started after this activity
        // unbinds in onStop. When already connected, bindService would add nothing, so only the
        // seek bar is refreshed.
        startService(intent);
        if (!audioConnected) {
            // Bind the service
            audioBindRequested = true;
            // Bind to the existing service
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Add menu id and title to context menu only if the menu item isn't already added,
     * to avoid duplicates.
     * @param menu The menu to add the item to
     * @param id The id of the new item
     * @param title The resource id of the title of the new item
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int title) {
        // Check item isn't already in menu
        MenuItem item = menu.findItem(id);
        // Menu.add does not reject a repeated id, so findItem guards against listing the same
        // option twice.
        if (item == null)
            menu.add(0, id, 0, title);
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its label. For
     * example, PAUSED shows its localized label while STOPPED leaves the line empty.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        // Ensure that the statusText textView is loaded
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED &&
                    status != CacheItem.CacheStatus.READY)
                statusText.setText(status.getLabel(this));
            else
                statusText.setText("");
        }
    }

    /**
     * Start audio for current episode.
     */
    private void playEpisode(PlayMode playMode) {
        // Nothing happens unless trackIndex is valid for the playlist; -1 or an index past the end
        // does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Set the playlist in the audio service.
            if (audioService != null) {
                // The service gets this playlist before the PLAY intent is sent, so the
                // TRACK_INDEX extra refers to this list; the service is also marked active here.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and assets are played directly. The seek bar position is sent as
                // SEEK_TO and also stored in the cache, so playback starts where the bar stands.
                if (item.isLocalFile()) {
                    // Play the item directly
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                    if (cacheService != null) cacheService.setProgress(item.uri, progress);
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
                else if (item.isAsset()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                    if (cacheService != null) cacheService.setProgress(item.uri, progress);
                    showStatus(CacheItem.CacheStatus.PLAYING);
                    startAndBindAudio(intent);
                }
                else if (!item.isLiveStream() && item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.hasLocalFile(item.uri)) {
                            // Item has a local cached file, play it.
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                            if (audioService != null) {
                                AudioItem current = audioService.getCurrentItem();
                                // If the service's current item is this file and the service is
                                // streaming it, STREAMING is shown instead of PLAYING.
                                if (isCurrentFile(current.uri) &&
                                        audioService.isStreaming())
                                    status = CacheItem.CacheStatus.STREAMING;
                            }
                            showStatus(status);
                            startAndBindAudio(intent);
                        }
                        else if (playMode == PlayMode.STREAM) {
                            // Report the item is being streamed
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                            cacheService.setProgress(item.uri, progress);
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                            if (audioService != null) {
                                AudioItem current = audioService.getCurrentItem();
                                // Conversely, if the service already plays this file from a local
                                // copy, PLAYING is shown instead of STREAMING.
                                if (isCurrentFile(current.uri) &&
                                        audioService.isPlayingLocalFile())
                                    status = CacheItem.CacheStatus.PLAYING;
                            }
                            showStatus(status);
                            startAndBindAudio(intent);
                        }
                        else if (canDownload(item.uri)) {
                            String fileName = item.uri;
                            if (fileName != null && fileName.length() > 0) {
                                // Check external storage.
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    // Download the file from the internet
                                    //Save the current progress so the
                                    //stored progress is resumed when the file is downloaded.
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    // The second argument is true on this play path, while the
                                    // menu download actions pass false. A false return means the
                                    // service did not start the download, which is reported with a
                                    // toast.
                                    if (!cacheService.startDownload(fileName, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    else {
                        // Without a bound cache service a remote item can neither be looked up nor
                        // downloaded, so only an error toast is shown.
                        Toast.makeText(this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The buttons container gets the listener for the opposite action, so a tap anywhere on it
     * pauses while playing and plays otherwise. The play and pause buttons swap with GONE, so only
     * one of them takes up space.
     */
    private void updatePlayButtons(boolean isPlaying) {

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

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when no cache service is bound. QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * block a download; any other status, including NONE, allows one.
     */
    private boolean canDownload(String fileName) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /*
     * Update the UI to display the specified track.
     */
    private void showTrack(int index) {
        // Makes index the displayed track and refreshes everything shown for it. An index that
        // yields no item, such as -1, leaves trackIndex and the screen unchanged.
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String date = "";
                if (item.date != null && item.date.length() > 0) {
                    // Dates that DateParser can read are shown relative to now, with minute
                    // resolution and abbreviated units. Unreadable dates are shown as the raw
                    // string.
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    /*
                     * Show date relative to now if it can be parsed.
                     */
                    if (d != null) {
                        CharSequence dateText = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = dateText.toString();
                    } else {
                        date = item.date;
                    }
                }
                // Title
                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(title);
                // Playlist index
                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The label is 1-based: trackIndex 2 in a list of 10 passes 3 and 10 to the
                    // x_of_y string.
                    String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(trackLabel);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // Date
                tv = (TextView) findViewById(R.id.date_text);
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
                // Description
                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description is replaced by the no_description text; an empty string
                    // is shown as it is.
                    if (description == null)
                        description = getString(R.string.no_description);
                    tv.setText(description);
                }
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                // Update Status
                updateStatus(item.uri);
                // Reset download progress bar for a new file. If the current file is
                // still downloading then status will update.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    // Order matters in the steps that follow: the cache status and saved progress
                    // are shown first, and updateFromService runs last so the live playback state
                    // from the service overrides those cached values.
                    hideDownloadProgress();
                }
                // Set duration, in seconds
                if (item.duration > 0) {
                    // item.duration is in seconds and the seek bar works in milliseconds, so an
                    // 1800-second episode gives a max of 1800000. A zero duration leaves the
                    // previous total text and max in place. setupSeekBar replaces the max with the
                    // service's duration when this track is the one loaded.
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // Use milliseconds for the seekbar
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // Show saved progress
                updateSavedProgress(item.uri);
                // Update the Go to Current Track menu option.
                updateGotoItem();
                // Update menu items
                updateMenuItems();
                // Update from the audio service
                updateFromService();
                /*
                 * Also report the track in analytics.
                 */
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, storedId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Only DOWNLOADING counts here; a file that is merely QUEUED returns false.
     */
    private boolean isDownloading(String fileName) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileName);
        return status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the cancel options, so a file still waiting in the queue can be cancelled as well
     * as one in transfer.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (cacheService == null)
            return false;
        CacheItem.CacheStatus status = cacheService.getStatus(fileName);
        return status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Null or empty names are rejected before they are compared with the uri of the displayed
     * item.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
    }

    /**
     * Same lookup as cacheService.getStatus, but it yields NONE when no cache service is bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String fileName) {
        if (cacheService != null) {
            return cacheService.getStatus(fileName);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Writes free text, such as buffering or download progress, to the same status line that
     * showStatus uses, so whichever call runs last wins.
     */
    private void setStatusMessage(String message) {
        // Ensure that the statusText textView is loaded
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null)
            statusText.setText(message);
    }

    /**
     * Does nothing without a cache service, so the previous status text stays on screen.
     */
    private void updateStatus(String fileName) {
        if (cacheService != null) {
            // Update cache status
            CacheItem.CacheStatus status = cacheService.getStatus(fileName);
            showStatus(status);
        }
    }

    /**
     * A stored position of 0 or less resets the bar and shows 0:00. A positive one is put on the
     * bar and formatted by TimeFormatter for the elapsed text. Nothing changes when no cache
     * service is bound.
     */
    private void updateSavedProgress(String fileName) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileName);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    String elapsedText = TimeFormatter.format(progress);
                    setCurrentTimeText(elapsedText);
                }
            } else {
                resetProgress();
            }
        }
    }

    /**
     * Looks the view up on first use and ignores the call if the layout has no time_total view.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
            totalTimeText.setText(value);
    }

    /*
     * Set the currentTimeText elapsed time text view
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
            currentTimeText.setText(value);
    }

    /*
     * Get seek bar and check it is loaded.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /*
     * Check if this class is playing an audio service playlist
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /*
     * Check if the track displayed by this activity is the current track in the playlist
     */
    private boolean isCurrentTrack() {
        return (playlist != null &&
                playlist.getCurrentIndex() == trackIndex);
    }

    /*
     * Check if the current track of the audio service is the same as the
     * track displayed by this activity
     */
    private boolean isCurrentTrackPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return audioService.trackIndex == trackIndex;
            }
        }
        return false;
    }

    /**
     * Pauses only when the service is playing this playlist at the displayed index. The PAUSED
     * status is written to the cache before the PAUSE intent is sent, and the request goes through
     * startService rather than the binder.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Check that the playlist is playing and is the same.
            boolean sameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
            if (sameAudio) {
                // Check if this is the current track.
                if (audioService.trackIndex == trackIndex) {
                    // Update the status immediately
                    if (cacheService != null) {
                        cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                    }
                    // Service handles pause
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The seek bar position doubles as the resume point that playEpisode sends and saves; it is 0
     * when the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Uri of the displayed item, used as the cache key by every status, progress, download and
     * delete call. It is an empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }
        return "";
    }

    /**
     * Hidden with GONE so the bar takes no space until a PROGRESS broadcast shows it again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Example: the service plays track 4 of this playlist while track 2 is displayed, so the
     * option appears; displaying track 4 hides it. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoItem() {
        // Update the Goto menu option. Only available if the audio service is playing this playlist
        // and another track than the current one is displayed.
        if (gotoCurrentItem != null) {
            boolean shouldBeVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlayingPlaylist()) {
                    if (!isCurrentTrack())
                        shouldBeVisible = true;
                }
            }
            if (gotoCurrentItem.isVisible() != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets download, cancel and delete visibility for the displayed item. The menu is invalidated
     * only if one of them changed, so repeated calls from progress broadcasts do not rebuild it
     * every time. Download needs a remote item with no local copy and a status canDownload
     * accepts; cancel needs an active download; delete needs a remote item with a local copy.
     * Without a cache service or playlist all three are hidden.
     */
    private void updateMenuItems() {
        boolean needInvalidate = false;
        if (cacheService != null && playlist != null) {
            // Get the current file
            String fileName = getCurrentFile();
            // Check if the item can be downloaded
            AudioItem item = playlist.getItem(trackIndex);
            // This local canDownload flag is separate from the canDownload method called just
            // below, which checks the cache status.
            boolean canDownload = item != null
                    && item.isRemote() && !cacheService.hasLocalFile(fileName);
            // Download option
            if (downloadItem != null) {
                boolean shouldDownload = canDownload && canDownload(fileName);
                if (downloadItem.isVisible() != shouldDownload) {
                    downloadItem.setVisible(shouldDownload);
                    needInvalidate = true;
                }
            }
            // Cancel download option
            if (cancelDownloadItem != null) {
                boolean shouldDownload = canDownload && isDownloading(fileName);
                if (cancelDownloadItem.isVisible() != shouldDownload) {
                    cancelDownloadItem.setVisible(shouldDownload);
                    needInvalidate = true;
                }
            }
            // Delete option
            if (deleteItem != null) {
                boolean shouldDelete = item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFile());
                if (deleteItem.isVisible() != shouldDelete) {
                    deleteItem.setVisible(shouldDelete);
                    needInvalidate = true;
                }
            }
        } else {
            // No playlist loaded currently so no download options
            if (downloadItem != null && downloadItem.isVisible()) {
                needInvalidate = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                needInvalidate = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                needInvalidate = true;
                deleteItem.setVisible(false);
            }
        }
        if (needInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Update the play/pause button and status from the state of the service.
     */
    private void updateFromService() {
        // Mirrors the service state in the UI. Playing and Stopped stop the blinker and show the
        // cache status, falling back to PLAYING or STOPPED. Paused starts the blinker and shows
        // PAUSED. Preparing shows buffering only for a remote item with no local copy. Nothing
        // changes without a bound service.
        CacheItem.CacheStatus status;
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            // Check the player state.
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                // Check the seek position is working
                setupSeekBar();
                startBlinking();
                // If the service is playing then need to update the cache status in case
                // the download has completed or it is now streaming.
                status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                status = CacheItem.CacheStatus.PAUSED;
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                // If the service is stopped then need to update the cache status in case
                // the download has completed or it is now streaming.
                status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                showStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                // If the service is preparing to play then check if a local file existing or if it
                // needs to be downloaded, and hence show buffering status.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote()) {
                        boolean hasLocal = false;
                        if (cacheService != null) {
                            hasLocal = cacheService.hasLocalFile(item.uri);
                        }
                        if (!hasLocal) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /*
     * Reset seekbar and current playing time.
     */
    private void resetProgress() {
        // Zeroes the bar and shows 0:00; used when there is no saved position or when playback of
        // this track has stopped.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /*
     * Initialise the seekbar with the current length and position of the audio from
     * the audio service. Setup the listener to update the player position.
     */
    private void setupSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears the stored reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Nothing is done until the seek bar exists and the audio service is bound;
        // onServiceConnected calls this method again once binding completes.
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist());
            boolean sameTrack = samePlaylist &&
                    audioService.trackIndex == trackIndex;
            // The service's duration and position are used only when it has a prepared player on
            // this very track. Otherwise the position saved in the cache for the displayed item is
            // shown.
            if (audioService.isPrepared() && sameTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int progress = audioService.getPosition();
                String elapsedText;
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    elapsedText = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    elapsedText = "0:00";
                }
                setCurrentTimeText(elapsedText);
                String totalText;
                if (duration > 0) {
                    totalText = TimeFormatter.format(duration);
                } else {
                    totalText = "0:00";
                }
                setTotalTimeText(totalText);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater only while the service is playing;
                    // after that, progressUpdater reposts itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.uri);
                    String elapsedText;
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        elapsedText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        elapsedText = "0:00";
                    }
                    setCurrentTimeText(elapsedText);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces any previous one on each call, and only user drags act. A
            // drag seeks the service when it is on this track, and always updates the time text
            // and the saved position. So a drag on a track that is not loaded sets where
            // playEpisode will start it.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    // Update the player to use the seek bar position
                    if (fromUser && audioService != null) {
                        boolean samePlaylist = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist &&
                                audioService.trackIndex == trackIndex) {
                            audioService.seekTo(progress);
                        }
                        // Update the UI display of the elapsed time
                        setCurrentTimeText(TimeFormatter.format(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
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

            // The pause button is shown only when the service is playing and on this track;
            // playback of another track leaves the play button shown.
            boolean isPlaying = audioService.isPlaying() && sameTrack;
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Starts the blink timer so the elapsed time flashes; callers use it for the paused state. It
     * works before the time view exists, since the timer's tick ignores a null view.
     */
    private void stopBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink timer and forces the elapsed time visible, so stopping on an invisible tick
     * does not leave the text hidden. It is skipped until the time view has been looked up.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, and updates the bar only
     * when the service is on the displayed track of this playlist. When paused it makes one last
     * update and does not repost, so the chain ends; setupSeekBar starts it again on the next
     * Playing state.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean samePlaylist = playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist &&
                                audioService.trackIndex == trackIndex) {
                            int position = audioService.getPosition();
                            if (position > 0) {
                                seekBar.setProgress(position);
                                // Update the elapsed time
                                setCurrentTimeText(TimeFormatter.format(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }
                        // Only update the time if playing
                        if (audioService.isPlaying()) {
                            // Run again in a second
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * Update the colors from the shared preferences if set.
     *
     * @param primaryColor The primary color to use
     * @param accentColor  The accent color to use
     */
    @Override
    protected final void applyThemeColors(int primaryColor, int accentColor) {

        // Apply primary color to the headers
        if (primaryColor != -1) {
            // -1 means no primary color is set; the backgrounds then keep their layout colors and
            // only the accent color is applied.
            this.backgroundColor = primaryColor;
            // Music controls background
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(backgroundColor);
            ll = (LinearLayout) findViewById(R.id.episode_header);
            if (ll != null)
                ll.setBackgroundColor(backgroundColor);
        }

        // Now the parts common to all audio activities
        applyAccentColor(accentColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    /**
     * The activity class names come from the activity_000_classes string array resource.
     */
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
        return getString(R.string.Podcast39495_activity_title);
    }

    /**
     * The ad decision is delegated to the shared AdGate with the string "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adSupport.isAllowed(this, "none");
    }

    /**
     * Set the content view.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Load the ads into the content layout
     */
    @Override
    public final void loadAds() {
        // Loads the base class ads, then a banner into contentAdLayout; onCreate also loads a
        // banner into the same layout.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // pressing back quits the player at the moment
        finish();
        super.onBackPressed();
    }

    /**
     * Select an item from the Context menu for the current audio item.
     *
     * @param item The selected menu item
     * @return true if the event was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Ids 11 to 19 are the ones onCreateContextMenu adds: 11 download and play, 12 download,
        // 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Only
        // play, stream and download-and-play break out of the switch and reach the analytics call
        // at the end; the other cases return directly.
        Intent intent;
        switch (item.getItemId()) {
            case 15:
                // Plays in the mode from preferences, while id 14 forces streaming whatever that
                // mode is.
                playEpisode(playMode);
                break;

            case 14:
                playEpisode(PlayMode.STREAM);
                break;

            // With the cache service bound the download starts directly. Otherwise a DOWNLOAD
            // intent with AUTOPLAY false starts the service with the file's uri.
            case 12:
                // Download the file from the internet.
                if (cacheService != null) {
                    // Download the file from the internet
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    // Request the service to start caching.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 11:
                // Download the file from the internet and play when finished
                if (playlist != null) {
                    AudioItem shownItem = playlist.getItem(trackIndex);
                    if (shownItem != null) {
                        // Get the request code for the pending intent.
                        int requestCode = RequestCodes.next();
                        // The pending intent, built with a fresh request code from
                        // RequestCodes.next, is handed to the cache service for playing the track
                        // once downloaded. It travels either through the binder call or as the
                        // AUTOPLAY_INTENT extra.
                        PendingIntent autoplay = Podcast39495.createPlayPendingIntent(this, playlist, trackIndex, shownItem.title, requestCode);
                        if (cacheService != null) {
                            // Download the file from the internet
                            cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, autoplay);
                        } else {
                            // Request the service to start caching and autoplay with the play intent.
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplay);
                            startService(intent);
                        }
                        // The break is reached only when an item exists, so the analytics event is
                        // logged only for a real download-and-play request; without an item the
                        // case returns true quietly.
                        break;
                    }
                }
                return true;

            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case 17:
                if (isPlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18:
                // Seeks the service to 0 and clears the saved position of the playlist's current
                // item, which may not be the displayed one. The on-screen bar is zeroed only when
                // the displayed track is the one playing.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem shownItem = playlist.getCurrentItem();
                        if (shownItem != null)
                            cacheService.setProgress(shownItem.uri, 0);
                    }
                    // Update the seekbar if the displayed track is playing
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 13:
                // Cancel the download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case 19:
                // Delete the downloaded file
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    // Request the service to delete the file.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast39495");
        return true;
    }

    /**
     * Sets up views, listeners and colors only. Binding, receivers and loading the playlist happen
     * in onStart, which runs after this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager instance. Used to receive progress and other updates
        // from other components within the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39495_activity_title);

        // The music_controls view stub holds the play buttons and seek bar with the current status.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Set the stub's layout resource
            stub.setLayoutResource(R.layout.episode_controls);
            // Keep the ids of the inflated layout
            stub.setInflatedId(ViewStub.NO_ID);
            // Inflate the layout
            View v = stub.inflate();
            // Hide the viewstub if there was a problem
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on the button open the audio
            // options built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // Also register the parent of the buttons so that the appropriate menu is displayed
        // for the audio state.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        /*
         * Get the id of the current podcast
         */
        if (storedId == -1) {
            // Looked up once per instance from the podcast's list class name, for the activity
            // name in analytics.
            storedId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39495");
        }
        /*
         * If saved instance state has the track index from a previous screen rotation
         * reload it.
         */
        if (savedInstanceState != null) {
            // Restores the displayed index after a rotation; onStart later shows that track once
            // it has loaded the playlist.
            trackIndex = savedInstanceState.getInt("Track");
            // Display the track info
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Get the playlist from the current intent and PlaylistManager
        if (playlist != null && trackIndex == -1) {
            // Get intent and check that it contains a TRACK_INDEX
            Intent startIntent = getIntent();
            if (startIntent != null) {
                int mTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39495_PlaylistManager.getCurrentPlaylist();
                showTrack(mTrackIndex);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Update the color scheme
        applyAccentColor(-1);
    }

    /**
     * Builds the long-press menu for the displayed track from the current cache and playback
     * state; without a cache service or playlist only the header title is set. Remote items with
     * no local copy get download, cancel, stream, pause and stop options. Other items get play,
     * pause and stop. Rewind and delete are checked in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        AudioItem item = null;

        // Only give options when the cache service and a playlist are available
        if (cacheService != null && playlist != null) {
            item = playlist.getItem(trackIndex);
            // A remote item with no local copy selects the download-oriented options; a local
            // file, an asset or an already cached remote file goes to the else branch.
            if (item != null && item.isRemote() && !cacheService.hasLocalFile(getCurrentFile())) {
                // The file hasn't been downloaded yet

                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 11,
                            R.string.audio_context_menu_download_and_play);

                    addMenuItemIfMissing(menu, 12,
                            R.string.audio_context_menu_download);
                }
                // Add cancel download option if the item is being downloaded
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                // Add a stream option if the currently shown item isn't currently streaming
                boolean canStream = false;
                String fileName = getCurrentFile();
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(fileName);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused; for example, a CANCELLED or NONE
                    // status offers it.
                    if (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED)
                        canStream = true;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, 14,
                            R.string.audio_context_menu_stream);
                }
                // Add pause if the current track is playing
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16,
                            R.string.audio_context_menu_pause);
                }
                // Add stop option if the current track is playing or paused
                if (isCurrentTrackPlaying() &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17,
                            R.string.audio_context_menu_stop);
                }
            } else {
                // Show play and pause options
                if (audioService == null) {
                    // isCurrentTrackPlaying returns false without a service, so the first
                    // condition is true and audioService.isPlaying is never evaluated here; play
                    // is always offered.
                    if (!isCurrentTrackPlaying() ||
                            !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15,
                                R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17,
                                R.string.audio_context_menu_stop);
                    }
                }
            }
            // Add the rewind option
            if (seekBar != null && seekBar.getProgress() > 0) {
                // Rewind appears only when the seek bar is past 0.
                addMenuItemIfMissing(menu, 18,
                        R.string.audio_context_menu_rewind);
            }
            // Delete menu option
            if (cacheService.hasLocalFile(getCurrentFile())) {
                addMenuItemIfMissing(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu.
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated afresh each time it is created, so the MenuItem fields below always
        // point into the current menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            // Show the share item as a top level item.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove the share item from the options menu
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so it no longer toggles a view of this destroyed activity.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // setIntent makes later getIntent calls, such as the one in onStart, see this intent
            // instead of the one that created the activity.
            setIntent(intent);

            // Check for a new playlist
            Playlist p = Podcast39495_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                // Use the playlist from the latest intent
                playlist = p;
            }
            // Display the track number from the intent.
            int mTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing TRACK_INDEX gives -1, which leaves the current display unchanged even if
            // the playlist was replaced.
            if (mTrackIndex != -1) {
                showTrack(mTrackIndex);
            }
        }
    }

    @Override
    /**
     * Select an item from the options menu for the activity.
     * @param item The selected menu item
     * @return true if the event was handled by the activity so don't pass to to other handlers,
     * false to continue event processing.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Same rewind as context menu id 18: the service restarts at 0 and the saved position
            // of the playlist's current item is cleared.
            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem shownItem = playlist.getCurrentItem();
                        if (shownItem != null)
                            cacheService.setProgress(shownItem.uri, 0);
                    }
                    // Update the seekbar if the displayed track is playing
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            // If the playlist's current index is -1, the no_current_track toast is shown; with no
            // playlist loaded, error_no_playlist is shown instead.
            case R.id.goto_current_track:
                // Display the current track in the playlist.
                boolean hasTrack = false;
                int msgId = R.string.no_current_track;
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        hasTrack = true;
                    }
                } else {
                    msgId = R.string.error_no_playlist;
                }
                // Display a message if the playlist doesn't contain a current track
                if (!hasTrack)
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                return true;

            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Download the file from the internet.
                if (cacheService != null) {
                    // Download the file from the internet
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    // Request the service to start caching.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                return true;

            case R.id.share:
                // Create an intent to share the details of the current file
                String subject = getTitle().toString();
                // Builds "title (details)" from whichever author, artist and date values exist,
                // then appends the uri. Dates that fail to parse are left out. With no playlist,
                // the activity title is shared instead.
                if (playlist != null) {
                    String shareText = "";
                    // Show the name of the current track and the author and artist if possible
                    AudioItem shownItem = playlist.getItem(trackIndex);
                    if (shownItem != null) {
                        String title = shownItem.title;
                        String author = shownItem.artist;
                        String artist = shownItem.artist;
                        String pubDate = shownItem.date;
                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                        if (hasAuthor || hasArtist || hasPubDate) {
                            title += " (";
                            if (hasAuthor) {
                                title += author;
                                // Artist if available
                                if (hasArtist)
                                    title += ", " + artist;
                                // Published date if available
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasArtist) {
                                // Artist if available
                                title += artist;
                                // Published date if available
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        title += ", ";
                                        title += DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            // Published date only
                            else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        shareText = title + " " + shownItem.uri;
                    }
                    subject = shareText;
                }

                // create sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The listening_to string wraps the subject, and the intent goes straight to
                // startActivity without a chooser.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(shareIntent);
                return true;

            case R.id.delete:
                // Delete the currently downloaded file
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    // Request the service to delete the file.
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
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
     * Recomputes goto, download, cancel and delete visibility each time the menu is prepared, also
     * checking downloadsEnabled. So this decides what is finally shown after updateMenuItems or
     * updateGotoItem invalidates the menu.
     */
    @Override
    /**
     * Prepare the options menu before it is displayed. Update the enabled options.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the visibility of the current audio item option
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Example: with the same playlist, current index 3 and displayed index 1, goto is
                // shown; a current index of -1, or displaying index 3, hides it.
                gotoCurrentItem.setVisible(sameList && currentTrack != -1 && currentTrack != trackIndex);
            } else
                gotoCurrentItem.setVisible(false);
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            // Get the current file
            String fileName = getCurrentFile();
            // Check if the item can be downloaded
            AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null &&
                    item.isRemote() && !cacheService.hasLocalFile(fileName);
            // Download option
            if (downloadItem != null) {
                boolean shouldDownload = canDownload && canDownload(fileName);
                downloadItem.setVisible(shouldDownload);
            }
            // Cancel download option
            if (cancelDownloadItem != null) {
                boolean shouldDownload = canDownload && isQueuedOrDownloading(fileName);
                cancelDownloadItem.setVisible(shouldDownload);
            }
            // Delete option
            if (deleteItem != null) {
                boolean shouldDelete = item != null && item.isRemote() && cacheService.hasLocalFile(getCurrentFile());
                deleteItem.setVisible(shouldDelete);
            }
        } else {
            // No playlist loaded currently so no download options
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
        // Only the track index is saved; onStart reloads the playlist from
        // Podcast39495_PlaylistManager.
        super.onSaveInstanceState(outState);
        // Store the index of the track being viewed so it can be restored for screen rotation.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads and shows the track, reads the play mode, binds both services and registers the
     * receivers. It must stay paired with onStop, which undoes the binds and registrations.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Load the current playlist in memory. It may not have been restored from the
        // savedInstanceState.
        if (playlist == null) {
            // An existing playlist, for example one adopted from the service, is kept; only a null
            // one is replaced by the manager's current playlist.
            playlist = Podcast39495_PlaylistManager.getCurrentPlaylist();
        }
        // Display the track info
        if (playlist != null) {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent startIntent = getIntent();
                if (startIntent != null) {
                    int mTrackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
                    if (mTrackIndex != -1)
                        showTrack(mTrackIndex);
                }
            }
        }
        // Get the play mode from the shared preferences.
        playMode = PodcastPreferences.getPlayMode(this);
        // Bind streaming service
        if (!audioConnected && !audioBindRequested) {
            // The audio service is only bound here, not started. BIND_AUTO_CREATE creates it if
            // needed, and startAndBindAudio starts it when playback begins.
            audioBindRequested = true;
            // Create the intent to bind to the existing service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind download service
        if (!cacheConnected && !cacheBindRequested) {
            // The cache service is both started and bound so it keeps running past this binding,
            // and BIND_IMPORTANT raises its priority while bound. If it is already connected, the
            // cache files are reloaded instead, as the connection callback does.
            cacheBindRequested = true;
            // Start and bind the service
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected && cacheService != null) {
            //Load both the general cache and this activity's specific cache data.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39495_cache.dat");
        }
        // Broadcast receiver for updates from audio playback service
        if (audioReceiver == null) {
            // Listen for broadcasts of audio state changes
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Receivers are registered with LocalBroadcastManager, so only broadcasts sent
                // within this app process reach them.
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Broadcast receiver for updates from file downloader
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }
        // Broadcast receiver for updates from cache updates
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Check the seek position is working
        setupSeekBar();

    }

    /**
     * requestSaveCache is given the bound service, which may be null, before the unbind below
     * clears the reference.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the cache
        AudioCacheService.requestSaveCache(this, cacheService);
        // Unbind from the service and the audio player
        if (audioConnected) {
            // The connection flags are reset together with the unbind, so the next onStart binds
            // again.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Unregister broadcast receivers for updates from services
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clear references to UI
        statusText = null;
        // statusText and seekBar are cleared so they are looked up again after a restart; the
        // other view fields keep their references.
        seekBar = null;
    }

    /**
     * Class for receiving progress updates from audio playback service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts. STATE_CHANGED refreshes buttons, blinking and status only
         * when it is for player type 2 and concerns the playlist's current item, which must also
         * be the displayed track. Any other state update resets the bar, shows play and stops the
         * blinker. POSITION_CHANGED moves the bar for the displayed file and saves it,
         * TRACK_CHANGED follows the service, and ERROR shows ERROR while bound.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // Example: the service reports item X while the displayed index equals the
                // playlist's current index and that item isSameAs X, so the update applies.
                // Displaying any other index of the same playlist makes the controls revert to
                // idle.
                AudioItem item = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // Check if the state update is for the displayed track of this playlist.
                boolean samePlaylist = playerType == 2 &&
                        playlist != null &&
                        item != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        item.isSameAs(playlist.getCurrentItem());
                if (!samePlaylist) {
                    resetProgress();
                    updatePlayButtons(false);
                    startBlinking();
                } else {
                    /*
                     * Update buttons for play/pause state
                     */
                    updatePlayButtons(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);
                    /*
                     * Update progress bar from media service
                     */
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // Check the seek position is working
                        setupSeekBar();
                        startBlinking();
                        // If the service is playing then need to update the cache status in case
                        // the download has completed or it is now streaming.
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        showStatus(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        showStatus(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        // If the service is stopped then need to update the cache status in case
                        // the download has completed or it is now streaming.
                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        showStatus(status);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        // If the service is preparing to play then check if a local file existing or if it
                        // needs to be downloaded, and hence show buffering status.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                boolean hasLocal = false;
                                if (cacheService != null) {
                                    hasLocal = cacheService.hasLocalFile(audioItem.uri);
                                }
                                if (!hasLocal) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Update the enabled state of the 'goto current track' menu option.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // The goto option is re-evaluated only when the new state is Playing.
                        updateGotoItem();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                /*
                 * Handle progress updates from audio service
                 */
                // Get the file position
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions for other files are ignored, so another episode's playback never moves
                // this bar; the position is also saved as the resume point.
                if (isCurrentFile(fileName)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    // Update seekBar with the played position
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        // Format and set the current time string in textview
                        String elapsedText = TimeFormatter.format(position);
                        // Update the UI display of the elapsed time
                        setCurrentTimeText(elapsedText);
                    }
                    // Store the position in the cache as well.
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Not used by this activity.
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int mTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Show the new track if necessary
                if (isPlayingPlaylist() && mTrackIndex != trackIndex) {
                    // The service is followed only while it plays this same playlist; a missing
                    // index gives -1, which showTrack ignores.
                    showTrack(mTrackIndex);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Received error trying to prepare and play the file
                if (audioService != null) {
                    // The error status is shown only while the audio service is bound.
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Class for receiving file download progress updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles FileDownloader broadcasts for the displayed file only. PROGRESS updates the
         * text, the progress bar and the menu; CANCELLED and ERROR hide the bar and refresh the
         * menu.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Display download progress message
                // Only update UI if it is for the file currently selected
                String fileName = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    long progressCount = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long fileLength = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // A known total gives an "x of y" message and a progress bar; an unknown total
                    // of 0 gives only the byte count, with no bar update.
                    if (fileLength > 0) {
                        String progress = TimeFormatter.formatProgress(
                                context,
                                progressCount,
                                fileLength,
                                context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progress);
                        // Show a progress bar along with the progress text,
                        // using scaled values for the max and progress
                        int progressCountKB = TimeFormatter.toProgressUnits(progressCount);
                        // Both byte counts are scaled with toProgressUnits before going into the
                        // int-based progress bar. The bar hides itself once progress reaches the
                        // total.
                        int fileLengthKB = TimeFormatter.toProgressUnits(fileLength);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(fileLengthKB);
                            downloadProgress.setProgress(progressCountKB);
                            downloadProgress
                                    .setVisibility(progressCountKB < fileLengthKB ? View.VISIBLE
                                            : View.GONE);
                        }
                    } else {
                        String progress = TimeFormatter.formatProgress(
                                context,
                                progressCount,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progress);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Update download status
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent
                        .getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Also display error details if available
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    // A non-empty error message is shown in the error_message format; otherwise
                    // the generic ERROR status label is shown.
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Class for receiving cache updates
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache-service broadcasts, each only for the displayed file except LOADED, which
         * reacts to the shared cache file or this podcast's cache file. Branches refresh the menu,
         * show the new status and, for a finished download, record DOWNLOADED in the cache.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Refresh the menu options if either this cache loaded or
                // the default audio cache loaded.
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null) {
                    // Only the two cache files that this screen selects and merges trigger a menu
                    // refresh.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast39495_cache.dat"))
                        updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				/*
				 * Update the menu if we are currently
				 * displaying this file.
				 */
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A file entering the downloading state changes which of download and cancel
                // apply, so the menu is refreshed.
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                /*
                 * Hide progress bar and update status hint if we are currently
                 * displaying this file.
                 */
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheItem.CacheStatus.DOWNLOADED);
                    /*
                     * Save the downloaded status to the file cache, with the current
                     * playback position if known.
                     */
                    if (fileName != null && cacheService != null && playlist != null) {
                        // position stays -1 unless the displayed track is the one playing. In that
                        // case the service position is saved together with the DOWNLOADED status,
                        // so the stored resume point matches playback.
                        int position = -1;
                        if (isCurrentTrackPlaying())
                            position = audioService.getPosition();
                        if (position != -1) {
                            cacheService.setProgressWithStatus(fileName, position, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
				/*
				 * Show a message indicating the file was deleted if we are
				 * currently displaying this file.
				 */
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    // The deleted message stays for 4500 ms. After that the status is restored
                    // from the service, as PLAYING or PAUSED, or otherwise from the cache, and the
                    // menu is refreshed.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Reset status text after a delay.
                    if (handler != null)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                /*
                                 * Show the current playback state from the audio service.
                                 */
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        showStatus(CacheItem.CacheStatus.PAUSED);
                                    /*
                                     * If the audio service is neither playing nor paused update
                                     * from the cache item status
                                     */
                                    else {
                                        if (cacheService != null)
                                            showStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                }
                                // No audio service so update from cache
                                else {
                                    if (cacheService != null)
                                        showStatus(cacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    // Show toast message
                    Toast.makeText(Podcast39495_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
				/*
				 * Show a message indicating the download was cancelled if we
				 * are currently displaying this file. Update cancel/download
				 * options
				 */
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    showStatus(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
				/*
				 * Show a message indicating the download failed if we
				 * are currently displaying this file. Update cancel/download
				 * options
				 */
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    // Also display error details if available
                    String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        showStatus(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Check if this status update is for this activity and display the status
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // STATUS_CHANGE carries the file in the FILE extra, unlike the FROM_URI extra used
                // by the other cache broadcasts.
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFile())) {
                    String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusStr != null) {
                        // The status arrives as an enum constant name; valueOf throws
                        // IllegalArgumentException for a string that is not a CacheStatus name.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusStr);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

}
