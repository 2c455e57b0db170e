/*
 * Shows one podcast's episode list and controls its playback through a bound AudioService and its
 * downloads through a bound AudioCacheService. The playlist comes either from a saved JSON file or
 * from resource arrays, using LOAD, EXPAND and SAVE intents sent to Podcast24916_PlaylistManager,
 * whose replies arrive as local broadcasts. The shared playlist object is passed back and forth
 * through the manager's static current-playlist slot. onCreate decides where the playlist comes
 * from, onStart binds both services and registers the broadcast receivers, the service connections
 * sync the playlist and start a CacheSyncTask, and onStop saves, unbinds and unregisters in
 * reverse. Context-menu groups on each row map to download, stream, pause, stop, rewind, delete,
 * share, track-info and set-as-sound actions, and the sound actions first pass through the
 * write-settings and storage permission flows.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is itself the click, item, context-menu and adapter listener, so refreshList can
 * hand this one object to PlaylistAdapter for every callback slot.
 */
public class Podcast24916 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so the value is shared by every instance; onCreateItemContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean downloadActionsEnabled = true;
    /**
     * Overwritten from PodcastPreferences on every onStart; STREAM holds only until the first
     * onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still hold a reference
     * after onServiceDisconnected has cleared audioServiceBound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; onStart and playTrack
     * check it so they do not bind a second time.
     */
    private boolean audioServiceBound = false;
    /**
     * Marks a bind request that has been issued but not yet answered, so onStart does not send a
     * duplicate bindService while the first is pending.
     */
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The list this screen shows. Load and expand broadcasts replace it, and onServiceConnected
     * swaps in the service's own instance when both describe the same playlist, so the activity
     * and the service then update one shared object.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView blinkView;
    private TextView trackTitleView;

    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Dropped when the cache service disconnects, together with the adapter's cache reference.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Holds only the most recently started sync task, which onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while dialog 2 (track info) should be shown. It is saved in the instance state so a
     * recreated activity can refill the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track-info description, captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, rendered section by section in
     * onPrepareDialog and round-tripped through the instance state bundle; an empty or null string
     * hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for dialog 3. A non-null value restored in onCreate
     * makes the playlist load use a maximum age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared in showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item URI by isNewHtml. It is volatile so a write on any thread is seen
     * by later reads, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Whether the resource arrays describe an expandable playlist. It decides whether onStop saves
     * the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once the service and playlist are both available.
     * onServiceConnected or refreshList clears it after a single use.
     */
    private boolean playFirstOnConnect;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded to show progress. It is null whenever
     * the menu has not been created or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that startRefreshAnimation ran before the menu existed; onCreateOptionsMenu replays
     * the animation when it finds this flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it from playlistExpandable, and it
     * survives recreation through the instance state.
     */
    private boolean needRefreshAction;

    /**
     * -1 is passed to AppUtils.getAppName when the share text falls back to the app name.
     */
    int titleResId = -1;
    private int primaryColor;
    /**
     * One Toast is created lazily and reused, so each repeat-mode message replaces the text of the
     * previous one instead of queuing a new toast.
     */
    private Toast toast = null;
    private int primaryColorOverride = -536870913;
    private int secondaryColorOverride = -536870913;

    /**
     * The sound and share flags gate the matching context-menu groups in onContextItemSelected and
     * onCreateItemContextMenu; with the initial values here only the share group acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether the share action stays in the options menu; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Static gate shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * pendingType and pendingPosition remember a set-as-sound request while a permission prompt or
     * the write-settings screen is open. -1 means nothing is pending, and every completion or
     * cancel path resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Keeps the last text written to the track title view even when the view is missing, so
     * onSaveInstanceState can persist it.
     */
    private String statusText;

    /**
     * Receives the playlist manager's local broadcasts for load, expand, save and error, and swaps
     * in the playlist it publishes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so isSamePlaylist compares the
                // service against the old list. It is true when the service has no playlist or is
                // already on this one; only then is the new list pushed to the service.
                boolean playAfterLoad = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Every load resets repeat to OFF and takes shuffle from getShuffleMode, so the
                // values read from the file are not kept.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                // The manager publishes its result through a static slot rather than through the
                // broadcast intent; a null result leaves the current list untouched.
                Playlist loadedPlaylist = Podcast24916_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffle;
                    // Runs before refreshList so the new list already carries the service's
                    // current index and playback state when the adapter binds its rows.
                    syncPlaybackPlaylist(playlist);
                    refreshList();
                    // Only the LOADED path saves; expanding is requested with
                    // SAVE_AFTER_EXPANDING, so the EXPANDED path below does not save again.
                    savePlaylist();

                    if (playAfterLoad) {
                        // Hands the service the freshly loaded instance so the service and the
                        // adapter point at the same object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Lets onPrepareOptionsMenu recompute whether goto_current_track is visible.
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, so expand it again.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the LOADED branch, but without saving, because the expand request
                // already asked the manager to save.
                boolean playAfterLoad = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getShuffleMode();

                Playlist loadedPlaylist = Podcast24916_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffle;
                    syncPlaybackPlaylist(playlist);
                    refreshList();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Stops the spinner started by expandPlaylist whether or not a playlist was
                // published.
                stopRefreshAnimation();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING has an
                // effect: it ends the refresh spinner.
                String statusStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and clears the deferred flag so a later
     * onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the main thread. showTrackInfo and
     * onPrepareDialog use it to move results from background callbacks onto the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Records the display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" extra, -1 for none. It is consumed by whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; if get() yields null,
            // audioService stays null and the playlist sync below is skipped.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only if it is the same playlist; one
                // that belongs to another screen is left playing untouched. A null or empty
                // service playlist is replaced by this one.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))  {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the index and state the service
                        // updates are what the list rows display.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Started once the service is known, so the sync can mark the playing or paused
                // item in the cache.
                startCacheSync();

                // An explicit track from the launching intent takes priority over
                // playFirstOnConnect, and both are cleared so the autoplay happens at most once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file, then loads this podcast's own file. LOADED broadcasts
            // for either name trigger a resync in AudioCacheServiceReceiver.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast24916_cache.dat");

            // Re-activates the service when it is already on this playlist.
            if ((audioService != null) && (playlist != null)) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Relies on onCreate having set recyclerView; the adapter exists only after the first
            // refreshList.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // A second sync start point, so whichever service connects last runs the sync with
            // both references available.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Clears the bound flag and the cache references in the adapter, so rows stop reading
            // from a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }

    };

    /**
     * cacheBound and cacheBinding follow the same bound/pending pattern as the audio service
     * flags, guarding onStart against duplicate bindService calls.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Each tick shows or hides the current-time view and then flips blinkOn, so consecutive ticks
     * alternate: with blinkOn false the view goes INVISIBLE, on the next tick VISIBLE.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (blinkView != null) {
                TextView v = blinkView;
                int i;
                if (blinkOn) {
                    i = View.VISIBLE;
                } else {
                    i = View.INVISIBLE;
                }
                v.setVisibility(i);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms only while the service is playing, so pausing ends the updates without any explicit
     * removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update time and seek bar
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00"
                    // instead of a formatted -1.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));

                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent with no flags. Because PendingIntents that
     * differ only in extras are treated as the same one, callers pass a fresh request code from
     * RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                 String title, int requestCode) {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * The play intent carries the track index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix, an optional title, and a nested PendingIntent that
     * starts the manager's load of Podcast24916_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24916_PlaylistManager.getActionPrefix());

        // A null or empty title leaves the TITLE extra out entirely.
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent loadIntent = Podcast24916_PlaylistManager.createLoadIntent(context, "Podcast24916_playlist.json");

        // A separate fresh request code keeps this load PendingIntent from being matched to an
        // earlier one.
        int loadPiRequestCode = RequestCodes.next();
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, loadPiRequestCode, loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text "title (album, artist, date) uri", then wraps it in the listening_to
     * string. For example, title "T", album "A", artist "B" and no date give "T (A, B) " plus the
     * URI. With no title only the URI is used, and with neither an empty string is wrapped.
     */
    private String getListeningToText(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The parenthesised part appears only when at least one of album, artist or date
                // is non-empty; a comma is placed only between parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    String albumBy = title + " (";

                    if (hasAlbum) {
                        albumBy = albumBy + album;
                        if (hasArtist) {
                            albumBy = albumBy + ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is turned into a Date by DateParser, then formatted
                            // as a date only, with abbreviated month and weekday names.
                            Date d = DateParser.parse(year);
                            albumBy = albumBy + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        albumBy = albumBy + artist;
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            albumBy = albumBy + ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date d = DateParser.parse(year);
                        albumBy = albumBy + DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = albumBy + ")";
                }

                // Separates the title part from the URI that follows.
                if (title.length() > 0) {
                    title = title + " ";
                }

                listeningToText = title + item.uri;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                listeningToText = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Asks the playlist manager service to load Podcast24916_playlist.json with the given maximum
     * age. The reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.action.LOAD",
                null, this, Podcast24916_PlaylistManager.class);

        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24916_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by switching on the
     * button id. Dismissing by back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Called when a track-info fetch finishes. It clears the task and item at once, then posts the
     * dialog work to the handler so the dialogs are touched only on the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog, rather than just dismissing it, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    String shoutcast;
                    // TrackInfo2.empty() is compared by reference, so only a real result produces
                    // the stream statistics block; otherwise just the item title is shown.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title is placed under the item title, separated by
                            // two platform line separators.
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream statistics as lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners, and bitrate,
                        // with a separator after every line but the last.
                        shoutcast = "";
                        shoutcast = shoutcast + getString(
                                info.online != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are reset to empty so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog(2), because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service when bound and to the playlist, then persists its enum name
     * under REPEAT_MODE in the SoundBoardActivity preferences with a synchronous commit. The toast
     * is shown only for a non-empty message; the menu path passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if ((toastMessage != null) && (toastMessage.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml, and false for null.
     * onPrepareDialog uses it to decide whether to download a live stream's info.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Resolves the cache path through the service and checks that the file exists. It returns
     * false when the service is unbound or the name is null or empty. CacheSyncTask calls it on
     * its background thread.
     */
    private boolean hasCachedFile(String uri) {
        AudioCacheService audioCacheService = this.audioCacheService;
        if ((audioCacheService != null) && (uri != null) && (uri.length() > 0)) {
            String filePath = audioCacheService.getFilePath(uri);
            File f = new File(filePath);
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the title view only when no reference is held, because playTrack and onStop drop
     * the reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean blinkOn = false;

    /**
     * Moves the service onto newPlaylist while keeping the item it is playing. If the service is
     * on a different playlist, it returns without touching the service. Otherwise, when the
     * service's index does not point at its current item in the new list, the item is searched by
     * identity and then by URI. For example, an item at index 3 that moved to index 5 becomes
     * current index 5. The service's playback state is copied as well.
     */
    private void syncPlaybackPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playlist that differs in content and identity belongs to another
                    // screen and is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The old index is kept only when the new list has the same item at that
                    // position; otherwise the item is searched for in the new list.
                    if ((currentIndex == -1)
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the item the service is playing in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails isValidIndex, so the new
                    // list's own current index is kept.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, so a service with nothing loaded
            // simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, the permission is requested
     * (after a rationale dialog when Android asks for one) with the type as the request code, and
     * onRequestPermissionsResult finishes the job. With it, the menu type is mapped to a sound
     * type: 1 stays 1, 2 stays 2, 3 becomes 4.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int checkPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Podcast24916.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining or any other button clears the pending request so
                                    // no later callback acts on it.
                                    pendingType = -1;
                                    pendingPosition = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    });

            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
            // Returns while the permission is pending, leaving pendingType and pendingPosition set
            // for the result callback.
            return;
        }

        switch (type) {
            case 1:
                setSoundForTrack(position, 1);
                break;
            case 2:
                setSoundForTrack(position, 2);
                break;
            case 3:
                setSoundForTrack(position, 4);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Before Android M there is no runtime write-settings check, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean rb = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rb = Settings.System.canWrite(this);
        }
        return rb;
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult re-checks the permission and resumes through
     * setSoundWithPermission.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and a ringtone (type 1) has telephony. Each failure shows a toast
     * and returns. On success SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setSoundForTrack(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws for any type other than 1, 2 or 4, so only those types may
            // reach the failure messages.
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == 1)) {
                    String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index as current before the service reads the playlist. The item is fetched
     * through the adapter, so nothing plays while the list has no adapter or the service is
     * unbound. A stored cache progress of zero or more becomes the SEEK_TO extra, so playback
     * resumes where it stopped.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Dropping the reference makes the next setStatusText look the title view up again.
            trackTitleView = null;

            if (!audioServiceBound) {
                audioServiceBinding = true;
                // Binds with the same play intent when no binding exists yet; the connection
                // callback then syncs the playlist.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps sound type codes to display names: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The current-time view found here is the same view blinkTimer toggles.
     */
    private void setTimeText(String timeText) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(timeText);
        }
    }

    /**
     * Reconciles cache entries with the files on storage and with the service's live playback
     * state, on a background thread. It returns a Boolean change flag, and onPostExecute redraws
     * the list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast24916.this.audioCacheService;
            boolean hasChanges = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // Storage and download availability are read once per run and applied to every
                // item.
                boolean mounted = StorageUtils.isExternalStorageAvailable();
                boolean pathOk = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item for the comparisons below.
                    AudioItem currentItem = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    int k = 0;
                    // The loop checks isCancelled on each step, so a cancel from onStop ends the
                    // scan early.
                    for (int trackCount = playlist.size(); (k < trackCount) && (!isCancelled());  k++) {
                        AudioItem item = playlist.getItem(k);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem ci = audioCacheService.getItem(uri);
                                // An entry marked available loses that mark when storage is gone
                                // or its file is missing. A DOWNLOADED entry that is not available
                                // regains it if the file is present, or else drops back to NONE.
                                // Both cases count as changes.
                                if (ci.available) {
                                    if ((!mounted) || (!hasCachedFile(ci.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if ((mounted) && (hasCachedFile(ci.fileName))) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanges = true;
                                }

                                CacheItem.CacheStatus status = ci.status;
                                // QUEUED entries are restarted when downloads are allowed and the
                                // item is a remote file rather than a live stream; restarting does
                                // not count as a change.
                                if (pathOk && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.startDownload(item.uri, false);
                                        }
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if ((!isPlayingThis) || (!isCurrentItem)) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingThis && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file availability checks run; no playback status
                    // is touched.
                    int k = 0;
                    for (int trackCount = playlist.size(); (k < trackCount) && (!isCancelled());  k++) {
                        AudioItem item = playlist.getItem(k);
                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.isCached(uri)) {
                                CacheItem ci = audioCacheService.getItem(uri);
                                if (ci.available) {
                                    if ((!mounted) || (!hasCachedFile(ci.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        hasChanges = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if ((mounted) && (hasCachedFile(ci.fileName))) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // onPostExecute runs on the main thread, so the adapter can be notified directly.
            boolean hasChanges = (Boolean) taskResult;
            if ((!isCancelled()) && (hasChanges) && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.action.SAVE",
                null, this, Podcast24916_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24916_playlist.json");
        Podcast24916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registers an empty template playlist (asset path, MANUAL source, shuffle, repeat OFF,
     * episode item class) as current, then asks the manager to fill it from the four resource
     * arrays and save it afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.action.EXPAND",
                null, Podcast24916.this.getApplicationContext(), Podcast24916_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24916/podcast_playlist_407387_214224_24916";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916_Episode";

        Podcast24916_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24916_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24916_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24916_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24916_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24916_playlist.json");
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * On the first call it creates the adapter with this activity as every listener and the cache
     * service, which may still be null; later calls swap in the playlist and, when bound, the
     * cache. It then restores the saved scroll position and consumes any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                int layoutId = R.layout.podcast_list_row_podcast24916;
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        audioCacheService, layoutId));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();

            if ((playlist != null) && (audioService != null)) {
                boolean isPlayingThis;
                // Autoplay runs only when the service is stopped, or paused on another playlist,
                // so a track already playing or paused here is not interrupted; the flags are
                // cleared either way.
                if (autoPlayTrack >= 0) {
                    isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                        playTrack(0);
                    }
                    playFirstOnConnect = false;
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode written into every playlist this activity loads, expands or
     * builds.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
        if (currentShuffle == null) {
            if (playlist != null) {
                currentShuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                currentShuffle = audioService.getShuffleMode();
            } else {
                currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentShuffle;
    }

    // Scroll Position

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; a missing "listIndex" scrolls to the top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index, with a synchronous commit. Nothing is
     * saved before layoutManager exists.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Treats a missing TelephonyManager as having telephony; only a device that reports
     * PHONE_TYPE_NONE counts as lacking it, which blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        // Only MEDIA_MOUNTED counts; a read-only mount is a different state and is reported as not
        // mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Expands the refresh action view now if the item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    //
    // App Override Methods
    //

    @Override
    protected final void applyThemeColors(int primaryColor, int secondaryColor) {
        // A primary color of -1 keeps whatever color was stored before.
        if (primaryColor != -1) {
            this.primaryColor = primaryColor;
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24916_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // The banner goes into the content ad layout; onCreate also loads a banner into the same
        // layout directly.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu paramMenu) {
        // goto_current_track is shown only when the service is playing this playlist and the
        // playlist has a current index.
        MenuItem gotoCurrent = paramMenu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlayingThis && (currentTrack != -1)) {
                    enabled = true;
                }
            }
            gotoCurrent.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(paramMenu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is visible, the share item is forced into the action bar with the share
        // icon; otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only when needed, and replays an animation that was requested
        // before this menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu result rather than the framework's
        // onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Cases that open a screen only set intent; it is started once after the switch.
        Intent intent = null;
        switch (item.getItemId()) {
            // The repeat items act only when a playlist exists, and they pass no toast text.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.goto_current_track:
                // With a current track on the playing playlist, it opens the episode screen for
                // that index with CLEAR_TOP and publishes the playlist through the manager. The
                // break inside the if skips the toast below.
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlayingThis && (currentTrack != -1)) {
                        intent = new Intent(this, Podcast24916_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast24916_PlaylistManager.setCurrentPlaylist(playlist);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveScrollState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24916");
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String sendText = "";

                // Prefers the active service's now-playing text, skipping the no_track
                // placeholder, followed by the current item's URI. Without an active service it
                // uses the playlist's current item, and if the result is empty it falls back to
                // the app name.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (!nowPlayingText.equals(this.getString(R.string.no_track)))) {
                        sendText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (sendText.length() > 0) {
                            sendText = sendText + " ";
                        }
                        sendText = sendText + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    sendText = getListeningToText(playlist.getCurrentItem());
                }
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, AppUtils.getAppName(this, titleResId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sendText);
                handled = true;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int requestCode;
        String title;

        // onCreateItemContextMenu adds each entry as menu.add(group, position, ...), so the item
        // id is the list position and the group id selects the action; an id of -1 goes to the
        // base class.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int id = item.getGroupId();
        switch (id) {
            // The sound groups 1 to 3 first need the write-settings permission; only once it is
            // granted does the storage permission flow run.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                // Shares one episode's listening text through a text/plain SEND intent; an empty
                // text falls back to the app name.
                if (shareAllowed) {
                    title = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            title = getListeningToText(selectedItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppName(this, titleResId));
                            }

                            Intent sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            startActivity(sendIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the info
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play, for remote non-live items only. The play PendingIntent is passed
            // along so playback can begin after the download. When the cache service is unbound, a
            // DOWNLOAD intent with AUTOPLAY true starts it instead.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && (trackItem.isRemote()) && (!trackItem.type.isLiveStream())) {
                        requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, trackItem.title,
                                requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24916");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only; the unbound fallback sends AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null) && (trackItem.isRemote()) && (!trackItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack.
            case 14:
            case 15:
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast24916");
                break;
            // Pause and stop act only on the current track of the playlist the service is playing.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                    (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {

                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Rewinding the current track seeks the service to 0 and resets its stored progress.
            // For any other track only the stored progress is reset, which needs the cache
            // service. The list is redrawn when either happens.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or through a DELETE intent to the
            // cache service when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Each call creates a new task; only the newest is kept for onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Sets up the list, restores the saved dialog and menu state, reads the autoplay index, then
     * picks the playlist source. When the manager is idle, an expandable playlist is loaded from
     * JSON with a maximum age of one day, and a fixed one is built straight from the resource
     * arrays. When the manager is busy, its broadcast will deliver the result.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoreShowingTrackInfo = false;
        boolean restoreTrackInfoItem = false;

        setActivityTitle(R.string.Podcast24916_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, which lets RecyclerView skip relayout of the view
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoreShowingTrackInfo = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");

            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreTrackInfoItem = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status text back into the title view.
                setStatusText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        if (!Podcast24916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24916_track_types,
                    R.array.Podcast24916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                // While a track-info dialog or fetch is being restored, the load is requested with
                // a maximum age of zero instead of one day.
                if (restoreShowingTrackInfo || restoreTrackInfoItem) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The playlist can't be expanded, so build it from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24916/podcast_playlist_407387_214224_24916";
                expander = expander.fromResources(this, R.array.Podcast24916_track_files,
                        R.array.Podcast24916_track_titles, R.array.Podcast24916_track_descriptions,
                        R.array.Podcast24916_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916_Episode";
                // Built synchronously, so the list can be shown at once without waiting for a
                // broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values
            // restored from the bundle.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24916_track_types,
                        R.array.Podcast24916_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running in the manager.
            if (Podcast24916_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // "window" is the WINDOW_SERVICE name; the rotation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog; cancelling it aborts the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface paramAnonymousDialogInterface, int
                                    paramAnonymousInt) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface paramAnonymousDialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2, each section's heading, divider and text are made visible when its string is
     * non-empty and GONE otherwise. For dialog 3, it starts the right fetch for the stored item,
     * or posts an error task when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the view only while track info is meant to be shown and the view has been
            // inflated.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = getString(R.string.track_has_no_title);
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title = trackInfoTitle;
                    }
                    titleTextView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new
                            // description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are downloaded unless the URI matches lastBadHtml, in which case
                // the dialog is shown at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        Podcast24916TrackDownloadListener listener = new Podcast24916TrackDownloadListener(this, item);
                        Downloader task = new Downloader(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener(this, item);

                    // Assets are read by file descriptor from the asset manager, while other items
                    // go through RemoteInfoTask by URI; both report back through
                    // TrackInfoListener.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String assetPath = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "f" and URI
                            // "x.mp3" open "f/x.mp3".
                            if ((assetPath != null) && (!"".equals(assetPath))) {
                                uri = assetPath + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task state is cleared and the
                            // dialog still appears through RefreshTrackInfoTask, with empty info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new RefreshTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // No stored item, for example after the state was lost, leads to the error task
                // instead of a fetch.
                handler.post(new Podcast24916TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Play mode is reread on every start so preference changes take effect on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound, not started, with a START intent and player type 2. The
        // binding flag keeps a pending bind from being repeated.
        if ((!this.audioServiceBound) && (!this.audioServiceBinding)) {
            audioServiceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);

        }

        if ((!cacheBound) && (!cacheBinding)) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, which keeps it running after onStop
            // unbinds. BIND_IMPORTANT raises the binding's priority.
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if ((cacheBound) && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Podcast24916_cache.dat");
        }

        // onStop unregisters and nulls each receiver, so every start registers a fresh one with
        // LocalBroadcastManager.
        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache" +
                    ".broadcast.DOWNLOADED");

            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            localIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, localIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            localIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(this.setRingtoneReceiver, localIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24916.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the service reference that
        // onServiceDisconnected leaves in place.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreScrollPosition finds it when the
        // list is refreshed.
        saveScrollState();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Notes that a non-configuration instance is being retained; onPause clears the flag
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle paramBundle) {
        super.onSaveInstanceState(paramBundle);

        // The fetch item is saved only when one is pending, so a recreated activity can restart
        // the fetch.
        if (trackInfoItem != null) {
            paramBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        paramBundle.putString("LastBad7Html", lastBadHtml);
        paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's current scroll offset is read from the live view; without a visible dialog
        // the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        paramBundle.putString("TrackInfoTitle", trackInfoTitle);
        paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        paramBundle.putString("TrackInfoArtist", trackInfoArtist);
        paramBundle.putString("TrackInfoYear", trackInfoYear);
        paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        paramBundle.putString("TrackInfoDescription", trackInfoDescription);

        paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        paramBundle.putString("StatusText", statusText);
    }


    /**
     * For an expandable playlist it resets the ad loader and checks the manager's saved status:
     * EXPANDED re-expands, SAVED reloads with a one-day maximum age, and any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. It then cancels the
     * sync, unbinds the audio service, detaches the cache from the adapter, asks for the cache to
     * be saved, unbinds the cache service, unregisters all four receivers, drops the view
     * references and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast24916_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Runs before audioCacheService is nulled below, so the save request still receives the
        // bound service.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (this.audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The request code is the menu type that setSoundWithPermission used, so 3 maps to sound type
     * 4 as it does there. Pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForTrack(pendingPosition, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForTrack(pendingPosition, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForTrack(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // permission is now granted, the stored request continues into the storage-permission
        // step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(playIntent);


                Analytics.logEvent("Podcast", "Play", "Podcast24916");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the step is sent to the service.
            // Otherwise only the local playlist's current index moves and the rows are redrawn;
            // without a playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
            // OFF, with a toast naming the new mode; with no playlist the cycle starts from OFF.
            Playlist.RepeatMode oldMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (oldMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
            }
        }
    }


    @Override
    public final void onItemClick(int pos) {
        // Negative positions are ignored.
        if (pos < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24916_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("TRACK_INDEX", pos);
        Podcast24916_PlaylistManager.setCurrentPlaylist(playlist);

        // The episode screen's intent is wrapped in an IntentLauncher and handed to
        // AdLoader.showInterstitial rather than started directly.
        final IntentLauncher launcher = new IntentLauncher(this, intent);

        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Offers only actions that fit the row's cache and playback state. Group ids match the cases
     * in onContextItemSelected and the item id carries the row position. Without a bound cache
     * service only the share entry is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(pos))) {
            return;
        }

        AudioItem item = this.playlist.getItem(pos);
        AudioService.PlaybackState playerState;
        boolean selected = true;
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.audioCacheService != null) {
            // Remote items without a local copy get the download and stream entries; local or
            // downloaded items go to the else branch.
            if ((item != null) && (item.isRemote()) && (!item.isLocalFile()) && (!this.audioCacheService.hasLocalFile(item.uri))) {
                if (downloadActionsEnabled) {
                    String url = item.uri;
                    CacheItem.CacheStatus status;
                    boolean canDownload;
                    // Downloading is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED or
                    // PLAYING; download-and-play is also hidden while it is STREAMING.
                    if ((this.audioCacheService != null) && (status = this.audioCacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING) {
                        canDownload = true;
                    } else {
                        canDownload = false;
                    }

                    if (canDownload) {
                        if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, pos, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean isDownloading;
                String url = item.uri;
                if ((this.audioCacheService != null) && (this.audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING)) {
                    isDownloading = true;
                } else {
                    isDownloading = false;
                }
                if (isDownloading) {
                    menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream;
                String itemUri = item.uri;
                CacheItem.CacheStatus cacheStatus;
                // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                // DOWNLOADED or PLAYING.
                if ((this.audioCacheService != null) && ((cacheStatus = this.audioCacheService.getStatus(itemUri)) != CacheItem.CacheStatus.STREAMING) &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        cacheStatus != CacheItem.CacheStatus.PLAYING) {
                    canStream = true;
                } else {
                    canStream = false;
                }

                if (canStream) {
                    menu.add(14, pos, 0, R.string.audio_context_menu_stream);
                }

                // A row counts as selected only when the service is on this playlist and the row
                // is its current index.
                if (!((this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())))
                        || !this.playlist.isCurrentIndex(pos)) {
                    selected = false;
                }

                // For the selected row, pause, stop and rewind follow the service's live state,
                // with rewind only past position 0. Unselected rows offer rewind when stored
                // progress is above 0.
                if (selected && this.audioService.isPlaying()) {
                    menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                }
                if (selected && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!((this.audioService != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())))
                        || !this.playlist.isCurrentIndex(pos)) {
                    selected = false;
                }

                // This branch reads the playlist's own playbackState, which syncPlaybackPlaylist
                // copies from the service, instead of querying the service.
                playerState = this.playlist.playbackState;
                // Play is offered unless this is the selected row and it is already Playing.
                if ((!selected) || (playerState != AudioService.PlaybackState.Playing)) {
                    menu.add(15, pos, 0, R.string.audio_context_menu_play);
                }

                if (selected) {
                    if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
                        menu.add(16, pos, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, pos, 0, R.string.audio_context_menu_stop);
                    }
                    if ((this.audioService != null) && (this.audioService.getPosition() > 0)) {
                        menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (this.audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a local file for the item.
                if ((item != null) && this.audioCacheService.hasLocalFile(item.uri)) {
                    menu.add(19, pos, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last for every valid row while sharing is allowed.
        if (this.shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Ignores every broadcast while the service is on another playlist. STATE_CHANGED redraws the
     * rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message as
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                int playerType;
                String stateStr = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache: status changes redraw the list, a deletion toasts
     * only for a URI in this playlist, a load of either cache file resyncs and redraws, and errors
     * with a non-empty message are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null) && (playlist.indexOfUri(uri) != -1)) {
                    Toast.makeText(Podcast24916.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Reacts only to the two cache file names selected and loaded in onStart and the
                // cache connection.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") || filename.equals("Podcast24916_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast24916.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Gets the tags of an asset or a remote file for the track info dialog.
     */
    static final class TrackInfoListener implements TrackInfoTask.Listener {

        /**
         * Holds the activity and item so a finished fetch can call showTrackInfo, which posts its
         * work to the main-thread handler.
         */
        private final Podcast24916 outer;
        private final AudioItem item;

        TrackInfoListener(Podcast24916 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            outer.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Posted when an asset cannot be opened, so the info dialog still opens, showing the title and
     * description with no stream data.
     */
    static final class RefreshTrackInfoTask implements Runnable {

        private final Podcast24916 outer;
        private final AudioItem item;

        RefreshTrackInfoTask(Podcast24916 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.showTrackInfo(item, TrackInfo2.empty());
        }
    }
}
