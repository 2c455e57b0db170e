/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, cancel or delete it. Playback runs in AudioService and download state, saved positions
 * and cached files live in AudioCacheService; the activity binds to both in onStart and unbinds in
 * onStop, so either service field can be null at any moment and nearly every method checks it.
 * Local broadcasts from the audio service, the file downloader and the cache service drive the
 * status text, seek bar, play/pause buttons and menu items. The episode on screen is always
 * playlist item trackIndex, and getCurrentUri turns that index into the key used for every cache
 * lookup and broadcast match.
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

public class Podcast39665_Episode extends AndromoActivity {

    /**
     * Static switch shared by all instances; when false, the download entries are left out of the
     * context menu and the download, cancel and delete options are hidden in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One gate object shared by every instance of this screen; shouldShowAds asks it with the key
     * "none" each time ads are considered.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Stays -1 until onCreate looks up this screen's index by its fixed class name; loadTrack puts
     * the resulting activity name into the "Show Track" analytics event.
     */
    int sourceId = -1;

    /**
     * Index into playlist of the episode shown; -1 means nothing loaded yet. Only loadTrack
     * changes it, and only when the playlist really has an item at the new index. It is saved as
     * "Track" in onSaveInstanceState.
     */
    private int trackIndex = -1;

    /**
     * When true the share item is forced onto the action bar with its icon; when false it is
     * removed from the options menu.
     */
    private boolean shareEnabled = true;

    /**
     * Replaced in onStart by the user preference. playEpisode only consults it for a remote
     * episode with no local copy: STREAM plays it over the network, any other mode starts a
     * download instead.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created during activity construction, so its runnables run on that thread; the DELETED
     * broadcast uses it to restore the status text after a delay.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint; applyColorScheme replaces it unless the toolbar theme attribute cannot be
     * resolved.
     */
    private int tintColor = Color.WHITE & 0xDFFFFFFF;

    /**
     * Both listeners are reused: updatePlayPauseButtons swaps them on buttonsView so a tap on the
     * button area plays or pauses to match the button currently shown.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * These four menu items are looked up in onCreateOptionsMenu and stay null until the menu is
     * first built, which is why every method that toggles them checks for null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Views below are found lazily on first use and cached; onStop clears statusText and seekBar
     * so they are looked up again after the next start.
     */
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int headerColor;
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    /**
     * Flipped on each blink tick so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible;

    /**
     * audioBindRequested is set as soon as a bind is issued and serviceConnected only when the
     * connection arrives; together they keep onStart and startAndBindAudioService from binding
     * twice while a connection is pending. onStop resets both.
     */
    private AudioService audioService;
    private boolean serviceConnected;
    private boolean audioBindRequested;
    private Playlist playlist;

