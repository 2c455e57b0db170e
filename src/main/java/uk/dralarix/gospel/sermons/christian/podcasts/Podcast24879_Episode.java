/*
 * Shows one podcast episode from a playlist and controls its playback and offline caching. In
 * onStart it binds an audio playback service and an audio cache service, and registers local
 * broadcast receivers for the audio service, the cache service and the file downloader; onStop
 * undoes all of this. showTrack fills the views for trackIndex and then pulls in the cache status,
 * the saved position, menu visibility and the service's playback state. playTrack chooses among
 * playing a local or cached file, streaming, or starting a download, based on the item, the cache
 * contents and the play-mode preference. The seek bar position is copied into the cache service as
 * per-URI progress, so a track that is not playing can resume where it was left.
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

import uk.dralarix.gospel.sermons.christian.podcasts.CacheItem.CacheStatus;

public class Podcast24879_Episode extends AndromoActivity {
    //
    // Package-private variables
    int podcastId = -1;

    //
    // Private variables
    //
    private static boolean downloadAllowed = true;
    /**
     * Shared by all instances. shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Index into playlist of the episode on screen, or -1 until showTrack accepts an index. It is
     * separate from playlist.getCurrentIndex(), which is the track the playlist is on, and from
     * audioService.trackIndex, which is the track the service plays. It is saved under "Track"
     * across recreation.
     */
    private int trackIndex = -1;
    /**
     * The blink runnable flips this on each tick so that time_current alternates between visible
     * and invisible.
     */
    private boolean blinkVisible;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar. When false, it removes
     * the share item.
     */
    private boolean shareVisible = true;
    /**
     * Holds STREAM until onStart reads the preference from PodcastPreferences. The play button and
     * the context-menu Play entry pass it to playTrack.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Main-thread handler that the DELETED broadcast uses to restore the status text after a
     * delay.
     */
    private final Handler handler = new Handler();
    /**
     * Set only after the audio binder yields a live service, and cleared on disconnect or in
     * onStop. startAndBind and onStart read it to avoid binding twice.
     */
    private boolean serviceConnected;
    /**
     * Set before each bindService for the audio service, so onStart does not bind again while a
     * connection is pending. Only onStop clears it, and only when a connection was made.
     */
    private boolean bindingAudio;
    /**
     * Set as soon as the cache connection reports, even if the service reference turns out to be
     * null.
     */
    private boolean cacheBound;
    /**
     * Guards against a second cache bind while the first is pending. onStop clears it together
     * with cacheBound.
     */
    private boolean cacheBindingPending;
    /**
     * Background colour given to the controls and the header when applyThemeColors receives a nav
     * colour other than -1.
     */
    private int layoutColor;
    /**
     * Tint for the play and pause icons and colour for the time, status, track and date texts.
     * applyThemeColor replaces it with the passed colour, or with the resolved toolbar text colour
     * when -1 is passed.
     */
    private int themeColor = -536870913;
    /**
     * Delivers broadcasts within the app process. All three receivers are registered and
     * unregistered through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until audioConnection gets a live service, and reset to null on disconnect and in
     * onStop. Callers check it before use or go through helpers that do.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. While it is null, download, delete and cancel fall back
     * to intents sent to AudioCacheService, or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop. This keeps registration to one per start.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Playlist of episodes shown here. It comes from Podcast24879_PlaylistManager, or it is
     * swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * The view fields below are looked up lazily with findViewById and then cached. onStop clears
     * statusText and seekBar so that the next start looks them up again.
     */
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView timeTotal;
    private TextView timeCurrent;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Set in onCreateOptionsMenu and null until the options menu exists. updateMenuItems,
     * updateGotoItem and onPrepareOptionsMenu toggle their visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * These two listeners are reused. setPlayPauseVisible swaps them on the buttons container to
     * match the playing state.
     */
    private Podcast24879_Episode.PlayClickListener playClickListener = new Podcast24879_Episode.PlayClickListener();
    private Podcast24879_Episode.PauseClickListener pauseClickListener = new Podcast24879_Episode.PauseClickListener();
    /**
     * Reconciles the activity's playlist with the one the service already holds, then syncs the
     * seek bar and the menu.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder's serviceRef may yield null. In that case nothing else runs and
            // serviceConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            if (audioService == null) {
                return;
            }

            serviceConnected = true;
            // Runs before the playlist reconciliation, so at this point the seek bar reflects
            // whatever playlist object the activity held on entry.
            setupSeekBar();

            // The activity has its own playlist. The branches below decide which playlist the
            // service keeps.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service is empty, so it gets this playlist along with the player type value
                // 2, which this class writes and checks throughout.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                        servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // Leave service playlist alone
                } else {
                    // The service holds a different but idle playlist, so this one replaces it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Forces onPrepareOptionsMenu to rerun so that the goto-track item reflects the
                // newly known service state.
                supportInvalidateOptionsMenu(); // update menu items

                // When the service is paused on the same item the activity shows, blinking stops
                // so the paused time stays steady.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                        audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
            } else {
                // The activity has no playlist yet. It takes the service's playlist only if that
                // playlist has items, uses player type 2 and belongs to this activity.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    // Ownership holds if the stored activity class name matches exactly, or if
                    // this class's full name contains the stored owner name. For example, an
                    // ownerName of "Podcast24879" matches this package-qualified class.
                    String className = Podcast24879_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.activityClassName) ||
                            className.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        // Shows whichever track the service's playlist is on.
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the audio-side state is cleared here. bindingAudio stays set, so onStart will
            // not rebind until onStop resets it.
            serviceConnected = false;
            audioService = null;
        }
    };

    /**
     * On connect, selects the cache files and refreshes the shown track's status, position and
     * menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            if (cacheService != null) {
                // Selects the shared cache and then merges in this podcast's own cache file.
                // onStart repeats the same pair of calls when the binding is already live.
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24879_cache.dat");

                if (playlist != null) {
                    // trackIndex may still be -1 here. In that case getItem gives no item and only
                    // the menu refresh runs.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        boolean playingThis = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                            playingThis = true;
                        }
                        // The saved position is restored only when the service is not on this
                        // track. Otherwise progressUpdater and setupSeekBar own the seek bar.
                        if (!playingThis) {
                            updateDownloadProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * BlinkTimer runs this runnable while it is started. startBlink and stopBlink control it, for
     * example blinking while playing or stopped and holding steady while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                // Applies the current flag and then flips it, so successive ticks alternate
                // between shown and hidden.
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second and moves the seek bar, but only when the service
     * is on the shown track of this playlist. setupSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean playingThis = false;
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
                    playingThis = true;
                }
                if (playingThis) {
                    int playPosition = audioService.getPosition();
                    // A position of 0 or less shows "0:00" instead of formatting the value.
                    if (playPosition > 0) {
                        seekBar.setProgress(playPosition);
                        setCurrentTime(TimeFormatter.format(playPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // Reschedules only while playing. A pause lets the loop end after one last update,
                // and the next Playing state restarts it through setupSeekBar.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Prefers the cache's own status over the playback-derived fallback. The fallback is used when
     * there is no cache service or when the cache reports NONE. For example, playing an episode
     * that the cache marks DOWNLOADED shows DOWNLOADED rather than PLAYING.
     */
    private CacheStatus resolveCacheStatus(String file, CacheStatus fallback) {
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(file);
        }
        return status != CacheStatus.NONE ? status : fallback;
    }

    //
    // Processing

    private void applyThemeColor(int themeColor) {
        // -1 means resolve the colour from the toolbar_theme attribute's text colour. If that
        // attribute is absent, the previous this.themeColor stays in effect.
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        // SRC_IN keeps the icon's shape and replaces its colour with the theme colour.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }
    }

    /**
     * Always calls startService, so the service keeps running after this activity unbinds. It
     * binds only when not yet connected, and onServiceConnected then calls setupSeekBar. When
     * already connected, the seek bar is set up at once.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (serviceConnected) {
            setupSeekBar();
        } else {
            bindingAudio = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Adds an entry only if no item with that id exists yet. This prevents duplicate entries when
     * the superclass or another branch already added the id.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, 0, stringId);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other status shows its own label from
     * CacheStatus.getLabel.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Does nothing unless the playlist exists and trackIndex is valid. The outcome depends on the
     * item type, the cache contents and the requested play mode.
     */
    private void playTrack(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The playlist goes to the service before the PLAY intent is sent, so the TRACK_INDEX
            // extra indexes into this list. Autoplay is turned on.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local files and bundled assets play directly, without consulting the cache.
                if (item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    // Playback starts at the seek bar position, in milliseconds. The same position
                    // is stored as the cache progress for this URI.
                    int position = getSeekPosition();
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, position);
                    }

                    showCacheStatus(CacheStatus.PLAYING);

                    startAndBind(intent);
                } else if (item.isLiveStream() || (!item.isDownloadable())) {
                    // Nothing to do
                } else if (cacheService != null) {
                    // A cached copy exists, so it plays from there. The status reads STREAMING
                    // only if the service is already streaming this same track.
                    if (cacheService.hasLocalFile(item.uri)) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                        cacheService.setProgress(item.uri, position);

                        CacheStatus status = (audioService != null &&
                                isCurrentTrack(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()) ? CacheStatus.STREAMING : CacheStatus.PLAYING;
                        showCacheStatus(status);

                        startAndBind(intent);
                    } else if (playMode == PlayMode.STREAM) {
                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        int position = getSeekPosition();
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                        cacheService.setProgress(item.uri, position);

                        CacheStatus status = (audioService != null &&
                                isCurrentTrack(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingLocalFile()) ? CacheStatus.PLAYING : CacheStatus.STREAMING;
                        showCacheStatus(status);

                        startAndBind(intent);
                    } else if (canDownload(item.uri)) {
                        String file = item.uri;
                        if (file != null && file.length() > 0) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                int position = getSeekPosition();
                                // Saves the seek position first, so that playback after the
                                // download can start from it.
                                cacheService.setProgress(item.uri, position);

                                // A false return from startDownload is reported with a long toast.
                                if (!cacheService.startDownload(file, true)) {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // A remote, downloadable item cannot be played or downloaded without the cache
                    // service, so the user gets an error toast.
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause, and points a click on the whole buttons container at the
     * matching listener.
     */
    private void setPlayPauseVisible(boolean playing) {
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
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False without a cache service, and false while the file is QUEUED, DOWNLOADING, DOWNLOADED
     * or PLAYING. Any other status, such as NONE, CANCELLED or ERROR, allows a download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getStatus(file);
        return status != CacheStatus.QUEUED &&
                status != CacheStatus.DOWNLOADING &&
                status != CacheStatus.DOWNLOADED &&
                status != CacheStatus.PLAYING;
    }

    /**
     * If getItem returns null for the index, nothing changes, trackIndex included. Otherwise
     * trackIndex is updated first, because every helper called afterwards reads it.
     */
    private void showTrack(int newIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newIndex);
            if (item != null) {
                trackIndex = newIndex;

                String title = item.title;
                String description = item.description;

                String timestamp = "";
                // A date that parses is shown relative to now, with abbreviated units and month. A
                // date that does not parse is shown as the raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date itemDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if (itemDate != null) {
                        timestamp = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        timestamp = item.date;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(title);
                }

                tv = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Displayed 1-based. For example, trackIndex 0 in a 12-item playlist gives the
                    // values 1 and 12 to the x_of_y string.
                    String statusMessage = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tv != null) {
                        tv.setText(statusMessage);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.date_text);
                if (timestamp != null && timestamp.length() > 0) {
                    if (tv != null) {
                        tv.setText(timestamp);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) findViewById(R.id.description_text);
                if (tv != null) {
                    // A null description shows the no_description placeholder instead.
                    tv.setText(description == null ? getString(R.string.no_description) : description);
                }

                //
                // Show artist
                String artist = "";
                tv = (TextView) findViewById(R.id.artist_heading);
                View v = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (tv != null) {
                        tv.setVisibility(View.VISIBLE);
                    }

                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }

                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                // The download bar stays visible only while this file is actually DOWNLOADING.
                // Without a cache service the status is NONE, so the bar is hidden.
                CacheStatus itemCacheStatus = cacheStatusOf(item.uri);
                if (itemCacheStatus != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The item duration is in seconds and the seek bar works in milliseconds. For
                // example, 90 sets a max of 90000. setupSeekBar later replaces this with the
                // service's own duration once the track is prepared.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Restores the cached position after the seek bar max is set, so that the stored
                // progress fits within the new range.
                updateDownloadProgress(item.uri);

                // Menu visibility is refreshed before syncWithService adjusts the buttons, the
                // blink and the status to the service's state.
                updateGotoItem();
                updateMenuItems();
                syncWithService();

                Analytics.logEvent("Podcast (" +
                        AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Only an active DOWNLOADING status counts here, so QUEUED gives false.
     */
    private boolean isDownloading(String file) {
        if (cacheService == null) {
            return false;
        }

        return cacheService.getStatus(file) == CacheStatus.DOWNLOADING;
    }

    /**
     * Used for the context-menu Cancel entry and the options-menu cancel item, both of which also
     * cover queued downloads.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) {
            return false;
        }

        CacheStatus status = cacheService.getStatus(file);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * A null or empty file never counts as current, so broadcasts without a URI cannot match when
     * no track is shown.
     */
    private boolean isCurrentTrack(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * NONE stands in for every file while the cache service is unbound.
     */
    private CacheStatus cacheStatusOf(String file) {
        return cacheService != null ? cacheService.getStatus(file) : CacheStatus.NONE;
    }

    private void showStatusText(String msg) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(msg);
        }
    }

    /**
     * Without a bound cache service the status text is left unchanged.
     */
    private void updateCacheStatus(String file) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(file);
            showCacheStatus(status);
        }
    }

    /**
     * Restores the position saved in the cache, in milliseconds. A saved 0 resets the seek bar to
     * the start.
     */
    private void updateDownloadProgress(String file) {
        // Without a bound cache service the seek bar and time are left as they are.
        if (cacheService != null) {
            int progress = cacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.format(progress));
            } else {
                resetProgress();
            }
        }
    }

    private void setTotalTime(String msg) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(msg);
        }
    }

    private void setCurrentTime(String msg) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(msg);
        }
    }

    /**
     * Looks the seek bar up on first use after creation or after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service holds the same playlist, whatever track it is on.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the track on screen. The service is not
     * consulted.
     */
    private boolean isCurrentTrackSelected() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Stricter than isPlayingPlaylist, because the service's track index must also equal the shown
     * trackIndex.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex;
    }

    /**
     * Acts only when the service is on the shown track. It marks the file PAUSED in the cache
     * before sending the PAUSE action, so the status is recorded even before the service reports
     * back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            startService(new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Milliseconds from the seek bar, or 0 when there is no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
     * Every broadcast handler compares incoming URIs against it.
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
     * Visible when the service plays this playlist on a track other than the one shown. The menu
     * is invalidated only when the visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean currentVisibility = gotoTrackItem.isVisible();
            boolean newVisibility = audioService != null && trackIndex != -1 && isPlayingPlaylist() && !isCurrentTrackSelected();
            if (currentVisibility != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes the download, cancel and delete item visibility and invalidates the menu only if
     * something changed. Unlike onPrepareOptionsMenu, it shows cancel only for DOWNLOADING and
     * does not consult downloadAllowed.
     */
    private void updateMenuItems() {
        boolean changed = false;

        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            // Download and cancel apply only to downloadable items that have no local copy yet.
            boolean showMenuItems = item != null && item.isDownloadable() && !cacheService.hasLocalFile(currentFile);

            if (downloadItem != null) {
                boolean currentVisibility = downloadItem.isVisible();
                boolean newVisibility = showMenuItems &&
                        canDownload(currentFile);
                if (currentVisibility != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean currentVisibility = cancelDownloadItem.isVisible();
                boolean newVisibility = showMenuItems && isDownloading(currentFile);
                if (currentVisibility != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean currentVisibility = deleteItem.isVisible();
                // Delete needs a downloadable item whose file is already stored locally.
                boolean newVisibility = item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFile());
                if (currentVisibility != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    changed = true;
                }
            }
        } else {
            // With no cache service or no playlist, all three items are hidden.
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
     * Brings the buttons, the blink and the status in line with the service's current state. It
     * uses the same state table as the STATE_CHANGED broadcast handler.
     */
    private void syncWithService() {
        if (audioService != null) {
            setPlayPauseVisible(audioService.isPlaying());

            AudioService.PlaybackState state = audioService.getState();
            CacheStatus status;
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                startBlink();
                status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
            } else if (state == AudioService.PlaybackState.Paused) {
                stopBlink();
                status = CacheStatus.PAUSED;
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                startBlink();
                status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
            } else if (state == AudioService.PlaybackState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (cacheService == null || !cacheService.hasLocalFile(currentItem.uri)) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
                return;
            } else {
                return;
            }

            showCacheStatus(status);
        }
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00" without changing the seek bar's max.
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
     * Always looks the seek bar up afresh. It then shows either the live service position, when
     * the service is prepared on this track, or the cached progress. Nothing happens until
     * audioService is set.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared() && playingThis) {
                int playDuration = audioService.getDuration();
                // The max comes from the service's duration in milliseconds and replaces the
                // item-based max that showTrack set.
                seekBar.setMax(playDuration);
                int playPosition = audioService.getPosition();
                if (playPosition > 0) {
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater loop only while the service is
                    // actually playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not on this track, or not prepared: the position saved in the cache is shown
                // instead.
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && currentItem != null) {
                    int position = cacheService.getProgress(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item, only the bar is zeroed and the time text
                    // is left as it was.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the previous one each time setupSeekBar runs.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. They seek the service when it is on this track, and
                    // they always store the position as cache progress, so a later playTrack
                    // starts from it through SEEK_TO.
                    if (fromUser && audioService != null) {
                        boolean playingThis = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
                        if (playingThis) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFile(), progress);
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

            // The pause button shows only when the service is playing the shown track of this
            // playlist.
            setPlayPauseVisible(audioService.isPlaying() && playingThis);
        }
    }

    private void stopBlink() {
        if (blinker != null) blinker.stop();
    }

    private void startBlink() {
        // Does nothing until timeCurrent has been cached by setCurrentTime. It forces the time
        // visible as blinking starts.
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    //
    // Inherited methods

    @Override
    protected final void applyThemeColors(int navColor, int themeColor) {
        // A navColor of -1 leaves both backgrounds alone. The theme colour is always applied
        // afterwards.
        if (navColor != -1) {
            layoutColor = navColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(layoutColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) layout.setBackgroundColor(layoutColor);
        }

        applyThemeColor(themeColor);
    }

    @Override
    protected final boolean isHomeActivity() {
        // This class always reports itself as a home activity to the base class.
        return true;
    }

    @Override
    public final String[] getActivityClasses() {
        Resources res = getResources();
        // The class names come from the activity_000_classes string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24879_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show is decided by the shared adGate with the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadAds() {
        // The base class loads its ads first, then a banner is placed in contentAdLayout.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // finish runs before the superclass handles back, so the activity closes rather than doing
        // anything else the base class might do.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 12: // Download
                // When the cache service is unbound, the download is requested through an intent
                // to AudioCacheService with AUTOPLAY false.
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;

            case 11: // Download and play
                if (playlist == null) {
                    return true;
                }
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem == null) {
                    return true;
                }

                // A fresh request code keeps this PendingIntent distinct from earlier ones, so
                // extras from one do not replace another's.
                int requestId = RequestCodes.next();

                // Intent to play this track once the download finishes. It goes to the cache
                // service directly, or as the AUTOPLAY_INTENT extra when the service is unbound.
                PendingIntent playIntent = Podcast24879.getPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestId);

                if (cacheService != null) {
                    cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);

                    startService(intent);
                }

                break;

            case 13: // Cancel download
                // Cancel has no intent fallback, so it does nothing while the cache service is
                // unbound.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case 19: // Delete file
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case 15: // Play
                // Play uses the preferred mode, while Stream forces STREAM whatever the
                // preference.
                playTrack(playMode);
                break;

            case 14: // Stream
                playTrack(PlayMode.STREAM);
                break;

            case 16: // Pause
                // Pause applies only when the service is on the shown track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                return true;

            case 17: // Stop
                if (isPlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // Rewind
                // Rewind acts whenever the service plays this playlist. It clears the saved
                // progress of the playlist's current item, which may differ from the shown track,
                // and zeroes the seek bar only if the shown track is the one playing.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        Analytics.logEvent("Podcast Episode", "Play", "Podcast24879");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before any receiver can be registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24879_activity_title);

        // Create controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. setInflatedId(-1) is View.NO_ID, so the
        // inflated root keeps its own id. If inflation returns null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons container opens the context menu built in
            // onCreateContextMenu.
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

        // Podcast Id
        if (podcastId == -1) {
            // Looked up only when podcastId still holds the -1 default.
            podcastId = AppUtils.getActivityIndex(this, "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24879");
        }

        if (savedInstanceState != null) {
            // Restores the track saved by onSaveInstanceState. onStart then shows it once the
            // playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast24879_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyThemeColor resolve the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a downloadable item without a local copy: download, cancel,
            // stream, pause and stop as the state allows.
            if (item != null && item.isDownloadable() && !cacheService.hasLocalFile(getCurrentFile())) {
                // Download offers also need downloadAllowed and a status that canDownload accepts.
                if (downloadAllowed && canDownload(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String file = getCurrentFile();
                CacheStatus status;
                boolean readyToStream;
                if (cacheService != null) {
                    status = cacheService.getStatus(file);
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused. For example, NONE or CANCELLED allows it.
                    readyToStream = status != CacheStatus.STREAMING &&
                            status != CacheStatus.DOWNLOADING &&
                            status != CacheStatus.DOWNLOADED &&
                            status != CacheStatus.PLAYING &&
                            status != CacheStatus.PAUSED;
                } else {
                    readyToStream = false;
                }

                if (readyToStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // Local, non-downloadable or already cached items get play, pause and stop
                // according to whether the service plays this track.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever a local copy exists, in either branch above.
            if (cacheService.hasLocalFile(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Caches the menu items for later visibility updates and configures the share item before
        // the base class adds its own entries.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareVisible) {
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

        // The base class finishes the menu through createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer so that it no longer runs on this activity's views after
        // destruction.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist activePlaylist = Podcast24879_PlaylistManager.getCurrentPlaylist();
            if (activePlaylist != null) {
                playlist = activePlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                // After returning from preferences, onStart rereads playMode.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.stop:
                if (isPlayingPlaylist()) {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFile());
                } else {
                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;

            case R.id.share:
                // Builds "title (artist, album, date) uri" from whichever parts exist. For
                // example, with no artist it gives "title (album, date) uri". When the playlist
                // exists but has no item at trackIndex, shareText stays "".
                String shareText = "";
                String fallback = getTitle().toString();

                String title = "";
                String comment = "";
                String broadcast = "";
                String date = "";

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        title = audioItem.title;
                        comment = audioItem.artist;
                        broadcast = audioItem.album;
                        date = audioItem.date;

                        boolean hasComment = comment != null && comment.length() > 0;
                        boolean hasBroadcast = broadcast != null && broadcast.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasComment || hasBroadcast || hasDate) {
                            title += " (";
                            if (hasComment) {
                                title += comment;
                                if (hasBroadcast) {
                                    title += ", " + broadcast;
                                }
                                if (hasDate) {
                                    // A date that fails to parse is left out of the text.
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasBroadcast) {
                                title += broadcast;
                                if (hasDate) {
                                    Date itemDate = DateParser.parse(date);
                                    if (itemDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                itemDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            if (hasDate && !hasComment && !hasBroadcast) {
                                Date itemDate = DateParser.parse(date);
                                if (itemDate != null) {
                                    title += DateUtils.formatDateTime(this,
                                            itemDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }

                        title += " ";
                        shareText = title + audioItem.uri;
                    }
                } else {
                    shareText = fallback;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built text is wrapped in the listening_to string before being offered to the
                // share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(intent);
                return true;

            case R.id.rewind:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index. A toast explains when the playlist has no
                // current track or when there is no playlist.
                int activeIndex;
                if (playlist != null) {
                    activeIndex = playlist.getCurrentIndex();
                    if (activeIndex != -1) {
                        showTrack(activeIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int activeIndex = playlist.getCurrentIndex();
                // Goto is visible when the service plays this playlist and its current index is
                // set and differs from the shown track.
                gotoTrackItem.setVisible(isPlayingPlaylist && activeIndex != -1 && (activeIndex != trackIndex));
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadAllowed && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownload = item != null && item.isDownloadable() && !cacheService.hasLocalFile(currentFile);

            if (downloadItem != null) {
                downloadItem.setVisible(showDownload && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                // Cancel also shows for queued downloads here, unlike updateMenuItems, which shows
                // it only for DOWNLOADING.
                cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalFile(getCurrentFile()));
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
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current state
        super.onSaveInstanceState(savedInstanceState);

        // Saved after the superclass call under "Track". onCreate reads it back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // The order matters: load the playlist and show the track, read the play mode, bind the
        // services, register the receivers, then set up the seek bar.
        super.onStart();

        if (playlist == null) {
            // A playlist that is already set is kept across stop and start, so the manager is
            // consulted only when none is held.
            playlist = Podcast24879_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with the START action and player type 2. It is
        // started as a running service later, by startAndBind when playback begins.
        if (!serviceConnected && !bindingAudio) {
            bindingAudio = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindingPending) {
            // The cache service is both started and bound. BIND_IMPORTANT marks the binding as
            // important to this activity.
            cacheBindingPending = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24879_cache.dat");
        }

        if (audioReceiver == null) {
            // Covers state, now-playing text, position, track change and error broadcasts from the
            // audio service.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
                broadcastManager.registerReceiver(downloadReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // While no service has connected yet, this returns without changes. The connections call
        // it again once bound.
        setupSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Asks for the cache to be saved before the binding is dropped. cacheService may be null
        // at this point.
        AudioCacheService.requestSaveCache(this, cacheService);

        // Unbinds only after a completed connection. The fields are reset so that onStart binds
        // afresh.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindingAudio = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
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

        // Drops the cached views so the next start looks them up again.
        statusText = null;
        seekBar = null;
    }

    /**
     * Audio Service Receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.CURRENT_ITEM");

                // A mismatched player type or item, or the playlist being on a different track
                // than the one shown, resets the seek bar, shows play and starts blinking.
                if (playerType != 2 || playlist == null ||
                        item == null || playlist.getCurrentIndex() != trackIndex ||
                        !item.isSameAs(playlist.getCurrentItem())) {
                    resetProgress();
                    setPlayPauseVisible(false);
                    startBlink();
                    return;
                }

                // The STATE extra must hold the name of a PlaybackState constant, because valueOf
                // throws for any other string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
                CacheStatus status;

                if (playbackState == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    startBlink();
                    status = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    status = CacheStatus.PAUSED;
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    startBlink();
                    status = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null && currentItem.isDownloadable()) {
                            if (cacheService == null || !cacheService.hasLocalFile(currentItem.uri)) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                        // Preparing returns early here, as in syncWithService, so the buffering
                        // text is kept.
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                showCacheStatus(status);

                // Once playback starts, the goto-track item is re-evaluated.
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateGotoItem();
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Playback errors show the ERROR status only while the audio service is bound.
                if (audioService != null) showCacheStatus(CacheStatus.ERROR);
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                // Applies positions only for the shown file, moving the seek bar and storing the
                // same value as cache progress.
                if (isCurrentTrack(file)) {
                    int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPos);
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only when it plays this activity's
                // playlist and the index differs from the shown one.
                if (isPlayingPlaylist() && index != trackIndex) {
                    showTrack(index);
                }
            }
        }
    }

    /**
     * Cache Service Receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status;
            String fromUri;

            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (status != null) {
                    if (status.equals("audio_cache.dat") || status.equals("Podcast24879_cache.dat")) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: hide the download bar,
                // refresh the menu and mark the file DOWNLOADED.
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheStatus.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            // Stores the live play position, if the audio service is on this track,
                            // together with DOWNLOADED, so playback from the downloaded file can
                            // resume there. -1 means no service on this track, and then only the status is set.
                            int playPosition = isPlayingCurrentTrack() ? audioService.getPosition() : -1;
                            if (playPosition != -1) {
                                cacheService.setProgressWithStatus(fromUri, playPosition, CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The "deleted" text stays for 4500 ms. The delayed runnable then restores
                        // a status from the service state, PLAYING or PAUSED, or else from the
                        // cache, and refreshes the menu.
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast24879_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        // An error message from the service is shown inside the error_message
                        // string. Without one, the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String cachedFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILE");
                if (cachedFile != null && cachedFile.length() > 0) {
                    if (cachedFile.equals(getCurrentFile())) {
                        status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATUS");
                        if (status != null) {
                            // The STATUS extra must be a CacheStatus constant name, because
                            // valueOf throws otherwise.
                            CacheStatus cacheStatus = CacheStatus.valueOf(status);
                            showCacheStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * File Downloader Receiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TOTAL_BYTES", 0);

                        // With a known total, the byte counts are converted through
                        // toProgressUnits and drive the download bar. The bar hides once progress
                        // reaches the total. For example, 5 of 10 units shows it half full, and 10
                        // of 10 hides it.
                        if (total > 0) {
                            showStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                            int seconds = TimeFormatter.toProgressUnits(progress);
                            int length = TimeFormatter.toProgressUnits(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(length);
                                downloadProgress.setProgress(seconds);
                                downloadProgress.setVisibility(seconds < length ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // With an unknown total of 0, only the downloaded amount is shown as
                            // text, and the bar is left as it is.
                            showStatusText(TimeFormatter.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showCacheStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheStatus.ERROR);
                        }
                        // Both cancel and error hide the download bar and refresh the menu, so
                        // Download can be offered again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
                return;
            }

        }
    }

    /**
     * Plays with the preferred mode and logs an analytics event, as the context-menu play paths
     * do.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playMode);
            Analytics.logEvent("Podcast Episode", "Play", "Podcast24879");
        }
    }

    /**
     * Pausing goes through pausePlayback, which acts only when the service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }
}
