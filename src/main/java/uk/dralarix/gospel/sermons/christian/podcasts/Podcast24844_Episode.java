/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline copy
 * through two bound services: an audio player service and an audio cache service that keeps a
 * download status and a saved playback position for each URI. onStart loads the playlist, shows
 * the chosen track, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds the services and unregisters the receivers, so service and receiver
 * references can be null between those calls and methods guard against that. The connection
 * callbacks reconcile this screen's playlist with the one the player already holds, and the
 * receivers turn player, position and download events for the displayed URI into seek bar, button,
 * status line and menu changes. Playback requests go out as intents started on the player service,
 * while downloads go straight to the cache service when it is bound and by intent when it is not.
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

public class Podcast24844_Episode extends AndromoActivity
{
    /**
     * Set to true in the static initializer; it gates the download entries in both the context
     * menu and onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled;
    /**
     * Shared across instances; shouldShowAds asks it whether ads are allowed, passing the key
     * "none".
     */
    private static AndromoActivity.AdGate adManager;
    /**
     * Set when a bind to the player service has been issued and cleared in onStop; together with
     * serviceConnected it keeps onStart from binding a second time while a connection is still
     * pending.
     */
    private boolean audioBindPending;
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Set as soon as the cache connection fires, even when the binder's service reference turns
     * out to be null; onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Marks a cache bind in flight so repeated onStart calls before the connection arrives do not
     * bind again.
     */
    private boolean cacheBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Read and flipped by the blink runnable; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean labelVisible;
    /**
     * Last status bar color applied to the controls and header backgrounds; stays unset while
     * applyThemeColors only receives -1.
     */
    private int headerColor;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * These four menu items are captured in onCreateOptionsMenu and are null before the menu
     * exists, so every visibility update checks them first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields from here down are looked up lazily by the helpers that use them; statusText
     * and seekBar are cleared in onStop so they are found again after a restart.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * True only between a successful player connection and onStop or disconnect; startAndBind uses
     * it to skip a redundant bind.
     */
    private boolean serviceConnected;
    /**
     * Starts at -1 and is resolved in onCreate from this podcast's class name; it only feeds the
     * activity name in the analytics label.
     */
    int podcastId = -1;
    /**
     * Index of the episode shown on screen, -1 when none. It is separate from the playlist's
     * current index and from the service's trackIndex, and most checks compare it against one of
     * those. It is saved under "Track" across recreation.
     */
    private int currentTrack = -1;
    private boolean showShare = true;
    /**
     * Play mode used by the play button and context entry 15; defaults to STREAM and is reloaded
     * from the podcast preferences on each onStart.
     */
    private PlayMode playerType;
    /**
     * Used only to post the delayed status restore after a downloaded file is deleted.
     */
    private final Handler handler;
    /**
     * Tint shared by the play and pause icons and the text views; applyThemeColor replaces it, and
     * this default is kept when neither an explicit color nor the theme attribute gives one.
     */
    private int themeColor;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking of the current-time label; started for playing, stopped and preparing
     * states and stopped on pause or destroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-reposting seek bar refresher, started by setupSeekBar while the player is playing.
     */
    private Runnable progressUpdater;