    /**
     * On connection the activity's playlist and the service's playlist are reconciled, so the
     * screen either adopts what the service is already playing or hands its own playlist over.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If the binder's reference yields no service, the callback returns early and
            // serviceConnected stays false.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceConnected = true;

            // Run first so the seek bar reflects the service's state even when the branches below
            // change nothing.
            setupSeekBar();

            // With a playlist of our own: an empty service gets ours; an identical list is
            // replaced by the service's instance so its current index and playbackState are the
            // live ones; a different list is pushed only when the service is not preparing,
            // playing or paused, so running playback of another list is left alone.
            if (playlist != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                    } else if (loadedPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                            loadedPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                            loadedPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // Rebuilds the options menu now that audioService is set, so onPrepareOptionsMenu
                // can recompute the go-to-current-track item.
                supportInvalidateOptionsMenu();

                // If the service is paused on the very item shown here, the time display starts
                // blinking straight away, the same as after a Paused state broadcast.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    final AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (item.isSameAs(currentItem)) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is adopted only if it is
                // non-empty, belongs to player type 2 and its owner name matches this class, and
                // then the service's current track is loaded.
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null &&
                        loadedPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String playlistName = Podcast39665_Episode.this.getClass().getName();
                    // contains also accepts an owner name that is only part of the class name: for
                    // a class name ending in Podcast39665_Episode, an owner name of Podcast39665
                    // passes.
                    if (playlistName.equals(loadedPlaylist.ownerName) || playlistName.contains(loadedPlaylist.ownerName)) {
                        playlist = loadedPlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service process goes away unexpectedly; onStop clears the same
            // fields when unbinding normally.
            serviceConnected = false;
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    /**
     * On connection the shared cache file is selected and this podcast's cache file is merged into
     * it, then the status line, saved position and cache menu items are refreshed for the episode
     * on screen.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheConnected = true;

            if (audioCacheService != null) {
                // The same select-then-merge pair runs in onStart when the cache is already
                // connected, so both entry points see the same cache contents.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39665_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);
                        // When the audio service is already on this track, setupSeekBar shows its
                        // live position; restoring the saved value here would overwrite that with
                        // an older one.
                        boolean isPlayingThisTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex;
                        if (!isPlayingThisTrack) {
                            restoreCachedProgress(item.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each run flips the current-time text between visible and invisible; when the text view has
     * not been found yet the tick changes nothing, not even the flag.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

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
        return getString(R.string.Podcast39665_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The gate decides per call; the "none" key is passed unchanged on every check.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected final boolean isHomeActivity() {
        return true;
    }

    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        // A background of -1 means no colour was supplied, so the layout's own backgrounds are
        // kept; otherwise both the controls bar and the header take it and headerColor remembers
        // it.
        if (backgroundColor != -1) {
            headerColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(headerColor);
            }
        }

        // Runs even when the background is kept, so the tint always follows the latest text
        // colour.
        applyColorScheme(textColor);
    }

    @Override
    public final void loadAds() {
        // The superclass loads its ads first, then a banner is placed into the content ad area of
        // this layout.
        super.loadAds();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    /**
     * The cache status wins unless it is NONE or the cache is unbound; for example a DOWNLOADED
     * episode keeps showing DOWNLOADED while playing instead of the default PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        final CacheItem.CacheStatus result = audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (result != CacheItem.CacheStatus.NONE) {
            return result;
        } else {
            return defaultStatus;
        }
    }

    /**
     * Picks one tint and applies it to the play and pause icons and to the five text views of the
     * controls; each view is optional and silently skipped when absent.
     */
    private void applyColorScheme(int textColor) {
        // -1 means no color given: take it from the toolbar theme
        if (textColor == Color.WHITE) {
            // Color.WHITE is the int -1, which is what onCreate passes. When the toolbar theme
            // attribute resolves to 0 nothing changes and tintColor keeps its earlier value.
            final int colorTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorTheme));
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * startService runs before binding so the service keeps running after this screen unbinds in
     * onStop; if a connection already exists, only the seek bar is refreshed.
     */
    private void startAndBindAudioService(Intent serviceIntent) {
        startService(serviceIntent);

        if (!serviceConnected) {
            audioBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Context menu ids are fixed small numbers matched in onContextItemSelected; the check keeps
     * an id from being added twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        final boolean itemExists = menu.findItem(itemId) != null;
        if (!itemExists) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the line rather than showing a label; every other status shows its
     * own label text.
     */
    private void updateStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Three routes, chosen by the item: local files and assets play directly; remote non-live
     * items play from the cache copy if one exists, else stream or download depending on playMode;
     * live streams and any other kind fall through without action. An out-of-range trackIndex does
     * nothing.
     */
    private void playEpisode(PlayMode playMode) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // The playlist is handed to the service before the PLAY intent, so the TRACK_INDEX
                // extra refers to this screen's list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                final AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isAsset()) {
                        final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        // The seek bar position becomes the start point and is also stored in the
                        // cache, so a later visit resumes from it.
                        int seekPos = getSeekPosition();
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(item.uri, seekPos);
                        }
                        updateStatusText(CacheItem.CacheStatus.PLAYING);

                        startAndBindAudioService(serviceIntent);
                    } else if (!item.isLiveStream() && item.isRemote()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.hasLocalFile(item.uri)) {
                                final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekPos = getSeekPosition();
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
                                audioCacheService.setProgress(item.uri, seekPos);
                                // A cached episode shows STREAMING only while the service is
                                // already streaming this very file; otherwise it shows PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                    updateStatusText(CacheItem.CacheStatus.STREAMING);
                                } else {
                                    updateStatusText(CacheItem.CacheStatus.PLAYING);
                                }

