/*
 * Shows one podcast episode taken from a playlist and lets the user play, pause, stream, download
 * or delete it. The screen binds to AudioService for playback and to AudioCacheService for
 * download status and saved positions, and it listens to local broadcasts from the audio service,
 * the file downloader and the cache service to keep the status label, seek bar, play/pause buttons
 * and menus current. The shared state is the playlist, trackIndex and the two service references;
 * loadTrack is the one path that puts a track on screen. onStart binds the services and registers
 * the receivers, and onStop saves the cache, unbinds and unregisters, so service calls only take
 * effect between those two callbacks.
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

public class Podcast24866_Episode extends AndromoActivity {

    /**
     * Read when building the context menu and the options menu; while true, download entries may
     * be offered for remote episodes. Nothing in this class reassigns it, and being static it is
     * shared by every instance.
     */
    private static boolean downloadEnabled = true;

    /**
     * One gate shared by all instances; shouldShowAds asks it whether ads may show, passing the
     * key "none".
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Index of the episode on screen, or -1 when none is loaded. loadTrack assigns it only after
     * the playlist returns an item for that index, so an invalid index leaves the previous episode
     * showing. onCreate also restores it from the "Track" key that onSaveInstanceState writes. It
     * is compared against audioService.trackIndex to decide whether the service is on this
     * episode.
     */
    private int trackIndex = -1;
    /**
     * Stays -1 until onCreate looks up this podcast's activity index; loadTrack uses it to build
     * the analytics event name.
     */
    int podcastId = -1;

    /**
     * Playlist being browsed. It comes from Podcast24866_PlaylistManager in onStart or
     * onNewIntent, and onServiceConnected may swap it for the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;

    // Replaced by the user's preference in onStart().
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop; the null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Set in onCreate, which runs before onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Used to restore the real status label a few seconds after a "Deleted" message.
     */
    private final Handler handler = new Handler();

    /**
     * While true, onCreateOptionsMenu keeps the share item and shows it as an action; when false
     * the item is removed.
     */
    private boolean showShare = true;
    /**
     * Background colour of the controls bar and the episode header, stored when applyThemeColors
     * receives a toolbar colour other than -1.
     */
    private int layoutColor;
    /**
     * Fallback accent colour, used when the toolbar theme attribute cannot be resolved;
     * applyThemeColors(int) overwrites it whenever it is given or resolves a colour.
     */
    private int accentColor = -0x20000001;

    /**
     * These views are looked up lazily and cached. buttonsView is the container whose click
     * listener switches between play and pause in updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * seekBar and statusText are set back to null in onStop, so the next lookup finds the current
     * view instances.
     */
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ProgressBar downloadProgress;

    // Menu items
    private MenuItem gotoCurrentItem;
    /**
     * Filled in by onCreateOptionsMenu; they stay null until the menu is built, which is why every
     * visibility update checks them for null first.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * serviceConnected becomes true only once onServiceConnected gets a non-null service.
     * bindPending stops onStart from requesting a second bind while the first is outstanding.
     * titleVisible holds the phase of the blinking time label.
     */
    private boolean serviceConnected;
    private boolean bindPending;
    private boolean titleVisible;

    /**
     * One instance of each listener is reused, so updatePlayPauseButtons can swap the container's
     * listener without allocating.
     */
    private final Podcast24866_Episode.PlayClickListener playListener = new Podcast24866_Episode.PlayClickListener();
    private final Podcast24866_Episode.PauseClickListener pauseListener = new Podcast24866_Episode.PauseClickListener();

    /**
     * Null whenever the activity is not bound; onStop and onServiceDisconnected both clear it.
     */
    private AudioService audioService;
    /**
     * Bridges the bind result into this activity and decides which playlist the service and the
     * screen share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service; if that reference is empty the method
            // returns and the activity stays unconnected.
            ServiceBinder sb = (ServiceBinder) iBinder;
            audioService = (AudioService) sb.serviceRef.get();
            if(audioService == null) {
                return;
            }
            serviceConnected = true;

            // Runs first so the seek bar reflects whatever the service already plays before the
            // playlist is reconciled below.
            refreshSeekBar();
            // With a playlist of our own, the code either adopts the service's equal playlist or
            // installs ours. It installs ours only if the service has none, has an empty one, or
            // holds another list in a state other than Preparing, Playing or Paused. A service
            // busy on another list keeps it.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Service already on our playlist — adopt it silently.
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                               servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
                               servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // Service is idle on another playlist. Replace it.
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the value this screen also sends as PLAYER_TYPE in
                        // every play intent, and the same value is checked when adopting a
                        // playlist and when filtering STATE_CHANGED broadcasts.
                        audioService.playerType = 2;
                    }
                    // else: service is actively playing a different list — leave it alone.
                } else {
                    // The service has no playlist or an empty one, so ours is handed over
                    // unconditionally.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current item and download items depend on the service's playlist, so
                // the menu is rebuilt after reconciling.
                supportInvalidateOptionsMenu();
                // Only blink if the service is currently paused on this episode.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused) {
                    // Both the playlist's current index and the service's current item must match
                    // this episode; an index match alone could point at a different item.
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        // stopBlink starts blinkTimer, so the elapsed-time label flashes while the
                        // service is paused on this episode.
                        stopBlink();
                    }
                }
            } else {
                // No playlist yet: adopt the service's playlist if it belongs to this activity.
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist yet, the service's playlist is taken over only if it is
                // non-empty, was set by player type 2, and its activityClassName equals this class
                // name or its ownerName occurs within this class name; loadTrack then shows the
                // service's current index.
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String myName = Podcast24866_Episode.this.getClass().getName();
                    if (myName.equals(servicePlaylist.activityClassName) || myName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect every service check falls back to the not-playing path until a
            // new connection arrives.
            serviceConnected = false;
            audioService = null;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindPending;
    private AudioCacheService audioCacheService;
    /**
     * Connects to the cache service, chooses the cache files and then brings this episode's
     * status, saved position and menu items up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder sb = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            // cacheBound is set even when the reference is empty, so onStop still unbinds this
            // connection.
            cacheBound = true;
            if (audioCacheService != null) {
                // The shared cache file is selected first and this podcast's own cache file is
                // merged into it; onStart repeats the same pair when the service is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24866_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The status label is set from the cache. The saved position is applied
                        // only when the audio service is not on this exact track; otherwise the
                        // live position from refreshSeekBar and progressUpdater must not be
                        // overwritten.
                        updateCacheStatus(item.uri);
                        boolean serviceActiveOnThis = isServiceOnThisPlaylist() &&
                                audioService.trackIndex == trackIndex;
                        if (!serviceActiveOnThis) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label. titleVisible starts false, so the first tick hides
     * the label and flips the flag to true, the second shows it again, and so on until the timer
     * is stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Podcast24866_Episode.this.timeCurrentText != null) {
                Podcast24866_Episode.this.timeCurrentText.setVisibility(Podcast24866_Episode.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast24866_Episode.this.titleVisible = !Podcast24866_Episode.this.titleVisible;
            }
        }
    });

    /**
     * Returns the cache status for the given file, or the supplied
     * fallback when the cache has no entry.
     */
    private CacheItem.CacheStatus resolveStatus(String fileUri,
                                                CacheItem.CacheStatus fallback) {
        // Example: the cache reports DOWNLOADED, so that is returned; with no cache service, or a
        // NONE entry, the caller's fallback such as PLAYING is returned.
        CacheItem.CacheStatus cached = audioCacheService != null
                ? audioCacheService.getStatus(fileUri)
                : CacheItem.CacheStatus.NONE;
        return cached != CacheItem.CacheStatus.NONE ? cached : fallback;
    }

    /**
     * Applies the accent colour to the themed views on this screen.
     * Pass -1 to resolve the colour from the toolbar theme.
     */
    private void applyThemeColors(int accentColorInt) {
        // A value of -1 asks for the colour to come from the toolbar_theme attribute; if the
        // attribute is 0 the stored accentColor is reused. Any resolved or given colour becomes
        // the new accentColor.
        int color;
        if (accentColorInt == -1) {
            // Auto-resolve from toolbar_theme
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = color;
            } else {
                color = accentColor;
            }
        } else {
            color = accentColorInt;
            accentColor = color;
        }
        // Transport buttons
        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        // SRC_IN replaces every opaque pixel of the icon with the accent colour, keeping only its
        // shape.
        if (playIcon != null) playIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        // Time labels
        TextView tc = (TextView) this.findViewById(R.id.time_current);
        if (tc != null) tc.setTextColor(color);
        TextView st = (TextView) this.findViewById(R.id.status_text);
        if (st != null) st.setTextColor(color);
        TextView tt = (TextView) this.findViewById(R.id.time_total);
        if (tt != null) tt.setTextColor(color);
        // Episode header texts
        TextView track = (TextView) this.findViewById(R.id.track_text);
        if (track != null) track.setTextColor(color);
        TextView date = (TextView) this.findViewById(R.id.date_text);
        if (date != null) date.setTextColor(color);
    }

    /**
     * Starts the service and binds only when not already connected; when connected, the seek bar
     * is refreshed right away because no onServiceConnected will follow.
     */
    private void bindAudioService(Intent audioIntent) {
        // startService() keeps the service running after the activity unbinds.
        startService(audioIntent);
        if (!serviceConnected) {
            bindPending = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshSeekBar();
        }
    }

    /**
     * STOPPED and READY clear the label rather than show text; every other status shows its own
     * label from getLabel.
     */
    private void setStatusState(CacheItem.CacheStatus state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheStatus.STOPPED ||
                state == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Skips ids already present, so the same action is never listed twice in the context menu.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleRes);
        }
    }

    /**
     * Local files, assets and live streams are sent straight to the service. Remote items play
     * from the cache when a copy exists, stream in STREAM mode, or otherwise start a download.
     * Items that fit none of these branches do nothing. Each play path sends the seek bar position
     * as SEEK_TO and stores it as the cached progress, both in milliseconds.
     */
    private void playEpisode(PlayMode playMode) {
        // Nothing happens without a playlist or when trackIndex is outside it, for example -1
        // before any track is loaded.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // Make the service use our playlist before any play action
        if (audioService != null) {
            // The service receives our playlist and autoplay before the PLAY intent arrives, so
            // the intent's track index refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) return;

        if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                    null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // Example: the seek bar stands at 90000, so the service is asked to start 90 seconds
            // in and 90000 is saved as this file's progress.
            int seekTo = getSeekProgress();
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(item.uri, seekTo);
            }
            setStatusState(CacheItem.CacheStatus.PLAYING);
            bindAudioService(serviceIntent);
        } else if (!item.isLiveStream() && item.isRemote()) {
            // Remote episode that hasn't been cached yet — mode determines whether
            // to stream immediately or download first then play.
            if (audioCacheService == null) {
                // The remote paths below need the cache service both to find a local copy and to
                // start a download, so without it the user only sees a toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // File already in the local cache: play it from there.
            if (audioCacheService.hasLocalFile(item.uri)) {
                // A cached copy is played through the same PLAY intent; the only difference is the
                // status label chosen next.
                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                        null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);
                // STREAMING is shown only if the service's current item is this file and it
                // reports streaming; otherwise PLAYING.
                CacheItem.CacheStatus cachedState = (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                        ? CacheItem.CacheStatus.STREAMING
                        : CacheItem.CacheStatus.PLAYING;
                setStatusState(cachedState);
                bindAudioService(serviceIntent);
                return;
            }
            // STREAM mode plays the remote URI directly without waiting for a download.
            if (playMode == PlayMode.STREAM) {
                // Start streaming immediately.
                Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                        null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekProgress();
                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                audioCacheService.setProgress(item.uri, seekTo);
                // The inverse of the cached case: PLAYING only if the service's current item is
                // this file and it plays a local file, otherwise STREAMING.
                CacheItem.CacheStatus streamState = (audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile())
                        ? CacheItem.CacheStatus.PLAYING
                        : CacheItem.CacheStatus.STREAMING;
                setStatusState(streamState);
                bindAudioService(serviceIntent);
                return;
            }
            // Download first, then play
            if (!canDownload(item.uri)) return;
            // Download-first mode. canDownload already returned early for items that are queued,
            // downloading, downloaded or playing; an empty URI or missing external storage also
            // stops here, the latter with a toast.
            String audioUrl = item.uri;
            if (audioUrl == null || audioUrl.length() <= 0) return;
            if (!StorageUtils.isExternalStorageAvailable()) {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                return;
            }
            // The position is stored before the download starts, so the cache entry already holds
            // it.
            audioCacheService.setProgress(item.uri, getSeekProgress());
            // Unlike the menu Download actions, which pass false, this call passes true as the
            // second argument; a false return only shows a toast.
            if (!audioCacheService.startDownload(audioUrl, true)) {
                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When both views exist, exactly one of play and pause is visible, and the container's click
     * listener is switched to match so tapping anywhere in it does the visible action.
     */
    private void updatePlayPauseButtons(boolean isMusicPlaying) {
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
            buttonsView.setOnClickListener(isMusicPlaying ? pauseListener : playListener);
        }

        if (isMusicPlaying) {
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: status QUEUED, DOWNLOADING, DOWNLOADED or PLAYING gives false; NONE, PAUSED,
     * STREAMING, CANCELLED or ERROR gives true. Without a cache service the answer is false.
     */
    private boolean canDownload(String strUrl) {
        if(audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(strUrl);
        return status != CacheItem.CacheStatus.QUEUED &&
               status != CacheItem.CacheStatus.DOWNLOADING &&
               status != CacheItem.CacheStatus.DOWNLOADED &&
               status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Puts one episode on screen: title, position in list, date, description, cache status and
     * saved progress. It then refreshes the menus and finally syncs with the live service state,
     * which may overwrite the status and seek bar just set from the cache.
     */
    private void loadTrack(int trackIndex) {
        if(playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if(item == null) {
            return;
        }

        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;

        // A parsable date becomes a relative span measured against now with minute resolution and
        // abbreviated units; an unparsable date is shown as its raw string, and a missing one
        // hides the date view.
        String date = "";
        if(item.date != null && item.date.length() > 0) {
            Date itemDate = DateParser.parse(item.date);
            Date now = new Date();
            if(itemDate != null) {
                date = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView titleView = (TextView)findViewById(R.id.title_text);
        if(titleView != null) {
            titleView.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex == -1 || playlist == null) {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        } else {
            // Example: trackIndex 0 in a 12-item playlist formats x_of_y with 1 and 12, because
            // the display is one-based.
            String track = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackText != null) {
                trackText.setText(track);
                trackText.setVisibility(View.VISIBLE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date == null || date.length() <= 0) {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        } else {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText.setText(description == null ? getString(R.string.no_description) : description);
        }

        // No artist is shown for podcast episodes, so the artist views stay hidden.
        String artist = "";
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        if (artist.length() <= 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }

            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }

            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        } else {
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

        // Status comes first so the progress bar check below reads the same cache state.
        updateCacheStatus(item.uri);

        // Hide progress bar only if nothing is actively downloading for this file.
        if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING) {
            // A running download keeps its progress bar; for any other status, including NONE when
            // the cache is unbound, the bar is hidden.
            hideDownloadProgress();
        }

        // Example: a duration of 1800 seconds sets the seek bar max to 1800000, the same
        // millisecond unit that the service and the cache use for positions. A duration of 0 or
        // less keeps the previous max and total text.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
            if(getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }
        // The order matters: cached progress first, then menus, and last syncPlayerState, so live
        // service state wins over saved values.
        updateProgressFromCache(item.uri);
        updateGotoMenuItem();
        // Re-run so Download/Stream visibility reflects the new track's audio URL
        updateMenuItems();
        syncPlayerState();

        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    /**
     * Reports only DOWNLOADING, not QUEUED; updateMenuItems uses it for Cancel while
     * onPrepareOptionsMenu uses isQueuedOrDownloading.
     */
    private boolean isDownloading(String strUrl) {
        if(audioCacheService == null) {
            return false;
        }

        return audioCacheService.getStatus(strUrl) == CacheItem.CacheStatus.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String strUrl) {
        if(audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(strUrl);
        return status == CacheItem.CacheStatus.QUEUED ||
               status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * A null or empty URI never matches, so a broadcast without a file cannot match the "" that
     * getCurrentFileUri returns when no track is loaded.
     */
    private boolean isCurrentFile(String strUri) {
        return strUri != null && strUri.length() > 0 && strUri.equals(getCurrentFileUri());
    }

    private CacheItem.CacheStatus getCacheStatus(String strUri) {
        return audioCacheService != null ? audioCacheService.getStatus(strUri) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Set a plain text status message (no CacheStatus mapping).
     * Used for transient messages like "Buffering" and "Deleted".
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
     * Without a cache service the label keeps whatever it showed before.
     */
    private void updateCacheStatus(String strUrl) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(strUrl));
        }
    }

    /**
     * A saved progress of 0 or less resets the seek bar and time label to the start.
     */
    private void updateProgressFromCache(String fileUrl) {
        // Without a cache service nothing changes. If the progress is positive but no seek bar is
        // found, resetProgress still writes "0:00" to the time label.
        if (audioCacheService != null) {
            int progressMs = audioCacheService.getProgress(fileUrl);
            if (progressMs > 0 && getSeekBar() != null) {
                seekBar.setProgress(progressMs);
                setCurrentTimeText(TimeFormatter.format(progressMs));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTime);
        }
    }

    /**
     * Callers check this getter for null and then use the seekBar field directly, relying on the
     * lookup it just cached.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True when the service holds our playlist, whatever track it is on.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Adds the requirement that the service's track index equals the one on screen; the service
     * may be playing, paused or stopped.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
    }

    /**
     * Looks only at the playlist's own current index, not at the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * The condition matches isPlayingThisTrack, so other tracks or playlists are never paused from
     * here. The cache entry is marked PAUSED before the PAUSE intent is sent to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            // Mark the cache entry as paused before asking the service to pause.
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUri(),
                        CacheItem.CacheStatus.PAUSED);
            }
            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Returns milliseconds, or 0 when the seek bar cannot be found, so playback then starts at the
     * beginning.
     */
    private int getSeekProgress() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Returns the URI/path of the current track, or "" if unavailable.
     * All cache lookups use this URI as key.
     */
    private String getCurrentFileUri() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                return item.uri;
            }
        }

        return "";
    }

    private void hideDownloadProgress() {
        if(downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if(downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Visible when the service is on our playlist and the playlist's current track differs from
     * the one shown; the menu is invalidated only when visibility actually flips.
     */
    private void updateGotoMenuItem() {
        if(gotoCurrentItem != null) {
            boolean wasVisible = gotoCurrentItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 &&
                    isServiceOnThisPlaylist() && !isCurrentTrack();

            if(wasVisible != shouldBeVisible) {
                gotoCurrentItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * hasRemoteUrl means a remote episode with no local copy yet. Download needs that plus
     * canDownload, Cancel needs it plus isDownloading, and Delete needs a remote episode that does
     * have a local copy. Without a cache service or playlist all three are hidden.
     * onPrepareOptionsMenu recomputes these values, with downloadEnabled and
     * isQueuedOrDownloading, whenever the invalidated menu is rebuilt.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean hasRemoteUrl = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.hasLocalFile(fileUri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean shouldBeVisible = hasRemoteUrl && canDownload(fileUri);
                if (wasVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = hasRemoteUrl && isDownloading(fileUri);
                if (wasVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean shouldBeVisible = currentItem != null && currentItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri());
                if (wasVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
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

        // Invalidating only on change avoids rebuilding the menu on every progress broadcast,
        // since FileDownloaderReceiver calls this for each PROGRESS update.
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected final void applyThemeColors(int toolbarColor, int accentColor) {
        // A toolbar colour of -1 leaves both backgrounds untouched; the accent is passed on, where
        // -1 triggers resolution from the theme.
        if (toolbarColor != -1) {
            layoutColor = toolbarColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(layoutColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(layoutColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        // Reports this screen as a home activity to the base class.
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        // Returns the class list from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24866_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner goes into contentAdLayout; onCreate also loads a banner into the same layout
        // directly.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 that onCreateContextMenu adds. Cases that break
     * instead of returning fall through to the analytics event at the end: 11 when an item exists,
     * 14 and 15.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 11: {      // Download and play
                if (playlist != null) {
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing an earlier one built from an equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24866.createPlayPendingIntent(this,
                                playlist, trackIndex, current.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(
                                    getCurrentFileUri(), false, true, playIntent);
                        } else {
                            // When the cache service is not bound, the same download request
                            // travels as an intent to AudioCacheService instead.
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Reached when there is no playlist or no item, so no download starts and no
                // analytics event is logged.
                return true;
            }
            case 12: {      // Download
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 13: {      // Cancel download
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            case 14:       // Stream now
                playEpisode(PlayMode.STREAM);
                break;
            case 15:       // Play
                playEpisode(playMode);
                break;

            case 16: {      // Pause
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                return true;
            }

            case 17: {      // Stop
                if (isServiceOnThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            // The service seeks to 0 and the saved progress of the playlist's current item is
            // cleared; that item can differ from the one on screen. The seek bar is reset only
            // when the service is on this very track.
            case 18: {      // Rewind
                if (isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            case 19: {      // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24866");
        return true;
    }

    /**
     * Inflates the controls, wires play and pause, registers context menus and resolves the
     * podcast index; the track itself is loaded here only if a playlist is already present,
     * otherwise onStart loads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24866_activity_title);

        // The stub is replaced by episode_controls; with NO_ID the inflated view keeps the id from
        // its own layout.
        ViewStub episodeControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (episodeControlsStub != null) {
            episodeControlsStub.setLayoutResource(R.layout.episode_controls);
            episodeControlsStub.setInflatedId(View.NO_ID);
            View episodeControls = episodeControlsStub.inflate();
            if (episodeControls == null) {
                episodeControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playListener);
            // Long-pressing play, pause or their container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if(podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866");
        }

        if(savedInstanceState != null) {
            // A restored index is loaded immediately only if a playlist exists; otherwise onStart
            // loads the stored index once the playlist is fetched.
            trackIndex = savedInstanceState.getInt("Track");
            if(playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // TRACK_INDEX from the launching intent is used only when nothing was restored.
        if(playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if(intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24866_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 resolves the accent from the toolbar theme before any explicit colour
        // arrives.
        applyThemeColors(-1); // auto-resolve accent from toolbar_theme
    }

    /**
     * Lists only the actions that make sense for the current cache and playback state. Without a
     * cache service or playlist only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null || playlist == null) return;

        AudioItem currentItem = playlist.getItem(trackIndex);
        // hasRemoteUrl is true for a remote episode without a local copy; local files and
        // downloaded episodes take the simpler play, pause and stop branch.
        boolean hasRemoteUrl = currentItem != null && currentItem.isRemote() &&
                !audioCacheService.hasLocalFile(getCurrentFileUri());

        // Local / already-downloaded items: simple play/pause/stop only
        if (!hasRemoteUrl) {
            if (audioService == null) {
                // With no service, isPlayingThisTrack is false, so the condition is settled before
                // audioService.isPlaying is evaluated and Play is added.
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                if (!isPlayingThisTrack() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                // Pause appears only while the service is playing this track; Stop also appears
                // while it is paused here.
                if (isPlayingThisTrack() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {

        // Remote episode: Download only when the setting is on
        if (downloadEnabled && canDownload(getCurrentFileUri())) {
            // Both download actions appear together, subject to downloadEnabled and canDownload.
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        // Cancel covers queued as well as running downloads.
        if (isQueuedOrDownloading(getCurrentFileUri())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
        }

        // Stream — hidden while streaming, downloading, downloaded, playing or paused
        boolean canStream = false;
        // Example: status NONE, QUEUED, CANCELLED or ERROR offers Stream; STREAMING, DOWNLOADING,
        // DOWNLOADED, PLAYING or PAUSED hides it.
        if (audioCacheService != null) {
            CacheItem.CacheStatus pendingStatus = audioCacheService.getStatus(getCurrentFileUri());
            canStream = pendingStatus != CacheItem.CacheStatus.STREAMING &&
                        pendingStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        pendingStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        pendingStatus != CacheItem.CacheStatus.PLAYING &&
                        pendingStatus != CacheItem.CacheStatus.PAUSED;
        }
        if (canStream) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }

        // Pause — only shown when actively playing
        if (isPlayingThisTrack() && audioService.isPlaying()) {
            // isPlayingThisTrack being true guarantees audioService is non-null, so the isPlaying
            // call that follows in the condition is reached only with a bound service.
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        }

        // Stop — shown when the service is playing or paused on this track
        if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }

        } // end remote items block

        // Rewind — shown when the seek bar has a position
        if (seekBar != null && seekBar.getProgress() > 0) {
            // The seekBar field may be null after onStop until a lookup runs again, in which case
            // Rewind is omitted.
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        // Delete cached file — only if actually exists in cache
        if (audioCacheService.hasLocalFile(getCurrentFileUri())) {
            // Delete is offered whenever a local copy exists, whichever branch above ran.
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // These references let updateMenuItems and updateGotoMenuItem change visibility later
        // without another findItem.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The inflated menu is handed to the base class's own createOptionsMenu for the final
        // result.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The blink timer is stopped before teardown so it no longer toggles the label.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        if(newIntent != null) {
            // setIntent makes later getIntent calls, such as in onStart, read the new TRACK_INDEX.
            setIntent(newIntent);

            // The playlist is replaced only when the manager has one, and a TRACK_INDEX of -1
            // keeps the episode currently shown.
            Playlist updatedPlaylist = Podcast24866_PlaylistManager.getCurrentPlaylist();
            if(updatedPlaylist != null) {
                playlist = updatedPlaylist;
            }

            int track = newIntent.getIntExtra("TRACK_INDEX", -1);
            if(track != -1) {
                loadTrack(track);
            }
        }
    }

    /**
     * Preferences and Share set an intent and break to startActivity at the end; every other
     * handled item returns true directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if(audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            // Manual download — no autoplay.
            case R.id.download:
                if(audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the playlist's current track, or shows a toast when the playlist has none
            // or there is no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }

            case R.id.rewind: {
                // Same as the context menu Rewind: seek to 0, clear the saved progress of the
                // playlist's current item, and reset the seek bar only if the service is on this
                // track.
                if(isServiceOnThisPlaylist()) {
                    audioService.seekTo(0);

                    // Rewind also rewinds the saved progress
                    if(audioCacheService != null && playlist != null) {
                        AudioItem current = playlist.getCurrentItem();
                        if(current != null) {
                            audioCacheService.setProgress(current.uri, 0);
                        }
                    }
                    if(getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }
            case R.id.share: {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // Without a playlist the activity title is shared. With a playlist but no item the
                // text is empty. Example: title "Ep 1", artist "A", album "" and a parsable date
                // give "Ep 1 (A, <formatted date>) " followed by the URI. An unparsable date alone
                // gives "Ep 1 () " followed by the URI.
                String text = getTitle().toString();
                if (playlist != null) {
                    text = "";
                    AudioItem current = playlist.getItem(trackIndex);
                    if (current != null) {
                        String title = current.title;

                        String sub_title = current.artist;
                        if (sub_title == null) sub_title = "";

                        String centrePeice = current.album;
                        if (centrePeice == null) centrePeice = "";

                        String last_item = current.date;
                        if (last_item == null) last_item = "";

                        boolean got_sub_title = sub_title.length() > 0;
                        boolean got_centrePiece = centrePeice.length() > 0;
                        boolean got_last_item = last_item.length() > 0;
                        if (got_sub_title || got_centrePiece || got_last_item) {
                            title += " (";
                            if (got_sub_title) {
                                title += sub_title;
                                if (got_centrePiece) {
                                    title += ", " + centrePeice;
                                }
                                if (got_last_item) {
                                    Date itemDate = DateParser.parse(last_item);
                                    if (itemDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (got_centrePiece) {
                                title += centrePeice;
                                if (got_last_item) {
                                    Date itemDate = DateParser.parse(last_item);
                                    if (itemDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (got_last_item) {
                                Date itemDate = DateParser.parse(last_item);
                                if (itemDate != null) {
                                    title += DateUtils.formatDateTime(this, itemDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        text = title + " ";
                        text += current.uri;
                    }
                }

                // The assembled text is placed into the listening_to string before it is sent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                break;
            }
            case R.id.stop: {
                if(isServiceOnThisPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every dynamic item each time the menu is prepared. Goto-current appears only when
     * the service holds our playlist, its current index is not -1 and differs from the shown
     * track. Download items require downloadEnabled, a bound cache and a playlist.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(gotoCurrentItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentItem.setVisible(false);
            } else {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isPlaylist && current != -1 && current != trackIndex);
            }
        }

        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean hasRemoteUrl = currentItem != null && currentItem.isRemote() &&
                    !audioCacheService.hasLocalFile(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(hasRemoteUrl && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasRemoteUrl && isQueuedOrDownloading(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(currentItem != null && currentItem.isRemote() && audioCacheService.hasLocalFile(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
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
        // Read back under the same key in onCreate.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the episode, reads the play mode, binds both services, registers the three receivers
     * and refreshes the seek bar. Each step is guarded so that a repeated onStart without an
     * onStop binds and registers nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stored trackIndex takes priority over the intent's TRACK_INDEX, so a restored or
        // already chosen episode is not replaced by the launch extra.
        if(playlist == null) {
            playlist = Podcast24866_PlaylistManager.getCurrentPlaylist();
        }
        if(playlist != null) {
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if(intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if(track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user comes
        // back.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, not started; bindAudioService starts it when
        // playback is requested.
        if (!serviceConnected && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, and BIND_IMPORTANT raises its priority
        // while this activity holds the binding.
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // startService() keeps the service running after the activity unbinds.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When already bound, no onServiceConnected will follow, so the cache files are
            // selected again here.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24866_cache.dat");
        }

        if(audioServiceReceiver == null) {
            // Actions from the audio service, handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // File downloader progress
        if(fileDownloaderReceiver == null) {
            // Download progress actions, handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Cache service changes
        if(audioCacheReceiver == null) {
            // Cache service actions, handled by AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if(audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Does nothing until audioService is set; onServiceConnected calls it again once the bind
        // completes.
        refreshSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs before the reference is cleared below, so the cache service reference still reaches
        // the save request.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (serviceConnected) {
            // The connection flags are reset together so the next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            bindPending = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
            audioCacheService = null;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Dropping these view references makes the next use look them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Sets the seek bar to 0 if one is found, and always writes "0:00" to the time label.
     */
    private void resetProgress() {
        if(getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }


    /**
     * Re-finds the seek bar on every call. When the service has prepared this track it shows the
     * live position and duration and, while playing, schedules progressUpdater one second later;
     * otherwise it shows the cached position. It installs a new change listener and sets the
     * play/pause buttons.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) return;

        boolean isOnOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isOurTrack = isOnOurPlaylist && audioService.trackIndex == trackIndex;

        if (audioService.isPrepared() && isOurTrack) {
            // The max is the service's duration in milliseconds, replacing the estimate that
            // loadTrack derived from item.duration.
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
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not playing this track — show saved position from cache
            AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
            // Without a cache service or item the seek bar goes to 0 but the time label keeps its
            // text.
            if (audioCacheService != null && item != null) {
                int progress = audioCacheService.getProgress(item.uri);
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

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags act. The service seeks only when it is on this track; otherwise
                // the new position is just shown and saved, and playEpisode later sends it as
                // SEEK_TO through getSeekProgress.
                if (fromUser && audioService != null) {
                    Playlist pl = playlist;
                    if (pl != null && pl.isSamePlaylist(audioService.getPlaylist()) &&
                            audioService.trackIndex == trackIndex) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                    // Keep the seek position in the cache for resuming later.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Pause is shown only when the service is playing and on this track.
        updatePlayPauseButtons(audioService.isPlaying() && isOurTrack);
    }

    /**
     * Starts blinkTimer, so the time label flashes; it is called when playback is paused.
     */
    private void stopBlink() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinkTimer and makes the label visible again, so the label never stays hidden after
     * blinking; it is called for playing, stopped and preparing states.
     */
    private void startBlink() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Uses the mode from preferences, whereas the context menu's Stream action forces
            // STREAM.
            playEpisode(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24866");
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling using the service's current state. The buttons here
     * follow audioService.isPlaying() alone, while refreshSeekBar also requires the service to be
     * on this track.
     */
    private void syncPlayerState() {
        if(audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing) {
            refreshSeekBar();
            startBlink();
            // The cache status, such as DOWNLOADED, wins over the PLAYING fallback.
            setStatusState(resolveStatus(getCurrentFileUri(),
                    CacheItem.CacheStatus.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            stopBlink();
            setStatusState(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            startBlink();
            setStatusState(resolveStatus(getCurrentFileUri(),
                    CacheItem.CacheStatus.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            // Show "Buffering" while a remote file that isn't cached is loading.
            startBlink();
            // Buffering is shown only for a remote item without a local copy; otherwise the label
            // is left as it was.
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote() &&
                        (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Redraws the seek bar once a second while the service plays this track. It reschedules itself
     * only while playing, so a paused service gets one final update and the loop then ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops at once when the view is gone or the activity is unbound.
            if (Podcast24866_Episode.this.seekBar == null || audioService == null) return;
            if (!audioService.isPlaying() && !audioService.isPaused()) return;

            boolean isOnOurPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isOurTrack = isOnOurPlaylist && audioService.trackIndex == trackIndex;

            if (isOurTrack) {
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }

            // Keep ticking while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Reacts to cache events, but only for the file shown on screen: FROM_URI, or FILE for
     * STATUS_CHANGE, must equal the current URI, and a null or empty value never matches.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache service finished loading one of our cache files.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen selects in onStart and onServiceConnected
                // trigger a menu refresh.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24866_cache.dat"))) {
                    updateMenuItems();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // Refresh the menu so Download → hidden, Cancel → visible.
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already present download hides the progress bar, refreshes the
                // menus and shows DOWNLOADED.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                    // Persist DOWNLOADED, together with the current position when known.
                    if (audioCacheService != null && playlist != null) {
                        // -1 stands for no audio service on this track. In that case only the DOWNLOADED
                        // status is written, without a position.
                        int currentPos = isPlayingThisTrack() ? audioService.getPosition() : -1;
                        // When the service is on this track, the position is written together with
                        // the DOWNLOADED status.
                        if (currentPos != -1) {
                            audioCacheService.setProgressWithStatus(fromUri,
                                    currentPos, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // Show "Deleted" for a moment before restoring the real status.
                    if (handler != null) {
                        // After 4.5 seconds the real state replaces "Deleted": PLAYING or PAUSED
                        // from the service, otherwise the cache's status for the current file; the
                        // menus are refreshed at the same time.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast24866_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A non-empty error message is shown through error_message; otherwise the
                    // generic ERROR label is shown.
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs the exact enum constant name; any other string throws
                        // IllegalArgumentException.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Turns audio service broadcasts into screen updates: state changes for this track, position
     * ticks, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // Check if this is our current track on our playlist.
                boolean isOurTrack = false;
                // A state counts as ours only if it comes from player type 2, the playlist's
                // current index is the shown track, and the broadcast's item equals the playlist's
                // current item. Example: the service is on track 3 while track 5 is shown, so the
                // else branch resets progress, shows Play and keeps the label steady.
                if (playerType == 2 &&
                        playlist != null && currentItem != null) {
                    isOurTrack = playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem());
                }
                if (isOurTrack) {
                    updatePlayPauseButtons(AudioService.PlaybackState.valueOf(state) ==
                            AudioService.PlaybackState.Playing);

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    CacheItem.CacheStatus newStatus = null;

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlink();
                        // The cache status overrides the PLAYING fallback, so an episode played
                        // from a downloaded copy keeps showing DOWNLOADED.
                        newStatus = resolveStatus(getCurrentFileUri(),
                                CacheItem.CacheStatus.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        newStatus = CacheItem.CacheStatus.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        startBlink();
                        newStatus = resolveStatus(getCurrentFileUri(),
                                CacheItem.CacheStatus.STOPPED);
                    } else {
                        // Preparing and any state other than these four return before
                        // setStatusState, so the label keeps its value or the Buffering message.
                        if (playbackState == AudioService.PlaybackState.Preparing) {
                            // Show "Buffering" while a remote file that isn't cached is loading.
                            startBlink();
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null && item.isRemote() &&
                                        (audioCacheService == null || !audioCacheService.hasLocalFile(item.uri))) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                        return;
                    }

                    setStatusState(newStatus);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        // Only a change to Playing can move the service's track relative to the
                        // one shown, so only then is goto-current rechecked.
                        updateGotoMenuItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied and also stored as this file's progress so it survives
                // leaving the screen.
                String broadcastFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (isCurrentFile(broadcastFile)) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (Podcast24866_Episode.this.getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    // Save the service position in the cache
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(broadcastFile, position);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Service moved to another track — switch to that track.
                int newTrackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // The screen follows the service to its new track only when the service is on our
                // playlist and the index actually changed.
                if (isServiceOnThisPlaylist() && newTrackIndex != trackIndex) {
                    loadTrack(newTrackIndex);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Any error from the service is shown while the activity is bound, without
                // checking which track it concerns.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Shows download progress for the file on screen and clears the bar on cancel or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);
                    if(totalBytes > 0) {
                        // With a known total, the label shows progress against the total, and the
                        // progress bar gets both values converted by the same toProgressUnits call
                        // so max and progress use one unit.
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressSize = TimeFormatter.toProgressUnits(progress);
                        int totalSize = TimeFormatter.toProgressUnits(totalBytes);

                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }

                        if(downloadProgress != null) {
                            downloadProgress.setMax(totalSize);
                            downloadProgress.setProgress(progressSize);

                            // The bar hides once the converted progress reaches the converted
                            // total.
                            boolean areEqual = progressSize >= totalSize;
                            downloadProgress.setVisibility(areEqual ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        // A total of 0 means unknown size, so only the downloaded amount is shown
                        // and the bar is left alone.
                        setStatusMessage(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // A cancel resets the label, hides the bar and lets Download reappear through
                    // updateMenuItems.
                    setStatusState(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    // As in the cache receiver, a non-empty message is shown through
                    // error_message, otherwise the ERROR label.
                    String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
