/*
 * Shows one podcast episode from a shared playlist, with play and pause buttons, a seek bar, time
 * labels, download status and two menus, and keeps them in step with two background services.
 * onStart fetches the playlist, binds an audio playback service and an audio cache service, and
 * registers three local broadcast receivers; onStop undoes all of it. The two ServiceConnection
 * callbacks reconcile this screen's playlist with the one the playback service holds, and restore
 * the saved listening position. User actions become direct service calls, or intents started with
 * an action, while the receivers take service updates, check them against the shown track's uri,
 * and refresh status text, seek bar, buttons and menu items. State shared by all these paths:
 * playlist, trackIndex, both service references with their bound and bind-requested flags, and
 * views looked up lazily that onStop drops so they are found again.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import uk.dralarix.gospel.sermons.christian.podcasts.AudioService.PlaybackState;
import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

public class Podcast24896_Episode extends AndromoActivity {

    /**
     * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back, so
     * a recreated activity reopens the same episode.
     */
    private static final String SAVED_TRACK_INDEX = "Track";
    /**
     * Name of the cache file that the cache service selects as active on connect and in onStart;
     * the cache receiver also reacts to LOADED broadcasts naming this file.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    /**
     * Per-podcast cache file that is loaded and merged into the selected cache right after the
     * selection, so entries for this podcast's episodes can be looked up by uri.
     */
    private static final String PODCAST_CACHE_FILE = "Podcast24896_cache.dat";

    /**
     * Context menu item ids, handled in onContextItemSelected; addMenuItem adds an id only if the
     * menu lacks it, so each id appears at most once per menu.
     */
    private static final int C_DOWNLOAD_AND_PLAY_MENUITEM_ID = 11;
    private static final int C_DOWNLOAD_MENUITEM_ID = 12;
    private static final int C_CANCEL_DOWNLOAD_MENUITEM_ID = 13;
    private static final int C_STREAM_MENUITEM_ID = 14;
    private static final int C_PLAY_MENUITEM_ID = 15;
    private static final int C_PAUSE_MENUITEM_ID = 16;
    private static final int C_STOP_MENUITEM_ID = 17;
    private static final int C_REWIND_MENUITEM_ID = 18;
    private static final int C_DELETE_MENUITEM_ID = 19;

    /**
     * Static, so it applies to every instance; when false the context menu offers no download
     * entries and onPrepareOptionsMenu hides the download, cancel and delete items.
     */
    private static boolean downloadEnabled = true;

    /**
     * -1 means not yet resolved; onCreate looks it up by activity name, and showTrack uses it to
     * name the activity in its analytics event.
     */
    int podcastKey = -1;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is shown; showTrack changes it
     * only after the item lookup succeeds, so a bad index leaves the screen as it was.
     */
    private int trackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop or disconnect; startAudioService uses it to
     * choose between binding and refreshing the UI directly.
     */
    private boolean audioServiceConnected;
    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while the
     * first is still pending; onStop clears it together with the connected flag.
     */
    private boolean serviceBindRequested;

    private AudioCacheService audioCacheService;
    /**
     * Set in onServiceConnected even if the service reference turns out to be null, so onStop
     * still unbinds.
     */
    private boolean cacheServiceBound;
    /**
     * Guards against a second cache bind from onStart while one is pending; reset only in onStop.
     */
    private boolean cacheServiceBindRequested;

    /**
     * Mode used by the play button and the Play context item; onStart replaces this default with
     * the user's preference each time the activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Flipped on each blink tick so the current time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ProgressBar downloadProgress;
    private TextView statusView;

    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is
     * inflated, so every method that updates them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private int backgroundColor;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean showShareItem = true;

    /**
     * Static gate consulted by shouldShowAds, shared by all instances of this activity.
     */
    private static AdGate accessChecker = new AdGate();

    /**
     * Handler bound to the thread that creates the activity; used to run the delayed status
     * refresh after a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Color for tinting controls and labels; applyAccentColor replaces it, either with the value
     * it is given or with the toolbar theme's text color.
     */
    private int accentColor = -536870913;

    /**
     * Listeners are created once and swapped onto the buttons container by updatePlayPauseButtons,
     * so the container's click does the opposite of the current play state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the playback service binding completes: it stores the service, refreshes the seek
     * bar, then either pushes this screen's playlist to the service or adopts the service's
     * playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if that reference is already gone the
            // callback returns without marking the service connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceConnected = true;

            // Refreshes seek bar, times and buttons right away, before the playlist is reconciled
            // below.
            updatePlaybackUi();

            if (playlist != null) {
                Playlist receivedPlaylist = audioService.getPlaylist();
                if (receivedPlaylist != null && receivedPlaylist.size() != 0) {
                    // Same playlist: adopt the service's instance so current index and playback
                    // state read here match what the service is doing.
                    if (playlist.isSamePlaylist(receivedPlaylist)) {

                        playlist = receivedPlaylist;
                    } else {

                        // Another playlist is loaded: it is replaced only when the service is
                        // idle, so connecting never interrupts something that is preparing,
                        // playing or paused.
                        if (receivedPlaylist.playbackState != PlaybackState.Preparing && 
                            receivedPlaylist.playbackState != PlaybackState.Playing &&
                            receivedPlaylist.playbackState != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist is
                    // handed over unconditionally.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-current-track item depends on the service, so the options menu is
                // rebuilt now that the service is available.
                supportInvalidateOptionsMenu();

                // If the service is paused on the track shown here, the time label starts blinking
                // to show the paused state that was reached before this screen bound.
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {

                // With no playlist of its own, the screen adopts the service's playlist only if it
                // was started by this player type and belongs to this activity, matched by class
                // name or by containing the playlist's owner name.
                Playlist receivedPlaylist = audioService.getPlaylist();
                if (receivedPlaylist != null && receivedPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String playlistId = receivedPlaylist.activityClassName;
                    String targetActivity = Podcast24896_Episode.this.getClass().getName();
                    if (targetActivity.equals(playlistId) || targetActivity.contains(receivedPlaylist.ownerName)) {

                        playlist = receivedPlaylist;
                        // Shows the service's current track, so reopening the screen from
                        // elsewhere lands on what is playing.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so every null check elsewhere treats the service as absent.
            audioServiceConnected = false;
            audioService = null;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service reference and then, if it exists, loads cache data and
            // brings the status line and menus up to date for the shown track.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {

                // Selecting the active cache must come before the merge so the podcast's entries
                // merge into that cache.
                audioCacheService.selectCache(AUDIO_CACHE_FILE);
                audioCacheService.loadAndMerge(PODCAST_CACHE_FILE);

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateStatusFor(currentItem.uri);

                        // If the playback service is already on this playlist and track, its live
                        // position wins, so the saved progress is not applied over it.
                        boolean rewoundServices = false;
                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    audioService.trackIndex == trackIndex) {
                                rewoundServices = true;
                            }
                        }
                        if (!rewoundServices) {
                            restoreSavedProgress(currentItem.uri);
                        }
                    }

                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes the cache-dependent helpers return their defaults, such
            // as NONE or false.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    // Toggles the current time label on each tick while blinking.
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {

            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // Flipped after applying, so the next tick shows the opposite state; nothing
                    // happens until the time label has been looked up.
                    blinkVisible = !blinkVisible;
                }}
        });

    /**
     * Refreshes the seek bar once a second from the service position, but only when the service is
     * on this playlist and track; it reposts itself only while playing, so the loop ends by itself
     * on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean rewoundServices = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.trackIndex == trackIndex) {
                        rewoundServices = true;
                    }
                }

                if (rewoundServices) {
                    // A position of 0 or less shows as the start, with the label reset to 0:00.
                    int seekTo = audioService.getPosition();
                    if (seekTo > 0) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.format(seekTo));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to the view's message queue;
                    // the 1000 ms delay sets the refresh rate.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Prefers the cache entry's status and uses the fallback only when the cache has no entry or
     * is unbound. Example: a DOWNLOADED uri stays DOWNLOADED while playing, whereas a uri with
     * NONE shows the fallback PLAYING.
     */
    private CacheStatus resolveCacheStatus(String uri, CacheStatus serviceFallback) {
        CacheStatus cached = (audioCacheService != null)
                ? audioCacheService.getStatus(uri) : CacheStatus.NONE;
        return (cached != CacheStatus.NONE) ? cached : serviceFallback;
    }

    /**
     * -1 asks for the toolbar theme's text color; if the theme attribute does not resolve (0), the
     * previous accent color is kept. The chosen color then tints the play and pause icons and the
     * time, status, track and date labels.
     */
    private void applyAccentColor(int accentColor) {
        if (accentColor == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.accentColor = themeColor;
                accentColor = themeColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(this.accentColor);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) statusText.setTextColor(this.accentColor);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(this.accentColor);
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) trackText.setTextColor(this.accentColor);
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) dateText.setTextColor(this.accentColor);
    }

    /**
     * Starting the service keeps it running beyond the binding; binding happens only when not yet
     * connected, and when already connected the UI is refreshed at once because onServiceConnected
     * will not run again.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceConnected) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Context menus are built fresh on each long press, but the check keeps a second add for the
     * same id from duplicating an entry.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int title) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the line; any other status shows its own label.
     */
    private void updateStatusText(CacheStatus serviceStatus) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            if (serviceStatus == CacheStatus.STOPPED || serviceStatus == CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(serviceStatus.getLabel(this));
            }
        }
    }

    /**
     * Hands the playlist to the playback service, then chooses a path by the track's source: local
     * files and assets play directly; remote non-live tracks play from the cache if cached,
     * otherwise stream in STREAM mode or start a download. Live streams match neither branch, so
     * this method starts nothing for them.
     */
    private void playTrack(PlayMode playMode) {
        // Requires a playlist and an index it accepts; otherwise the click does nothing.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        // The playlist must be set before the PLAY intent so the track index in the intent
        // resolves against this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) return;

        if (track.isLocalFile() || track.isAsset()) {
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The start position comes from the seek bar, and it is also stored as the track's
            // progress so the cache keeps where this play began.
            int seekTo = getSeekPosition();
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) {
                audioCacheService.setProgress(track.uri, seekTo);
            }

            // The status is set before the service starts, so the label changes at once instead of
            // waiting for a state broadcast.
            updateStatusText(CacheStatus.PLAYING);

            startAudioService(intent);
        } else if (!track.isLiveStream() && track.isRemote()) {
            if (audioCacheService != null) {
                boolean added = audioCacheService.isCached(track.uri);
                if (added) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                    audioCacheService.setProgress(track.uri, seekTo);

                    // Shows STREAMING if the service is already streaming this same file,
                    // otherwise PLAYING, since a cached file normally plays locally.
                    CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                            && audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                    updateStatusText(status);

                    startAudioService(intent);
                } else {
                    if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int seekTo = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(track.uri, seekTo);

                        // The reverse of the cached case: PLAYING when the service is already
                        // playing a local copy of this file, otherwise STREAMING.
                        CacheStatus status = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                        updateStatusText(status);

                        startAudioService(intent);
                    } else if (canStartDownload(track.uri)) {
                        if (track.uri != null && track.uri.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                // The seek position is saved before the download starts, so the
                                // track's progress survives until it is played; a false return
                                // from startDownload shows an error toast.
                                audioCacheService.setProgress(track.uri, getSeekPosition());
                                if (!audioCacheService.startDownload(track.uri, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } else {
                // Remote playback needs the cache service to check for a cached copy, so without
                // it the user only gets this toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points the container's click at the opposite action.
     * Example: with isPlaying true, play is GONE, pause is VISIBLE and tapping the container
     * pauses.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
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
     * False without a cache service; otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING. Example: NONE or CANCELLED allows a download, DOWNLOADING does not.
     */
    private boolean canStartDownload(String uri) {
        if (audioCacheService == null) return false;
        CacheStatus cacheStatus = audioCacheService.getStatus(uri);
        return cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING &&
                cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING;
    }

    /**
     * Renders the episode at the given index: title, position in the playlist, relative date,
     * description, status, total time and saved progress, then brings menus and buttons in line
     * with the service. A missing playlist or an index the playlist returns no item for changes
     * nothing.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) return;
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null) return;
        this.trackIndex = trackIndex;

        String title = track.title;
        String description = track.description;
        String dateString = track.date;

        String prettyDate = "";
        if (dateString != null && dateString.length() > 0) {
            // A parsed date shows as an abbreviated relative span measured against now, at minute
            // granularity; a date string the parser rejects is shown as it is.
            Date date = DateParser.parse(dateString);
            Date now = new Date();
            if (date != null) {
                prettyDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                prettyDate = dateString;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The position is shown 1-based: trackIndex 0 in a playlist of 5 passes 1 and 5 to the
            // format string.
            String trackOfSize = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackOfSize);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (prettyDate != null && prettyDate.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(prettyDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description falls back to the no-description string, so the view never keeps
            // the previous episode's text.
            descriptionTextView.setText(description != null ? description :
                    getString(R.string.no_description));
        }

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);
        boolean hasArtists = "".length() > 0;
        if (hasArtists) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText("");
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateStatusFor(track.uri);
        // Hides the progress bar unless this track is downloading, so a bar left over from another
        // track does not stay on screen.
        if (getCacheStatus(track.uri) != CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Durations are seconds; the seek bar works in milliseconds, so 125 s gives a max of
        // 125000. A duration of 0 or less leaves the previous max and total label as they were.
        if (track.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(track.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(track.duration * 1000);
            }
        }

        // Saved progress is applied first; syncPlaybackState below can then override it, for
        // example resetting to the start when the service is stopped.
        restoreSavedProgress(track.uri);

        updateGoToCurrentItem();
        updateCacheMenuItems();

        syncPlaybackState();

        // Logs a Show Track event under the podcast's activity name, with the episode title as its
        // label.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastKey) + ")", "Show Track",
                title);
    }

    private boolean isDownloading(String uri) {
        if (audioCacheService == null) return false;
        return audioCacheService.getStatus(uri) == CacheStatus.DOWNLOADING;
    }

    /**
     * Used where a queued download should count too, such as offering Cancel in the context menu.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) return false;
        CacheStatus status = audioCacheService.getStatus(uri);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Null and empty input never match, so a broadcast without a file extra cannot be taken for
     * the shown track.
     */
    private boolean isCurrentFile(String file) {
        String currentFileUri = getCurrentFileUri();
        return file != null && file.length() > 0 && file.equals(currentFileUri);
    }

    /**
     * NONE when the cache service is unbound, which callers treat as nothing cached.
     */
    private CacheStatus getCacheStatus(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(uri);
        }
        return CacheStatus.NONE;
    }

    /**
     * Shows free text such as buffering or an error, unlike updateStatusText, which shows a status
     * label.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) statusView.setText(statusMessage);
    }

    /**
     * Does nothing while the cache service is unbound, leaving the current status text in place.
     */
    private void updateStatusFor(String uri) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(uri);
            updateStatusText(status);
        }
    }

    /**
     * Only a positive saved position is applied. 0 resets the seek bar and time label to the start.
     */
    private void restoreSavedProgress(String uri) {
        // Without the cache service nothing is changed, not even the reset to the start.
        if (audioCacheService != null) {
            int seek = audioCacheService.getProgress(uri);
            if (seek > 0 && getSeekBar() != null) {
                seekBar.setProgress(seek);
                setCurrentTimeText(TimeFormatter.format(seek));
            } else {
                resetPlaybackProgress();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Looks the seek bar up once and caches it; onStop clears the field, so it is looked up again
     * after restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * True only when the service exists and holds the same playlist as this screen, whatever track
     * it is on.
     */
    private boolean isPlaylistActive() {
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        return audioService != null && playlist != null && playlist.isSamePlaylist(serviceList);
    }

    /**
     * Compares the playlist's current index with the shown index without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist and is on the shown track; the service may be
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentTrack() {
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        return audioService != null && playlist != null && playlist.isSamePlaylist(serviceList) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Pauses only when the service is on the shown track; the cache entry is marked PAUSED before
     * the PAUSE intent is sent, so status queries see the pause at once.
     */
    private void pausePlayback() {
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (audioService != null && playlist != null &&
                playlist.isSamePlaylist(serviceList) && audioService.trackIndex == trackIndex) {
            if (audioCacheService != null) {
                String uri = getCurrentFileUri();
                audioCacheService.setStatus(uri, CacheStatus.PAUSED);
            }
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * The shown track's uri, or an empty string when there is no playlist or no item at
     * trackIndex; the receivers compare incoming uris against this value.
     */
    private String getCurrentFileUri() {
        AudioItem current = playlist != null ? playlist.getItem(trackIndex) : null;
        return current != null ? current.uri : "";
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
     * The goto item shows only when the service holds this playlist and the shown track is not the
     * playlist's current one; the menu is rebuilt only when visibility actually changes.
     */
    private void updateGoToCurrentItem() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean activePlaylist = audioService != null && trackIndex != -1 && isPlaylistActive();
            boolean currentTrack = activePlaylist && !isCurrentTrack();
            if (visible != currentTrack) {
                goToCurrentTrackItem.setVisible(currentTrack);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the visibility of the download, cancel and delete items and rebuilds the menu
     * only when one of them changed. Download needs a remote, uncached track with
     * canStartDownload; cancel here needs DOWNLOADING, while onPrepareOptionsMenu also accepts
     * QUEUED; delete needs a remote, cached track.
     */
    private void updateCacheMenuItems() {
        boolean invalidateMenu = false;
        if (audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreamingTrack = currentItem != null && currentItem.isRemote();
            boolean isAddedToCache = isStreamingTrack && audioCacheService.isCached(uri);
            boolean canStartLocalFileDownload = isStreamingTrack && !isAddedToCache;
            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean isVisible = canStartLocalFileDownload && canStartDownload(uri);
                if (wasVisible != isVisible) {
                    downloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean isVisible = canStartLocalFileDownload && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean isVisible = isStreamingTrack && audioCacheService.isCached(getCurrentFileUri());
                if (wasVisible != isVisible) {
                    deleteItem.setVisible(isVisible);
                    invalidateMenu = true;
                }
            }
        } else {

            // Without the cache service or a playlist, none of the cache actions can work, so all
            // three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateMenu = true;
            }
        }
        if (invalidateMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Maps the service state onto buttons, blinking and status text, using the same mapping as the
     * STATE_CHANGED branch of AudioServiceReceiver; it runs only when the service is bound.
     */
    private void syncPlaybackState() {
        if (audioService == null) return;
        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState playbackState = audioService.getState();
        if (playbackState == PlaybackState.Playing) {
            updatePlaybackUi();
            stopBlinking();
            // While playing, a cache status such as DOWNLOADED or STREAMING is kept and PLAYING is
            // used only when the cache has none.
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING));
        } else if (playbackState == PlaybackState.Paused) {
            startBlinking();
            updateStatusText(CacheStatus.PAUSED);
        } else if (playbackState == PlaybackState.Stopped) {
            resetPlaybackProgress();
            stopBlinking();
            updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED));
        } else if (playbackState == PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null && currentItem.isRemote() &&
                        (audioCacheService == null || !audioCacheService.isCached(currentItem.uri))) {
                    // Buffering is shown only for a remote track with no cached copy; preparing a
                    // local or cached file leaves the status line unchanged.
                    setStatusMessage(getString(R.string.buffering));
                }}
        }
    }

    /**
     * Sets the seek bar and time label to the start without touching the saved progress.
     */
    private void resetPlaybackProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar, times and buttons into line with the service. If the service is not
     * prepared or is on another track, the saved progress for the shown track is shown; otherwise
     * the service's duration and position are used and the per-second updater is started while
     * playing. The seek listener is installed again on every call.
     */
    private void updatePlaybackUi() {
        // Looked up on every call instead of lazily, so a seek bar dropped in onStop is found
        // again here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) return;
        boolean forActivePlaylist = false;

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (playlist != null && playlist.isSamePlaylist(serviceList)) {
            forActivePlaylist = true;
        }
        boolean forTrack = false;
        if (forActivePlaylist) {
            if (audioService.trackIndex == trackIndex) {
                forTrack = true;
            }
        }
        // Until the service is prepared on this exact track its position belongs to something
        // else, so the cached progress is shown instead.
        if (!audioService.isPrepared() || !forTrack) {
            AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCacheService != null && track != null) {
                int seekTo = audioCacheService.getProgress(track.uri);
                if (seekTo > 0) {
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(TimeFormatter.format(seekTo));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        } else {
            // The service's duration replaces the max set from the track's own duration in
            // showTrack.
            seekBar.setMax(audioService.getDuration());
            int seek = audioService.getPosition();
            if (seek > 0) {
                seekBar.setProgress(seek);
                setCurrentTimeText(TimeFormatter.format(seek));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            setTotalTimeText(duration > 0 ? TimeFormatter.format(duration) : "0:00");
            if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }

        // Reacts only to user drags: the service seeks only when it is on this track, but the new
        // position is always saved, so a later play starts there because playTrack reads the seek
        // bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean forActivePlaylist = false;
                    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                    if (playlist != null && playlist.isSamePlaylist(serviceList)) {
                        forActivePlaylist = true;
                    }
                    boolean forTrack = false;
                    if (forActivePlaylist) {
                        if (audioService.trackIndex == trackIndex) {
                            forTrack = true;
                        }
                    }
                    if (forTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }}

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        boolean isPlaying = false;
        // Pause is shown only when the service is playing this track; playing another track still
        // shows play here.
        if (audioService.isPlaying() && forTrack) isPlaying = true;

        updatePlayPauseButtons(isPlaying);
    }

    private void startBlinking() {
        // Starting an already running timer is left to the timer itself.
        if (blinkTimer != null) blinkTimer.start();
    }

    private void stopBlinking() {
        // Forces the label visible after stopping, so it cannot stay hidden if the last tick hid
        // it; nothing happens until the label has been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A background of -1 leaves the controls and header unchanged; the accent is always applied,
     * with -1 meaning the toolbar theme's text color.
     */
    @Override
    protected void applyThemeColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyAccentColor(accentColor);
    }

    @Override
    protected boolean isHomeActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24896_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Ads are shown only when the static gate allows them for this activity.
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {

        // finish is called before the default handling, so going back closes this screen.
        finish();
        super.onBackPressed();
    }

    /**
     * Each handled item returns true. Stream always uses STREAM mode, while Play uses the mode
     * read from preferences in onStart; download, cancel and delete act on the shown track's uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        PlayMode playMode;
        switch (item.getItemId()) {
            case C_STREAM_MENUITEM_ID:
                playMode = PlayMode.STREAM;
                playTrack(playMode);
                Analytics.logEvent("Podcast Episode", "Play",
                        "Podcast24896");
                return true;
            case C_DOWNLOAD_MENUITEM_ID:
                // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
                // starts the service and passes the uri in an extra.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case C_DOWNLOAD_AND_PLAY_MENUITEM_ID:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since the system reuses a PendingIntent whose request code and
                        // intent match.
                        int currentRequestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast24896.createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, currentRequestCode);
                        if (audioCacheService != null) {
                            // The PendingIntent is handed to the cache service so playback can
                            // start from it once the download finishes.
                            audioCacheService.startDownloadWithAutoplay(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        Analytics.logEvent("Podcast Episode", "Play",
                                "Podcast24896");
                    }}
                return true;
            case C_CANCEL_DOWNLOAD_MENUITEM_ID:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case C_DELETE_MENUITEM_ID:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case C_PLAY_MENUITEM_ID:
                playMode = this.playMode;
                playTrack(playMode);
                Analytics.logEvent("Podcast Episode", "Play",
                        "Podcast24896");
                return true;
            case C_PAUSE_MENUITEM_ID:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;
            case C_STOP_MENUITEM_ID:
                if (isPlaylistActive()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case C_REWIND_MENUITEM_ID:
                // Rewind acts only when the service holds this playlist. The saved progress
                // cleared is that of the playlist's current item, and the seek bar is reset only
                // if the shown track is the one in the service.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }}
                return true;                    
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the layout, inflates the playback controls, connects buttons to clicks and
        // context menus, and restores the saved track index; the playlist and services arrive
        // later, in onStart.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24896_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            // If inflation yields no view the stub is hidden, so no empty space is left in the
            // layout.
            View inflated = controlsStub.inflate();            if (inflated == null) controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long press on play, pause or their container opens the context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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
        if (podcastKey == -1) {
            podcastKey = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24896");
        }
        if (savedInstanceState != null) {
            // Restores the track index; the track is drawn in onStart once the playlist has been
            // fetched.
            trackIndex = savedInstanceState.getInt(SAVED_TRACK_INDEX);
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }}
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24896_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }}

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks for the accent to come from the toolbar theme.
        applyAccentColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreamingTrack = currentItem != null && currentItem.isRemote();
            boolean isAddedToCache = isStreamingTrack && audioCacheService.isCached(getCurrentFileUri());
            boolean canStartLocalFileDownload = isStreamingTrack && !isAddedToCache;
            if(canStartLocalFileDownload) {
                if (downloadEnabled && canStartDownload(getCurrentFileUri())) {
                    addMenuItem(menu, C_DOWNLOAD_AND_PLAY_MENUITEM_ID, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, C_DOWNLOAD_MENUITEM_ID, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileUri())) {
                    addMenuItem(menu, C_CANCEL_DOWNLOAD_MENUITEM_ID, R.string.audio_context_menu_cancel_download);
                }
                
                // Stream is offered only when the cache status shows no streaming, download,
                // finished file, playback or pause already under way for this uri.
                boolean allowStream = false;
                if (audioCacheService != null) {
                    String currentFileUri = getCurrentFileUri();
                    CacheStatus cacheStatus = audioCacheService.getStatus(currentFileUri);
                    if (cacheStatus != CacheStatus.STREAMING && 
                        cacheStatus != CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheStatus.DOWNLOADED && 
                        cacheStatus != CacheStatus.PLAYING &&
                        cacheStatus != CacheStatus.PAUSED) {
                        allowStream = true;
                    }
                }
                if (allowStream) {
                    addMenuItem(menu, C_STREAM_MENUITEM_ID, R.string.audio_context_menu_stream);
                }
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, C_PAUSE_MENUITEM_ID, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, C_STOP_MENUITEM_ID, R.string.audio_context_menu_stop);
                }
            } else {
                // Without a bound audio service isPlayingCurrentTrack is false, so the condition
                // holds and Play is added.
                if (audioService == null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, C_PLAY_MENUITEM_ID, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, C_PLAY_MENUITEM_ID, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, C_PAUSE_MENUITEM_ID, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, C_STOP_MENUITEM_ID, R.string.audio_context_menu_stop);
                    }}
            }
            // Rewind is offered only once the seek bar is past the start.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, C_REWIND_MENUITEM_ID, R.string.audio_context_menu_rewind);
            }
            // Delete is offered for any cached file, whether or not the track is remote.
            if(audioCacheService.isCached(getCurrentFileUri())) {
                addMenuItem(menu, C_DELETE_MENUITEM_ID, R.string.audio_context_menu_delete);
            }}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The item references are kept so updateGoToCurrentItem and updateCacheMenuItems can
        // change their visibility without waiting for the menu to be rebuilt.
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }}
        } else {
            menu.removeItem(R.id.share);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the timer so its ticks no longer touch the time label after the activity is gone.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast24896_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String title = "";
                // The activity title is the fallback text when there is no playlist.
                String shareUrl = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        title = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String date = trackItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }}
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL |
                                                        DateUtils.FORMAT_SHOW_DATE);
                                    }}
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                                }}
                            title += ")";
                        }
                        title += " ";
                        title += trackItem.uri;
                    }
                    shareUrl = title;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareUrl));
                startActivity(intent);
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }}
                return true;                    
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }
                return true;
            case R.id.goto_current_track:
                // Jumps to the playlist's current track; a toast explains when there is no current
                // track or no playlist.
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                // Opens the preferences screen; a changed play mode is picked up in onStart when
                // this screen returns.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(getCurrentFileUri());
                } else {
                    Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFileUri());
                    startService(serviceIntent);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
                boolean playlistActive = playlist.isSamePlaylist(serviceList);
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean notCurrentTrack = currentTrackIndex != trackIndex;
                // The goto item needs the service on this playlist, a current index other than -1,
                // and that index being different from the shown one.
                boolean canGoToCurrentTrack = playlistActive &&
                        (currentTrackIndex != -1) && notCurrentTrack;
                goToCurrentTrackItem.setVisible(canGoToCurrentTrack);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }}
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String uri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isStreamingTrack = currentItem != null && currentItem.isRemote();
            boolean isAddedToCache = isStreamingTrack && audioCacheService.isCached(uri);
            boolean canStartLocalFileDownload = isStreamingTrack && !isAddedToCache;
            if (downloadItem != null) {
                downloadItem.setVisible(canStartLocalFileDownload && canStartDownload(uri));
            }
            if (cancelDownloadItem != null) {
                // Unlike updateCacheMenuItems, cancel here is shown for queued as well as running
                // downloads.
                cancelDownloadItem.setVisible(canStartLocalFileDownload &&
                        isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(isStreamingTrack &&
                        audioCacheService.isCached(getCurrentFileUri()));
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
        // Saved after the default state so onCreate can reopen the same episode.
        outState.putInt(SAVED_TRACK_INDEX, trackIndex);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast24896_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A restored index wins over the intent's TRACK_INDEX, so rotation keeps the episode
            // being viewed.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }}
            }}
        playMode = PodcastPreferences.getPlayMode(this);

        if (!audioServiceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
        // The playback service is only bound here, not started; it is started when a play intent
        // goes through startAudioService.
        Intent audioServiceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, audioCacheServiceConnection,
                    BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.selectCache(AUDIO_CACHE_FILE);
                audioCacheService.loadAndMerge(PODCAST_CACHE_FILE);
            }
        }
        if (audioServiceReceiver == null) {
            // Receivers are created once per start and dropped in onStop, so the same broadcasts
            // are never delivered twice to this screen.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }}
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        statusView = null;
        seekBar = null;
    }

    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {}        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {}        @Override
        public final void onClick(View v) {
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode", "Play",
                    "Podcast24896");
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback service broadcasts: state changes update buttons, blinking and status;
         * position updates move the seek bar and store progress; a track change follows the
         * service when it holds this playlist; an error shows the error status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                        0);
                AudioItem currentItem = intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");
                // The state is applied only when it comes from this player type and concerns the
                // shown track as the playlist's current item; any other state resets the controls
                // to not playing.
                if (playerType == 2 &&
                        playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    CacheStatus cacheStatus = null;
                    // Enum.valueOf throws on a null or unknown state name, so the broadcast must
                    // carry a valid name.
                    PlaybackState state = PlaybackState.valueOf(playbackState);
                    updatePlayPauseButtons(state == PlaybackState.Playing);
                    if (state == PlaybackState.Playing) {
                        updatePlaybackUi();
                        stopBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.PLAYING);
                    } else if (state == PlaybackState.Paused) {
                        startBlinking();
                        cacheStatus = CacheStatus.PAUSED;
                    } else if (state == PlaybackState.Stopped) {
                        resetPlaybackProgress();
                        stopBlinking();
                        cacheStatus = resolveCacheStatus(getCurrentFileUri(), CacheStatus.STOPPED);
                    } else if (state == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isRemote() &&
                                    (audioCacheService == null ||
                                            !audioCacheService.isCached(trackItem.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }}}
                    if (cacheStatus != null) updateStatusText(cacheStatus);
                    if (PlaybackState.valueOf(playbackState) == PlaybackState.Playing) {
                        // Once playback starts the playlist's current track may differ from the
                        // shown one, so the goto item is checked again.
                        updateGoToCurrentItem();
                    }} else {
                    resetPlaybackProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Positions for other files are ignored; for the shown file the position is shown
                // and stored as its progress.
                if (isCurrentFile(uri)) {
                    int seekTo = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekTo);
                        setCurrentTimeText(TimeFormatter.format(seekTo));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(uri, seekTo);
                    }}} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIndex = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to a new track only when it holds this playlist and the
                // index actually changed.
                if (isPlaylistActive() && trackIndex != Podcast24896_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    updateStatusText(CacheStatus.ERROR);
                }}}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache service broadcasts for the shown track's uri: loaded caches, downloads
         * starting, finishing or already present, deletion, cancellation, errors and status
         * changes, each refreshing the status text and cache menu items.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of one of the two cache files used by this screen refresh the menu.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals(Podcast24896_Episode.PODCAST_CACHE_FILE))) {
                    updateCacheMenuItems();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateCacheMenuItems();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    updateStatusText(CacheStatus.DOWNLOADED);
                    // Records DOWNLOADED with the service's current position when it is playing
                    // this track, so a later play can resume there; otherwise only the status
                    // changes.
                    if (audioCacheService != null && playlist != null) {
                        int seekTo = -1;
                        if (isPlayingCurrentTrack()) {
                            seekTo = audioService.getPosition();
                        }
                        if (seekTo != -1) {
                            audioCacheService.setProgressWithStatus(uri, seekTo, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheStatus.DOWNLOADED);
                        }}}} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    // Shows the deleted message, then after 4500 ms replaces it with the playback
                    // state, or the cache status when nothing plays, and refreshes the menus.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (audioService != null) {

                                    boolean isPlaying = audioService.isPlaying();
                                    boolean isPaused = audioService.isPaused();

                                    if (isPlaying) {
                                        updateStatusText(CacheStatus.PLAYING);
                                    } else if (isPaused) {
                                        updateStatusText(CacheStatus.PAUSED);
                                    } else {

                                        if (audioCacheService != null) {
                                            CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                                            updateStatusText(status);
                                        }} 
                                } else if (audioCacheService != null) {

                                    CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());
                                    updateStatusText(status);
                                }

                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast24896_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheStatus.CANCELLED);

                    updateCacheMenuItems();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty error message is shown in the error format; without one the
                        // generic ERROR label is used.
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    } else {
                        updateStatusText(CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                    if (statusName != null) {
                        // Enum.valueOf throws on an unknown status name, so senders must use
                        // CacheStatus names.
                        CacheStatus status = CacheStatus.valueOf(statusName);
                        updateStatusText(status);
                        updateCacheMenuItems();
                    }}}
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles download progress, cancellation and errors for the shown track's uri, updating
         * the status text, the progress bar and the cache menu items.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                    // With a known total, both a text and the progress bar are shown, and the bar
                    // hides once progress units reach the total; with an unknown total (0) only
                    // the byte count is shown.
                    if (totalBytes > 0) {
                        String progressSize = TimeFormatter.formatProgress(context, progressBytes,
                                totalBytes, context.getString(
                                        R.string.downloading_x_of_y_bytesize));
                        setStatusMessage(progressSize);

                        int progressTrailer = TimeFormatter.toProgressUnits(progressBytes);
                        int totalTrailer = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalTrailer);
                            downloadProgress.setProgress(progressTrailer);
                            downloadProgress.setVisibility(progressTrailer < totalTrailer ?
                                    View.VISIBLE : View.GONE);
                        }} else {
                        String progressSize = TimeFormatter.formatProgress(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize));
                        setStatusMessage(progressSize);
                    }

                    updateCacheMenuItems();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    updateStatusText(CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateCacheMenuItems();
                }} else if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri())) {
                    String errorMessage = intent.getStringExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message,
                                errorMessage));
                    } else {
                        updateStatusText(CacheStatus.ERROR);
                    }
                    // Cancelled and failed downloads both hide the progress bar, so it does not
                    // stay at its last value.
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }}
        }
    }
}