                                startAndBindAudioService(serviceIntent);
                            } else {
                                if (playMode == PlayMode.STREAM) {
                                    final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                    int seekPos = getSeekPosition();
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPos);
                                    audioCacheService.setProgress(item.uri, seekPos);
                                    // The reverse case: an uncached episode shows PLAYING only if
                                    // the service is already playing this file from local storage,
                                    // else STREAMING.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
                                        updateStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else {
                                        updateStatusText(CacheItem.CacheStatus.STREAMING);
                                    }

                                    startAndBindAudioService(serviceIntent);
                                } else {
                                    if (canDownload(item.uri)) {
                                        final String fromUri = item.uri;
                                        if (fromUri != null && fromUri.length() > 0) {
                                            boolean cacheAvailable = StorageUtils.isExternalStorageAvailable();

                                            if (cacheAvailable) {
                                                audioCacheService.setProgress(item.uri, getSeekPosition());

                                                // A false return means the cache service refused the
                                                // download; the user sees a toast and no state
                                                // changes here.
                                                final boolean result = audioCacheService.startDownload(fromUri, true);
                                                if (!result) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                // Without external storage no download is attempted
                                                // at all.
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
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
    }

    /**
     * atPlayingTrack true shows pause, hides play and makes a tap on the button area pause; false
     * does the opposite. Buttons are looked up on demand, so this works before onCreate's lookups
     * are reused.
     */
    private void updatePlayPauseButtons(boolean atPlayingTrack) {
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
            if (atPlayingTrack) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(atPlayingTrack ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(atPlayingTrack ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false when unbound, or when the status is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        } else {
            final CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            return status != CacheItem.CacheStatus.QUEUED &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING;
        }
    }

    /**
     * Fills every part of the screen for one playlist item and then syncs with the services. A
     * missing playlist or item leaves the screen and trackIndex untouched.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                final String title = item.title;
                final String description = item.description;
                String dateText = "";
                // A parseable date is shown relative to now in abbreviated form with minute
                // resolution; an unparseable one is shown as the raw text; a missing or empty one
                // hides the date line.
                if (item.date != null && item.date.length() > 0) {
                    final Date date = DateParser.parse(item.date);
                    final Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                String trackText;
                if (trackIndex == -1 || playlist == null) {
                    trackText = null;
                } else {
                    // Shown one-based: index 0 in a 12-item list gives the arguments 1 and 12.
                    trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                }
                if (textView != null) {
                    if (trackText != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if (dateText != null &&
                        dateText.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (description != null) {
                    if (textView != null) {
                        textView.setText(description);
                    }
                } else {
                    if (textView != null) {
                        textView.setText(getString(R.string.no_description));
                    }
                }

                textView = (TextView) findViewById(R.id.artist_heading);
                View separator = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                final String artist = "";

                if (artist.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);

                // Any progress bar left from a previous episode is hidden unless this episode is
                // downloading right now.
                if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds while the bar counts milliseconds, so 90 seconds gives a
                // maximum of 90000. A duration of 0 or less leaves the old maximum and total time.
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Must follow setMax, since a progress bar clamps progress to its maximum and a
                // position beyond the old maximum would be cut short.
                restoreCachedProgress(item.uri);

                updateGoToCurrentTrackItem();
                updateCacheMenuItems();
                
                // Runs last so the play state, blinking and status from the service override the
                // cache-only status set above.
                syncPlaybackState();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", title);
            }
        }
    }

    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        } else {
            return audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        } else {
            final CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
            return status == CacheItem.CacheStatus.QUEUED ||
                    status == CacheItem.CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Null or empty input is never current. Because getCurrentUri returns an empty string when no
     * item is loaded, nothing matches before a track is shown.
     */
    private boolean isCurrentFile(String file) {
        if (file != null && file.length() > 0) {
            if (file.equals(getCurrentUri())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Unbound cache reads as NONE, the same value used for unknown items.
     */
    private CacheItem.CacheStatus getCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(fromUri);
        } else {
            return CacheItem.CacheStatus.NONE;
        }
    }

    /**
     * Shows raw text, used for messages such as buffering or download progress that have no status
     * label.
     */
    private void setStatusMessage(final String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * With the cache unbound the old text stays.
     */
    private void refreshStatus(String currentUri) {
        if (audioCacheService != null) {
            final CacheItem.CacheStatus status = audioCacheService.getStatus(currentUri);
            updateStatusText(status);
        }
    }

    /**
     * Saved progress of 0 or less resets the bar to the start.
     */
    private void restoreCachedProgress(String currentUri) {
        // Without the cache service the bar and time are left exactly as they are.
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(currentUri);
            if (seekPosition > 0 &&
                    getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(final String totalTimeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTimeString);
        }
    }

    private void setCurrentTimeText(final String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }

    /**
     * Callers check the return for null and then use the seekBar field directly, which this call
     * has filled.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares with the playlist's own current index, which follows the service only after the
     * service's playlist instance has been adopted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Needs both the same playlist and the service's track index equal to the one shown.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Acts only when the service is on this screen's track. The cache is marked PAUSED before the
     * PAUSE intent so the stored status is already right when broadcasts arrive.
     */
    private void pausePlayback() {
        if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            final Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Returns 0 when the bar is not in the layout, so playback then starts at the beginning.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }
        return seekPos;
    }

    /**
     * Empty string, not null, when nothing is loaded; cache lookups and broadcast matches both
     * rely on this key.
     */
    private String getCurrentUri() {
        String result = "";
        if (playlist != null) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39665_activity_title);

        // The controls layout is swapped into the stub before any control is looked up; NO_ID
        // keeps the inflated view from taking the stub's id. If inflation yields nothing the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause keep fixed click listeners, while the surrounding button area gets its
        // listener from updatePlayPauseButtons; all three open the context menu on long press.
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

        // The lookup only runs once per instance, since sourceId is no longer -1 afterwards.
        if (sourceId == -1) {
            sourceId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39665");
        }

        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent. onStart loads this index once it has
            // fetched the playlist, because it reloads any trackIndex other than -1.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39665_PlaylistManager.getCurrentPlaylist();
                loadTrack(newTrackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 is Color.WHITE, so the tint is taken from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * Caches the items that other methods toggle later; onPrepareOptionsMenu then sets their
     * visibility each time the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The superclass may add its own entries; the ones below are added only if missing.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist the menu gets only its header title.
        if (audioCacheService != null &&
                playlist != null) {

            final AudioItem item = playlist.getItem(trackIndex);

            // Remote episode without a local copy: download, cancel, stream, pause and stop are
            // offered as the cache and playback state allow.
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    // 11: download and play, 12: download
                    addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                final CacheItem.CacheStatus status = getCacheStatus(getCurrentUri());
                // Streaming is offered only when the cache status is none of STREAMING,
                // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, e.g. NONE or CANCELLED.
                if (status != CacheItem.CacheStatus.STREAMING &&
                        status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED &&
                        status != CacheItem.CacheStatus.PLAYING &&
                        status != CacheItem.CacheStatus.PAUSED) {
                    addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack is checked first, so audioService is known to be bound
                // before isPlaying is called.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // With the service unbound, isPlayingCurrentTrack is false, so the negation
                    // short-circuits and play is always offered without touching audioService.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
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

            if (seekBar != null) {
                // Rewind only appears once the bar has moved away from the start.
                if (seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete is offered for any episode with a local copy, whichever branch above was
            // taken.
            if (audioCacheService.hasLocalFile(getCurrentUri())) {
                addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handlers that return directly skip the analytics call at the end; those that break (stream,
     * play, and download-and-play when the item exists) log a "Play" event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code per call keeps this PendingIntent from being merged
                        // with an earlier one for another track.
                        final int REQUEST_CODE = RequestCodes.next();

                        PendingIntent pendingIntent = Podcast39665.pendingPlayIntent(this, playlist, trackIndex, audioItem.title, REQUEST_CODE);

                        // When bound, the cache service is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent with autoplay and the pending play
                        // intent as extras, which starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12: // download
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13: // cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case 14: // stream
                playEpisode(PlayMode.STREAM);
                break;
            case 15: // play
                // Unlike the stream entry, play follows the user's play-mode preference, so an
                // uncached episode may be downloaded instead.
                playEpisode(playMode);
                break;
            case 17: // stop
                if (isPlaylistActive()) {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 16: // pause
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case 18: // rewind
                // Rewinds whatever the service is playing in this playlist and clears the saved
                // position of the playlist's current item; the bar here resets only if the service
                // is on the track shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null &&
                            playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case 19: // delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        Analytics.logEvent("Podcast Episode", "Play", "Podcast39665");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service holds this playlist, that playlist
        // has a current index, and it differs from the episode shown.
        if (goToCurrentTrackItem != null) {
            if (playlist != null &&
                    audioService != null) {
                final boolean isNowPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(isNowPlaylist &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download appears for a remote episode without a local copy that canDownload accepts,
        // cancel for one queued or downloading, and delete for a remote episode that has a local
        // copy.
        if (downloadsEnabled &&
                audioCacheService != null &&
                playlist != null) {
            String currentUri = getCurrentUri();
            boolean isMediaPlayerTrack = false;
            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote() && !audioCacheService.hasLocalFile(currentUri)) {
                isMediaPlayerTrack = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isMediaPlayerTrack && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isMediaPlayerTrack && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.hasLocalFile(getCurrentUri()));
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
    public void onNewIntent(Intent intent) {
        // The newest playlist from the manager replaces the current one when it exists; a missing
        // TRACK_INDEX extra keeps the episode already shown.
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast39665_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                loadTrack(newTrackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    final int currentTrackIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, which the user is told by toast.
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.download:
                // Same split as in the context menu: direct call when bound, otherwise a DOWNLOAD
                // intent without autoplay.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUri(), false);
                } else {
                    final Intent newIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(newIntent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentUri());
                } else {
                    final Intent newIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    newIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(newIntent);
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    final Intent newIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(newIntent);
                }
                return true;
            case R.id.rewind:
                // Identical to the context menu's rewind: service to 0, saved progress of the
                // current item cleared, bar reset only for the track shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null &&
                            playlist != null) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            case R.id.share:
                // The text starts from the activity title and, with an item, becomes "title
                // (artist, album, date) uri"; parts missing are left out, e.g. album only gives
                // "title (album) uri". An unparseable date is dropped from the brackets.
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        final boolean haveArtist = artist != null && artist.length() > 0;
                        final boolean haveAlbum = album != null && album.length() > 0;
                        final boolean haveDate = date != null && date.length() > 0;
                        if (haveArtist || haveAlbum || haveDate) {
                            title += " (";
                            if (haveArtist) {
                                title += artist;
                                if (haveAlbum) {
                                    title += ", " + album;
                                }
                                if (haveDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                title += album;
                                if (haveDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        title += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    title += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        shareText = title + " ";
                        shareText += audioItem.uri;
                    }
                    // With a playlist but no item, shareText is still empty and becomes the title.
                    title = shareText;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built title is wrapped in the listening_to string before sending as plain
                // text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);
        // trackIndex is the only state kept across recreation; the playlist is fetched again in
        // onStart.
        outBundle.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist comes from the shared manager when this screen has none; a kept trackIndex
        // wins over the intent's TRACK_INDEX extra.
        if (playlist == null) {
            playlist = Podcast39665_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    }
                }
            }
        }

        // Read on every start, so a preference changed on the preferences screen applies when
        // returning here.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started; it is started later by
        // startAndBindAudioService when playback begins.
        if (!serviceConnected && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound so it outlives this binding; BIND_IMPORTANT
        // raises the service's priority while bound. When already connected, the cache files are
        // selected and merged again instead.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheConnected && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39665_cache.dat");
            }
        }

        // Each receiver is registered once per start, since onStop unregisters it and nulls the
        // field.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Has no effect until the audio service is bound; onServiceConnected calls it again then.
        setupSeekBar();
    }

    /**
     * Configures the bar from the service when it has prepared this screen's track, otherwise from
     * the saved cache position, and then installs the drag listener and the play/pause buttons.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistTrack = playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex;
            // A prepared service on another track does not count; its position would not belong to
            // this episode.
            if (audioService.isPrepared() && isPlaylistTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPos = audioService.getPosition();

                // if playing podcast, show resume and current time
                if (seekPos > 0) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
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
                    // Starts the once-a-second refresh only while playing; a paused track shows
                    // one fixed position.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem audioItem;
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioCacheService != null &&
                        audioItem != null) {
                    int seekPos = audioCacheService.getProgress(audioItem.uri);
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    // Without the cache service or an item only the bar is reset; the time text is
                    // left as it was.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int newPosition, boolean fromUser) {
                    // Only user drags act: the service seeks when it is on this track, and the
                    // position is stored in the cache either way. Nothing is stored while the
                    // audio service is unbound.
                    if (fromUser) {
                        if (audioService != null) {

                            boolean isPlaylistTrack = playlist != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex;
                            if (isPlaylistTrack) {
                                audioService.seekTo(newPosition);
                            }

                            setCurrentTimeText(TimeFormatter.format(newPosition));

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), newPosition);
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

            // Pause is shown only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isPlaylistTrack);
        }
    }

    /**
     * Both blink helpers do nothing without a blinker; stopBlinking also needs the time view so it
     * can make the text visible again after the last tick.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved before the binding is dropped, while audioCacheService still refers
        // to the bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Flags are reset with the unbind so onStart issues a fresh bind next time.
        if (serviceConnected) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheConnected) {
            unbindService(cacheServiceConnection);
            cacheConnected = false;
            cacheBindRequested = false;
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

        // Cleared so the next start looks these views up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Puts the bar at 0 and the time at "0:00"; the text is set even when the bar is missing.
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
     * Applies the service's current state to buttons, blinking, progress and status; it matches
     * the STATE_CHANGED broadcast handling but reads the state directly and does not check which
     * track the service is on.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlinking();

                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();

                CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();

                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                updateStatusText(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    final AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Buffering is shown only for a remote episode with no local copy, or when
                        // the cache cannot be asked.
                        if (item.isRemote() &&
                                (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * While playing, updates the bar every second from the service position if the service is on
     * this track; once the service stops playing, the repost stops. Nothing is posted when the bar
     * or service is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null &&
                    audioService != null &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {

                boolean isPlaylistTrack = playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == trackIndex;
                if (isPlaylistTrack) {
                    int seekPos = audioService.getPosition();
                    if (seekPos > 0) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Stopped before the superclass tears down the activity so no blink tick runs afterwards.
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Turns playback broadcasts into screen updates, acting on state only when they concern the
     * episode shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerTypeValue = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // The broadcast counts as this episode only if it comes from player type 2, the
                // playlist's current index is the shown track, and the broadcast item matches the
                // playlist's current item.
                boolean atPlayingTrack = playerTypeValue == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem());

                if (atPlayingTrack) {
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();

                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                        updateStatusText(status);
                        updateGoToCurrentTrackItem();
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        CacheItem.CacheStatus status = CacheItem.CacheStatus.PAUSED;
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                        updateStatusText(status);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                } else {
                    // Any other player or track resets the bar, shows play and stops blinking.
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Position updates for other files are ignored; matching ones move the bar and are
                // saved as the episode's progress.
                if (isCurrentFile(file)) {
                    int seekInSeconds = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekInSeconds);
                        setCurrentTimeText(TimeFormatter.format(seekInSeconds));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, seekInSeconds);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackNr = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when it plays this playlist and
                // the track differs from the one shown.
                if (isPlaylistActive() && trackNr != trackIndex) {
                    loadTrack(trackNr);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows byte-level progress of downloads for the episode shown and restores the status on
     * cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())) {

                    final long progressBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0L);

                    // With a known total, both counts are converted to progress units for the bar,
                    // which stays visible while progress is below the total and hides when they
                    // are equal.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        final int progressAmount = TimeFormatter.toProgressUnits(progressBytes);
                        final int totalAmount = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalAmount);
                            downloadProgress.setProgress(progressAmount);
                            downloadProgress.setVisibility(progressAmount < totalAmount ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // An unknown or zero total shows only the bytes received, without the bar.
                        setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())
                        ) {
                    updateStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        fromUri.equals(getCurrentUri())
                        ) {
                    final String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // A message from the downloader is shown inside the error string; without
                        // one the generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        updateStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    /**
     * Looks the bar up on demand so it works before any progress broadcast has cached it.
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
     * The item is shown when the service plays this playlist, a track is loaded and the playlist's
     * current track differs from it; the menu is rebuilt only when visibility actually changes.
     */
    private void updateGoToCurrentTrackItem() {
        if (goToCurrentTrackItem != null) {
            final boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean newVisible = audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistActive() &&
                    !isCurrentTrack();

            if (isVisible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility after cache events; cancel here depends
     * only on an active download, and the menu is rebuilt once, only if any item changed.
     */
    private void updateCacheMenuItems() {
        boolean invalidate = false;
        if (audioCacheService != null &&
                playlist != null) {
            String currentUri = getCurrentUri();
            boolean isMediaPlayerTrack = false;
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote() && !audioCacheService.hasLocalFile(currentUri)) {
                isMediaPlayerTrack = true;
            }

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean newVisibility = isMediaPlayerTrack && canDownload(currentUri);
                if (isVisible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    invalidate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean newVisibility = isMediaPlayerTrack && isDownloading(currentUri);
                if (isVisible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    invalidate = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean newVisibility = item != null && item.isRemote() && audioCacheService.hasLocalFile(getCurrentUri());
                if (isVisible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reacts to cache events; apart from LOADED, every branch ignores events whose URI is not the
     * episode shown.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this screen selects and merges trigger a menu
                    // refresh.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast39665_cache.dat")) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateCacheMenuItems();
                        updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        if (audioCacheService != null &&
                                playlist != null) {
                            // The player position is stored together with the DOWNLOADED status.
                            // -1 means the audio service is not on this track, and then only the status is
                            // set.
                            int progress;
                            if (isPlayingCurrentTrack()) {
                                progress = audioService.getPosition();
                            } else {
                                progress = -1;
                            }
                            if (progress != -1) {
                                audioCacheService.setProgressWithStatus(fromUri, progress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));

                        // keep the "deleted" status visible for a while before showing the playback status again
                        if (handler != null) {
                            // After 4.5 seconds the line returns to PLAYING or PAUSED from the
                            // service, otherwise to the cache status; the menu is refreshed at
                            // that time too.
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
                                                updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    }

                                    updateCacheMenuItems();
                                }
                            }, 4500L);
                        }

                        // The toast appears at once, alongside the temporary deleted status.
                        Toast.makeText(Podcast39665_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            updateStatusText(CacheItem.CacheStatus.ERROR);
                        }
                        updateCacheMenuItems();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentUri())) {
                        final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (statusName != null) {
                            // The status arrives as an enum constant name and is shown with its
                            // label; the menu is refreshed because the status decides which items
                            // apply.
                            final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            updateStatusText(status);
                            updateCacheMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays with the user's play mode, so an uncached remote episode may be downloaded instead,
     * and logs a "Play" event either way.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast39665");
        }
    }

    /**
     * Pauses only when the service is on the track shown; otherwise the tap does nothing.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }
}