    /**
     * Builds the listeners, service connections and runnables up front; they capture this
     * activity, so they exist before onCreate and survive across start/stop cycles.
     */
    public Podcast24844_Episode() {
        this.playerType = PlayMode.STREAM;
        this.handler = new Handler();
        this.themeColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        // Runs when the player service binds. It reconciles playlists in one of two ways: if this
        // screen already has a playlist, the two are merged or ours is handed over; if not, the
        // service's playlist is adopted when it belongs to this podcast.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries the service through a reference that may already be empty; in
                // that case the callback returns early and serviceConnected stays false.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                if (audioService == null) {
                    return;
                }
                serviceConnected = true;
                // The seek bar can only show the live position once the service is known, so it is
                // set up before the playlist logic.
                setupSeekBar();
                Playlist servicePlaylist;
                if (playlist != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When both describe the same playlist, the service's own instance is
                        // adopted so this screen and the player read the current index and
                        // playback state from one object.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                        } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    } else {
                        // A service with no playlist, or an empty one, simply takes ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // The goto-current-track entry depends on which playlist the service now
                    // holds, so the menu is rebuilt.
                    supportInvalidateOptionsMenu();
                    // If the displayed episode is the playlist's current one and the service is
                    // paused on that same item, blinking stops so the paused state looks the same
                    // as after a Paused broadcast.
                    if (audioService != null && playlist.getCurrentIndex() == currentTrack && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null && current.isSameAs(audioService.getCurrentItem())) {
                            stopBlinking();
                        }
                    }
                } else {
                    // With no local playlist, the service's playlist is adopted only when it is
                    // non-empty, of player type 2, and its activity class name equals this class
                    // or its owner name is contained in this class name; its current track is then
                    // shown.
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String podcastClassName = getClass().getName();
                        if (podcastClassName.equals(servicePlaylist.activityClassName) || podcastClassName.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // The service went away unexpectedly; the reference is dropped so later calls take
                // their unbound paths.
                serviceConnected = false;
                audioService = null;
            }
        };
        // Runs when the cache service binds; it loads the cache data and then refreshes the
        // status, saved position and download menu items for the displayed episode.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                // This local is always true; it serves both as the bound flag and as the true
                // branch of the check below.
                boolean restoredSelection = true;
                cacheBound = restoredSelection;
                if (cacheService != null) {
                    // The shared cache file is loaded first, then this podcast's own file through
                    // loadAndMerge; onStart repeats the same pair when the service is already
                    // bound.
                    cacheService.loadCache("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast24844_cache.dat");
                    AudioItem item;
                    boolean playingThisTrack;
                    if (playlist != null) {
                        item = playlist.getItem(currentTrack);
                        if (item != null) {
                            refreshCacheState(item.uri);
                            // When the player is on this very track, its live position drives the
                            // seek bar, so the saved cache position is restored only in the other
                            // case.
                            playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack ? restoredSelection : false;
                            if (!playingThisTrack) {
                                restoreProgress(item.uri);
                            }
                        }
                        // Download, cancel and delete visibility all depend on cache status, which
                        // is only known from this point.
                        updateDownloadItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheService = null;
            }
        };
        // Each tick flips the current-time label between visible and invisible, making the elapsed
        // time blink; nothing happens before that label has been looked up.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrent != null) {
                    if (labelVisible) {
                        timeCurrent.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrent.setVisibility(View.INVISIBLE);
                    }
                    labelVisible = !labelVisible;
                }
            }
        });
        // Updates the seek bar and time label from the player once a second. It reposts itself
        // only while the service is playing, so a pause or stop ends the loop and a later
        // setupSeekBar starts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (seekBar != null && (audioService != null) && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean displayingThisTrack;
                    boolean playingThisTrack;
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        displayingThisTrack = true;
                    } else {
                        displayingThisTrack = false;
                    }
                    // The seek bar is moved only when the service holds our playlist and is on the
                    // displayed track; for any other track the loop keeps running while playing
                    // but leaves the bar alone.
                    if (!displayingThisTrack || audioService.trackIndex != currentTrack) {
                        playingThisTrack = false;
                    } else {
                        playingThisTrack = true;
                    }
                    if (playingThisTrack) {
                        int newSeekPosition = audioService.getPosition();
                        // A position of zero or less shows as 0:00 rather than going through the
                        // formatter.
                        if (newSeekPosition > 0) {
                            seekBar.setProgress(newSeekPosition);
                            setCurrentTime(TimeFormatter.format(newSeekPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Prefers the cache service's status for the URI and falls back to the given state when the
     * cache is unbound or reports NONE. For example, a cache status of STREAMING with a fallback
     * of PLAYING yields STREAMING, while an unbound cache yields PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String uri, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus service;
        service = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
        if (service != CacheItem.CacheStatus.NONE) {
            return service;
        }
        return fallback;
    }

    /**
     * A color of -1 means "take it from the theme": the toolbar_theme attribute is resolved and
     * its text color becomes the tint, and an attribute value of 0 keeps the previous tint. Any
     * other value is used directly. The tint then goes to the two buttons and five text views,
     * each of which may be absent from the layout.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            themeColor = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeColor));
            }
        } else {
            this.themeColor = themeColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.themeColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.themeColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.themeColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.themeColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.themeColor);
        }
    }

    /**
     * Starting the service before binding keeps it alive after this screen unbinds in onStop. When
     * already connected, only the seek bar is refreshed, since the connection callback that would
     * normally do that will not fire again.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceConnected) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * The same item id can be reached from more than one branch of onCreateContextMenu, so an id
     * already in the menu is not added twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void setStatusState(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state != CacheItem.CacheStatus.STOPPED && state != CacheItem.CacheStatus.READY) {
                statusText.setText(state.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Plays the displayed episode by one of three routes. Assets, local files and live streams are
     * played directly. A downloadable item plays from its cached copy if there is one, is streamed
     * when the mode is STREAM, and otherwise starts a download. Nothing happens for an invalid
     * track index or when there is no playlist.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            AudioItem item;
            // The service gets our playlist and autoplay before the PLAY intent, so the
            // TRACK_INDEX extra refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            item = playlist.getItem(currentTrack);
            if (item != null) {
                if (item.isAsset() || item.isLocalFile() || item.isLiveStream()) {
                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // The start position is taken from the seek bar, which may hold a restored or
                    // user-dragged position; it is also written back to the cache so the saved
                    // position matches where playback starts.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekTo);
                    }
                    setStatusState(CacheItem.CacheStatus.PLAYING);
                    startAndBind(playIntent);
                } else {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        if (cacheService != null) {
                            // A cached copy is always played, whatever the play mode.
                            if (cacheService.hasLocalFile(item.uri)) {
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // STREAMING is shown only when the service is already on this file
                                // and reports that it is streaming; otherwise the status is
                                // PLAYING.
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAndBind(playIntent);
                            } else if (mode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", currentTrack);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // The inverse of the cached case: PLAYING only when the service is
                                // already on this file from a local file, otherwise STREAMING.
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAndBind(playIntent);
                            } else if (canStartDownload(item.uri)) {
                                String uri = item.uri;
                                // An empty URI is ignored silently; missing external storage and a
                                // refused download each raise a toast.
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        if (!cacheService.startDownload(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            // Without the cache service there is no way to know whether a local
                            // copy exists, so the user is told instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points the surrounding container's click handler at
     * the same action, so a tap anywhere on the controls does what the visible icon shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            int visibility;
            if (playing) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton != null) {
            int visibility;
            if (playing) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Refuses when the cache is unbound or the status is QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING; any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canStartDownload(String uri) {
        boolean canDownload;
        if (cacheService == null) {
            canDownload = false;
        } else {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                canDownload = true;
            } else {
                canDownload = false;
            }
        }
        return canDownload;
    }

    /**
     * Makes the given index the displayed episode and fills the screen from its item. An index
     * with no item changes nothing, not even currentTrack. After the texts it refreshes the cache
     * status, duration, saved position, menus and player state, then logs a Show Track event.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                currentTrack = track;
                String title = item.title;
                String description = item.description;
                String dateText = "";
                // A parseable date is shown relative to now at minute resolution with abbreviated
                // units; an unparseable date string is shown as it is.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrack == -1 || playlist == null) {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                } else {
                    // The position text is 1-based: index 0 in a 12-item playlist is formatted
                    // with 1 and 12.
                    String trackInfo = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackInfo);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                // An empty date hides its view entirely rather than showing a blank row.
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by a placeholder string; an empty one is
                    // shown as it is.
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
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
                        artistText.setText("");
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

                // The download progress bar stays visible only while this URI is downloading; the
                // receivers show it again as progress arrives.
                refreshCacheState(item.uri);
                if (getCacheState(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Item durations are in seconds and the seek bar works in milliseconds, so 1800 s
                // gives a maximum of 1,800,000. A duration of zero or less leaves the previous
                // total text and maximum in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // The saved position is restored before syncPlayerState, so a service that is
                // playing this track can then take over the seek bar.
                restoreProgress(item.uri);
                updateGotoItem();
                updateDownloadItems();
                syncPlayerState();

                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Only an active download counts here; a queued one does not, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        return cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True for a queued or active download; used where a cancel entry should also cover downloads
     * that have not started yet.
     */
    private boolean isQueuedOrDownloading(String uri) {
        CacheItem.CacheStatus status;
        if (cacheService == null) {
            return false;
        } else {
            status = cacheService.getStatus(uri);
        }
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A null or empty URI never matches, so the empty string that getCurrentUri returns when there
     * is no item cannot match by accident.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * NONE stands in for "unknown" when the cache service is unbound.
     */
    private CacheItem.CacheStatus getCacheState(String uri) {
        return cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Free text for the status line: download progress, error details, buffering and the deleted
     * notice.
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
     * With the cache unbound the status line is left as it is.
     */
    private void refreshCacheState(String uri) {
        if (cacheService != null) {
            setStatusState(cacheService.getStatus(uri));
        }
    }

    /**
     * A saved position above zero moves the seek bar and label there; zero or no entry resets both
     * to 0:00. Nothing happens while the cache is unbound.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int seekPosition = cacheService.getProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    /**
     * Lazily finds the seek bar; callers still check for null because the layout may not contain
     * one.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Checks playlist identity only, not which track the service is on.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's current index with the displayed track; the service is not
     * consulted.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Stricter than isServicePlayingPlaylist: the service must hold our playlist and be positioned
     * on the displayed track.
     */
    private boolean isPlayingCurrentTrack() {
        boolean result;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Only the track the service is actually on can be paused from here. The cache status is set
     * to PAUSED before the PAUSE intent, so the cache already reflects the pause when the
     * service's broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrack) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int result;
        if (getSeekBar() != null) {
            result = seekBar.getProgress();
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Returns an empty string when there is no playlist or the displayed index has no item;
     * comparisons in the receivers rely on that never equalling a real URI.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            String uri;
            if (item != null) {
                uri = item.uri;
            } else {
                uri = "";
            }
            return uri;
        } else {
            return "";
        }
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
     * The goto item is shown when the service holds our playlist and its current index differs
     * from the displayed track. The menu is rebuilt only when visibility actually changes, so
     * repeated calls cost nothing.
     */
    private void updateGotoItem() {
        if (gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean shouldShow = audioService != null && currentTrack != -1 && isServicePlayingPlaylist() && !isCurrentTrack();

            if (wasVisible != shouldShow) {
                gotoCurrentItem.setVisible(shouldShow);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Download is offered for a downloadable item with no local copy whose status allows a
     * download, cancel while that item is actively downloading, and delete once a local copy
     * exists. An unbound cache or a missing playlist hides all three. The menu is rebuilt once,
     * and only if some visibility changed; onPrepareOptionsMenu repeats this with the
     * downloadEnabled gate.
     */
    private void updateDownloadItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean show = downloadable && canStartDownload(uri);

                if (wasVisible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean show = downloadable && isDownloading(uri);

                if (wasVisible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean show = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentUri());

                if (wasVisible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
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
        }

        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Pulls the current state from the service and applies it the same way a STATE_CHANGED
     * broadcast would. Playing and Stopped take the cache status over the generic one, Paused
     * stops the blink, and Preparing shows "buffering" only for a downloadable item with no known
     * local copy.
     */
    private void syncPlayerState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlinking();
                setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlinking();
                setStatusState(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlinking();
                setStatusState(resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up if needed and returns both it and the label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The seek bar is looked up fresh on every call. A prepared service on the displayed track
     * supplies the maximum, position and total time and starts the once-a-second refresher.
     * Otherwise the position comes from the cache's saved progress, or 0 when that is unknown.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean servicePlaylistDiff;
            boolean isCurrentTrack;
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                servicePlaylistDiff = true;
            } else {
                servicePlaylistDiff = false;
            }

            if (!servicePlaylistDiff || audioService.trackIndex != currentTrack) {
                isCurrentTrack = false;
            } else {
                isCurrentTrack = true;
            }

            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                String timeString;
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    timeString = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timeString = "0:00";
                }
                setCurrentTime(timeString);
                int duration = audioService.getDuration();
                String durationString;
                if (duration > 0) {
                    durationString = TimeFormatter.format(duration);
                } else {
                    durationString = "0:00";
                }
                setTotalTime(durationString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(currentTrack);
                }
                if (cacheService != null && currentItem != null) {
                    int cacheProgress = cacheService.getProgress(currentItem.uri);
                    String timeString;
                    if (cacheProgress > 0) {
                        seekBar.setProgress(cacheProgress);
                        timeString = TimeFormatter.format(cacheProgress);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A user drag seeks the player only when it is on the displayed track, but the label
            // and saved cache position always follow, so a later play starts from the dragged
            // point because startPlayback reads the seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean servicePlaylistDiff = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                        boolean isCurrentTrack = servicePlaylistDiff && audioService.trackIndex == currentTrack;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Pause is shown only when the service is playing the displayed track; in every other
            // case play is shown.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Blinking starts only once the current-time label is known, and the label is made visible at
     * the start so the first tick hides it.
     */
    private void startBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void applyThemeColors(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            headerColor = statusBarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(headerColor);
            }
            LinearLayout infoPane = (LinearLayout) findViewById(R.id.episode_header);
            if (infoPane != null) {
                infoPane.setBackgroundColor(headerColor);
            }
        }
        applyThemeColor(toolbarColor);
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
        return getString(R.string.Podcast24844_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem playlistItem;
        boolean result = true;
        switch (item.getItemId()) {
            case 15:
                // Play uses the preferred mode, while 14 forces streaming whatever the preference.
                startPlayback(playerType);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24844");
                break;
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case 14:
                startPlayback(PlayMode.STREAM);
                Analytics.logEvent("Podcast Episode", "Play", "Podcast24844");
                break;
            // Download without autoplay goes to the bound cache service, or is sent as an intent
            // that starts it when it is not bound.
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Builds a pending intent that replays this playlist at the displayed track. It takes
            // a fresh request code from RequestCodes.next so separate requests get distinct codes,
            // and passes it along with the autoplay flag to the cache service directly or inside
            // the DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    playlistItem = playlist.getItem(currentTrack);
                    if (playlistItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast24844.createPlayPendingIntent(this, playlist, currentTrack, playlistItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(getCurrentUri(), false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast24844");
                    }
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Rewind seeks the player to 0 and clears the saved position of the playlist's current
            // item. The seek bar is reset only when that is also the displayed track.
            case 18:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24844_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            // If inflation yields no view, the stub is hidden so no empty control area is left.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24844");
        }
        // The saved "Track" index is restored here; it is shown now only if a playlist is already
        // present, and otherwise onStart shows it.
        if (bundle != null) {
            currentTrack = bundle.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        // With a playlist but no track, the playlist is refreshed from the playlist manager and
        // the intent's TRACK_INDEX is shown; an absent extra gives -1, which showTrack ignores.
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24844_PlaylistManager.getCurrentPlaylist();
                showTrack(trackToShow);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        setVolumeControlStream(3);
        // -1 makes the tint come from the theme's toolbar attribute.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);

                if (item == null || !item.isDownloadable() || cacheService.hasLocalFile(getCurrentUri())) {
                    if (audioService == null) {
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
                } else {
                    if (downloadEnabled && canStartDownload(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = getCurrentUri();
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded, playing or paused.
                        if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
                            canStream = true;
                        } else {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }

                if (cacheService.hasLocalFile(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShare) {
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

    @Override
    public void onDestroy() {
        // Stops the blink timer so its runnable no longer touches the label after the screen goes
        // away.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast24844_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String summaryText;
        String artistName;
        boolean hasArtist;
        String albumName;
        boolean hasAlbum;
        String dateText;
        Date date;
        boolean result = true;
        switch (item.getItemId()) {
            // The options entries repeat several context entries: cancel, delete, download, rewind
            // and stop behave as ids 13, 19, 12, 18 and 17 do there.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Jumps the display to the playlist's current track; a playlist with no current index,
            // or no playlist at all, produces a toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex == -1) {
                        summaryText = getString(R.string.no_current_track);
                        Toast.makeText(this, summaryText, Toast.LENGTH_LONG).show();
                    } else {
                        showTrack(playingIndex);
                    }
                } else {
                    summaryText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, summaryText, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.rewind:
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Shares "title (artist, album, date) uri", keeping only the parts that are present;
            // for example, a title "Ep 5" with only an album "Series" gives "Ep 5 (Series) uri".
            // Without a playlist the activity title is shared; the text is wrapped in the
            // listening_to string and sent as plain text.
            case R.id.share:
                summaryText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(currentTrack);
                    if (currentAudioItem != null) {
                        summaryText = currentAudioItem.title;
                        artistName = currentAudioItem.artist;
                        albumName = currentAudioItem.album;
                        dateText = currentAudioItem.date;
                        hasArtist = artistName != null && artistName.length() > 0;
                        hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = dateText != null && dateText.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            summaryText = summaryText + " (";

                            if (hasArtist) {
                                summaryText = summaryText + artistName;
                                if (hasAlbum) {
                                    summaryText = summaryText + ", " + albumName;
                                }
                                if (hasDate) {
                                    // Dates are shared in an abbreviated absolute form, not the
                                    // relative form shown on screen, and an unparseable date is
                                    // left out.
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        summaryText = summaryText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                summaryText = summaryText + albumName;
                                if (hasDate) {
                                    date = DateParser.parse(dateText);
                                    if (date != null) {
                                        summaryText = summaryText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                date = DateParser.parse(dateText);
                                if (date != null) {
                                    summaryText = summaryText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            summaryText = summaryText + ")";
                        }
                        summaryText = summaryText + " ";

                        summaryText = summaryText + currentAudioItem.uri;
                    }
                    title = summaryText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                break;
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();

                gotoCurrentItem.setVisible(isSamePlaylist && playingIndex != -1 && playingIndex != currentTrack);
            }
        }

        if (downloadEnabled && (cacheService != null && playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean downloadable = item != null && item.isDownloadable() && !cacheService.hasLocalFile(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && canStartDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentUri()));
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

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast24844_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int i = intent.getIntExtra("TRACK_INDEX", -1);
                    if (i != -1) {
                        showTrack(i);
                    }
                }
            }
        }
        playerType = PodcastPreferences.getPlayMode(this);

        // The player is only bound here, not started; startAndBind starts it when playback is
        // requested.
        if (!serviceConnected && !audioBindPending) {
            audioBindPending = true;
            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            // The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
            // running after this screen unbinds in onStop.
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24844_cache.dat");
        }

        if (audioReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent within this app
            // process reach these receivers.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Called before the player connection arrives it only finds the seek bar; the connection
        // callback calls it again with the service.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSaveCache(this, cacheService);

        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            audioBindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            cacheService = null;
        }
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
        statusText = null;
        seekBar = null;
    }

    /**
     * Handles downloader events for the displayed URI only: progress updates the status text and
     * progress bar, while cancel and error reset the status, hide the bar and refresh the menu
     * items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    // With a known total, both the text and the bar are updated, and the bar hides
                    // once progress reaches the total; an unknown total (0) gives a byte-count
                    // message only.
                    if (total > 0) {
                        String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressText);
                        // Both long byte counts are converted to int units because ProgressBar
                        // only takes int values.
                        int progressKb = TimeFormatter.toProgressUnits(progress);
                        int totalKb = TimeFormatter.toProgressUnits(total);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            downloadProgress.setVisibility(progressKb >= totalKb ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        String progressText = TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressText);
                    }
                    updateDownloadItems();
                }
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                } else {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                            String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                            // A supplied error text is shown wrapped in the error_message string;
                            // without one, the generic ERROR label is used.
                            if (errorMessage != null && errorMessage.length() > 0) {
                                String fullErrorMessage = context.getString(R.string.error_message, errorMessage);
                                setStatusMessage(fullErrorMessage);
                            } else {
                                setStatusState(CacheItem.CacheStatus.ERROR);
                            }
                            hideDownloadProgress();
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes player broadcasts. STATE_CHANGED updates the controls only when it concerns this
     * screen's displayed track. POSITION_CHANGED moves the seek bar and saved position for the
     * displayed file, and TRACK_CHANGED follows the player to a new track when it holds our
     * playlist. NOW_PLAYING_TEXT_CHANGED is ignored, and ERROR shows the error status while the
     * service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentTrack;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Applies only when the player type is 2, the broadcast item equals the playlist's
                // current item, and that item is the displayed track; any other state change
                // resets the seek bar, shows play and starts blinking.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == currentTrack && audioItem.isSameAs(playlist.getCurrentItem())) {
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        isCurrentTrack = true;
                    } else {
                        isCurrentTrack = false;
                    }
                    updatePlayPauseButtons(isCurrentTrack);
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        startBlinking();
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
                        setStatusState(status);
                        updateGotoItem();
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        CacheItem.CacheStatus status = resolveCacheState(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
                        setStatusState(status);
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(currentTrack);
                            // "Buffering" is shown only for a downloadable item with no known
                            // local copy; local playback skips the message.
                            if (playlistItem != null && playlistItem.isDownloadable() && (cacheService == null || !cacheService.hasLocalFile(playlistItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlinking();
                }
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                    if (isCurrentFile(filename)) {
                        int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        if (getSeekBar() != null) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                        if (cacheService != null) {
                            // The live position is also saved in the cache, so reopening this
                            // episode resumes from here.
                            cacheService.setProgress(filename, seekPosition);
                        }
                    }
                } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                        int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                        // The display follows the player only when it holds our playlist and moved
                        // to a different index; an index without an item is ignored by showTrack.
                        if (isServicePlayingPlaylist() && newTrackIndex != currentTrack) {
                            showTrack(newTrackIndex);
                        }
                    } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) && audioService != null) {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                }
            }
        }
    }

    /**
     * Routes cache broadcasts for the displayed URI: load and download events refresh the menu
     * items, completion records DOWNLOADED, deletion shows a notice and later restores the real
     * status, and cancel, error and status-change events update the status line.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String mapName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen loads trigger a menu refresh.
                if (mapName != null && (mapName.equals("audio_cache.dat") || mapName.equals("Podcast24844_cache.dat"))) {
                    updateDownloadItems();
                }
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                        updateDownloadItems();
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    // A completed download and an item that was already cached are handled alike:
                    // the progress bar is hidden, the menu items and status are refreshed, and the
                    // cache records DOWNLOADED.
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadItems();
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // -1 means no service is on this track. The status is then set without
                            // overwriting the saved position.
                            int seekPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (seekPosition != -1) {
                                cacheService.setProgressWithStatus(filename, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(filename, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The deleted notice stays for 4500 ms. Then the status comes from the
                            // player if it is playing or paused, and otherwise from the cache, and
                            // the menu items are refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusState(cacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusState(cacheService.getStatus(getCurrentUri()));
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast24844_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadItems();
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            String fullErrorMessage = context.getString(R.string.error_message, errorMessage);
                            setStatusMessage(fullErrorMessage);
                        } else {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadItems();
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // This action carries the URI under the FILE extra, not FROM_URI, and the new
                    // status as an enum name.
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                    if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                        String cacheStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (cacheStatus != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(cacheStatus);
                            setStatusState(status);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Play tap: starts playback in the preferred mode and logs a Play event.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            startPlayback(playerType);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24844");
        }
    }

    /**
     * Pause tap: pauses only when the service is on the displayed track.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    static {
        // Downloads are enabled for every instance, and a single ad gate is shared by all of them.
        downloadEnabled = true;
        adManager = new AndromoActivity.AdGate();
    }
}
