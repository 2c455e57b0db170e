/*
 * Shows one podcast's episode list and connects it to a playback service and a download cache
 * service. onCreate either builds the playlist directly from resource arrays or asks
 * Podcast24880_PlaylistManager to load or expand it. The manager answers through local broadcasts
 * handled by PlaylistManagerReceiver, which replaces the playlist field and hands the new list to
 * AudioService. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop reverses those steps, so service references are only usable
 * between the two calls. The playlist, the bound services and the RecyclerView adapter are shared
 * state that the service connections, the receivers, CacheSyncTask and user actions all read and
 * replace. Context menu group ids link onCreateItemContextMenu to onContextItemSelected, and
 * dialog ids 2 and 3 link a track info request to its display.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Implements the list's click, context menu and adapter callbacks itself, which is why
 * PlaylistAdapter is built with this activity passed three times, once for each listener role.
 */
public class Podcast24880 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are allowed for
     * the tag "none".
     */
    private static final AdGate optionsHelper = new AdGate();
    /**
     * When false, onCreateItemContextMenu leaves out the download-and-play and download entries;
     * nothing in this class sets it to anything but true.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Text for the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * copies them into the dialog's views, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState
     * and applied again in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it, and
     * onPrepareDialog fills views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Restored in onCreate and saved in onSaveInstanceState. isNewErrorHtml compares URIs against
     * it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose metadata is being fetched. Context menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it, and results or errors clear it. If it is non-null when the
     * activity is recreated, onCreate treats track info as still showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata fetch that is running, kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configurationChanging;

    private View trackInfoView;

    /**
     * Last status message. It is saved in instance state so that onCreate can hand it back to
     * setStatusText after recreation.
     */
    private String statusText;
    /**
     * Looked up lazily. onStop and playTrack set it back to null, so the next use calls
     * findViewById again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private int lastHeaderColor;

    /**
     * Episode list shown by the adapter. It is replaced when the playlist manager reports a load
     * or an expansion, or adopted from AudioService when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Only ever assigned null. The cache disconnect callback passes it to the adapter to detach
     * the cache.
     */
    private CacheSnapshot playbackSource;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * audioCacheStarted keeps onStart from starting and binding the cache service a second time
     * before the connection arrives; audioCacheBound is set once the connection has arrived.
     */
    private boolean audioCacheStarted;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * bindingRequested keeps onStart from binding again while a bind is still pending; the
     * connection callback sets audioServiceConnected.
     */
    private boolean audioServiceConnected;
    private boolean bindingRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate context menu groups 2 (notification), 3 (alarm) and 1 (ringtone) in
     * onContextItemSelected. All of them start false in the constructor.
     */
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean ringtoneAllowed;

    /**
     * shareInMenu adds and handles the Share context menu entry (group 4); shareMenuEnabled keeps
     * the toolbar Share item instead of removing it.
     */
    private boolean shareInMenu;
    private boolean shareMenuEnabled;

    /**
     * Set when the refresh spinner should run before the menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the Refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * Request to start track 0 once the service and the list are ready. onCreate sets it false,
     * and the audio connection and refreshList clear it after acting on it.
     */
    private boolean autoPlayFirstPending;
    /**
     * Result of Playlist.isExpandable on the track arrays. It decides between loading or expanding
     * through the manager and building the list locally.
     */
    private boolean playlistExpandable;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra. -1 means none, and the
     * field goes back to -1 once it has been used.
     */
    private int autoPlayTrackIndex;
    /**
     * A single toast reused for repeat-mode messages, so repeated taps replace its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;


    /**
     * Refresh action item whose action view is expanded to show progress. It is null when the menu
     * has no Refresh item.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayMode streamMode;

    /**
     * Flipped by blinker on each run so that the elapsed time view flashes.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so its runnables run on the main thread, where Android
     * constructs activities. Track info callbacks post through it to reach that thread.
     */
    private final Handler handler;

    /**
     * Display rotation recorded in onCreate; it is -1 until then.
     */
    private int lastRotation;
    /**
     * The latest cache reconciliation task. onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Passed to AppUtils.getAppName to build the fallback share text; it stays -1 in this class.
     */
    int nowPlayingSourceId;
    /**
     * A parked ringtone, notification or alarm request (type 1, 2 or 3) and the list index it
     * targets. They are held while a permission dialog or the settings screen is open, and -1 in
     * both means nothing is pending.
     */
    private int pendingSoundType;
    private int pendingItemPosition ;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection;
    /**
     * Runs the runnable that alternates currentTimeView between visible and invisible.
     */
    private BlinkTimer blinker;
    /**
     * Copies the service position into the seek bar and elapsed time text, and reposts itself
     * every second while playing.
     */
    private Runnable progressRunnable;

    /**
     * Sets the defaults and builds the two service connections and the two runnables. They are
     * anonymous classes that read and write this activity's fields.
     */
    public Podcast24880() {

        nowPlayingSourceId = -1;
        streamMode = PlayMode.STREAM;

        notificationAllowed = false;
        alarmAllowed = false;
        ringtoneAllowed = false;

        shareInMenu = true;
        shareMenuEnabled = true;
        lastRotation = -1;
        autoPlayTrackIndex = -1;
        pendingSoundType = -1;
        pendingItemPosition = -1;

        audioServiceConnected = false;
        bindingRequested = false;
        handler = new Handler();
        audioServiceConnection = new ServiceConnection() {

            // Called when AudioService is bound. If the service has no playlist or an empty one,
            // it takes this activity's playlist. If it already holds the same playlist, the
            // activity adopts the service's instance, so both share the current index and state. A
            // different playlist is left playing. In every case the cache is then reconciled and
            // any pending autoplay runs.
            @Override
            public void onServiceConnected(final ComponentName className, IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                audioServiceConnected = true;

                if (playlist != null && audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    } else if (playlist.isSamePlaylist(newPlaylist)) {
                        // Switching to the service's object keeps the list adapter in step with
                        // the list the service actually plays.
                        playlist = newPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                    // Reconciles the cache records now that the service's current item can be
                    // checked.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    // An explicit AutoPlayTrack index takes priority over the play-first request.
                    // Both are consumed so that a later reconnect does not start playback again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirstPending = false;
                    } else if (autoPlayFirstPending) {
                        playTrack(0);
                        autoPlayFirstPending = false;
                    }
                }

                // Rebuilds the options menu so that the Go to current track item reflects the
                // newly bound service.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy sets
                // it to null.
                audioServiceConnected = false;
            }
        };

        audioCacheConnection = new ServiceConnection() {

            // Called when the cache service is bound. It selects the shared cache file, merges
            // this podcast's own cache file into it, attaches the cache to the adapter and
            // reconciles statuses.
            @Override
            public void onServiceConnected(final ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                audioCacheBound = true;
                // These are the same two calls, in the same order, that onStart makes when the
                // cache is already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24880_cache.dat");
                // If the audio service is already on this playlist, it is marked active again.
                if (audioService != null && playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        audioService.setActive(true);
                    }
                }
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(audioCacheService);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
            }


            // Detaches the cache from the adapter by passing null (playbackSource has just been
            // set to null), so the rows stop reading from a service that is gone.
            @Override
            public void onServiceDisconnected(final ComponentName className) {
                audioCacheBound = false;
                playbackSource = null;
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(playbackSource);
                }
            }
        };
        blinkVisible = false;
        // Each run shows the time view when blinkVisible is true and hides it otherwise, then
        // inverts the flag, so consecutive runs alternate.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // A position of -1 from the service is still passed to the seek bar but is shown as 0:00.
        // Any other position is shown in TimeFormatter's format.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null && seekBar != null) {
                    int seek = audioService.getPosition();
                    if (seek != -1) {
                        seekBar.setProgress(seek);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seek));
                        }
                    } else {
                        seekBar.setProgress(seek);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // Because it reposts only while playing, the loop stops by itself on pause or
                    // stop; something else must post it again to restart it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        };
    }

    /**
     * Collapses the refresh item's action view, which ends the progress indicator, and drops any
     * deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to write the playlist to Podcast24880_playlist.json. The
     * playlist is handed over through the static setCurrentPlaylist before startService, so it is
     * in place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.action.SAVE",
                null, this, Podcast24880_PlaylistManager.class);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24880_playlist.json");
        Podcast24880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent with flags 0. Callers pass a fresh request
     * code from RequestCodes.next(), because PendingIntents that differ only in their extras would
     * otherwise match, and the existing one would be returned with its old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title,
                                                 int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);

    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, the title when it is
     * non-empty, and a PendingIntent that asks the manager to load Podcast24880_playlist.json.
     */
    private static Intent createPlayIntent(Context context,
                                           Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24880_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadPlaylistIntent = Podcast24880_PlaylistManager.createLoadIntent(context, "Podcast24880_playlist.json");
        // Its own request code keeps this load PendingIntent from matching one created earlier for
        // the same manager intent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                loadPlaylistPendingIntent);
        return intent;
    }

    /**
     * Formats share text as the title, an optional part in brackets with artist, album and date,
     * then the URI, all wrapped in the listening_to string. For example, title Psalms, no artist,
     * album Morning and a date give "Psalms (Morning, <formatted date>) <uri>". With no title only
     * the URI is used, and with neither an empty string goes into listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String baseTitle = item.title;
            if (baseTitle != null && baseTitle.length() > 0) {
                title = baseTitle;
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The artist comes first when present, then the album, then the date. A comma is
                // added only when something already precedes that part inside the brackets.
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // The base title was non-empty, so title is non-empty here and a space always
                // separates it from the URI.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager to read Podcast24880_playlist.json, passing maxAgeMilli as the
     * allowed age of the saved copy. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMilli) {
        Intent playlistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.action.LOAD",
                null, this, Podcast24880_PlaylistManager.class);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24880_playlist.json");
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilli);
        startService(playlistIntent);
    }

    /**
     * Shows an OK/Cancel alert. The same listener serves both buttons and tells them apart by the
     * button id it receives, while back presses and outside taps go to cancelHandler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveHandler)
                .setNegativeButton(android.R.string.cancel, positiveHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    /**
     * The posted runnable runs on the handler's thread. It closes the progress dialog (id 3),
     * fills the track info fields from the item and the fetched info, and opens the info dialog
     * (id 2). The task and the pending item are cleared first, so the progress dialog's cancel
     * listener, which checks trackInfoTask, no longer acts.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Podcast24880.this.removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // With no real info (null, or the shared empty() instance), only the item
                    // title is shown and the stream block is left empty.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream's song title, when present, goes under the item title after
                        // two line breaks.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() :
                                item.title;
                        // The stream block has one line each for online status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for any item shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The description starts scrolled to the top for each new item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast24880.this.showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml; null gives false.
     */
    private boolean isNewErrorHtml(String badHtml) {
        boolean isNew;
        if (badHtml == null) {
            isNew = false;
        } else {
            isNew = !badHtml.equals(lastBadHtml);
        }
        return isNew;
    }

    // True when the cache service has an existing file on disk for the given cached file name.
    private boolean localFileExists(String fileName) {
        // The field is read once because CacheSyncTask calls this method from a background thread,
        // while onStop can set audioCacheService to null.
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it plays from it.
    private void syncServicePlaylist(Playlist readPlaylist) {
        // Nothing happens without a bound service and a playlist to give it.
        if (audioService != null && readPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            // When the service already has a playlist, this works out which track of the new list
            // stays current. When it has none, the new list is simply installed.
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's list does not match the activity's playlist field, the new list
                // is accepted only when it is the same playlist as the service's. Otherwise the
                // service keeps what it is playing.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(readPlaylist)) {
                        return;
                    }
                    // The service's index is kept when that slot in the new list holds the item
                    // the service is playing. Otherwise the new list is searched for that item,
                    // first by item and then by URI, and -1 is used when nothing is playing. For
                    // example, if the service is at index 3 and that episode is now at index 5,
                    // slot 3 differs and indexOf finds 5.
                    int audioIndex = audioPlaylist.getCurrentIndex();
                    if (audioIndex == -1 ||
                            !AudioItem.areSame(readPlaylist.getItem(audioIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            audioIndex = readPlaylist.indexOf(currentItem);
                            if (audioIndex == -1) {
                                audioIndex = readPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (readPlaylist.isValidIndex(audioIndex)) {
                        readPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                // The new list takes over the service's playback state, which the context menu
                // reads through playlist.playbackState.
                readPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(readPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with what
     * AudioService is playing, off the main thread. doInBackground returns whether any record
     * changed, and onPostExecute then redraws the list. It reads the playlist and service fields
     * directly and stops the loop once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Copied so that onStop clearing the field does not affect this run.
            AudioCacheService audioCacheService = Podcast24880.this.audioCacheService;
            boolean changed = false;
            // With no playlist or no cache there is nothing to reconcile, and the result is false.
            if (playlist == null || audioCacheService == null) {
            } else {
                // Both flags come from StorageUtils. The first decides whether cached files may
                // count as present, the second whether queued downloads may start.
                boolean onWifi = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // Current-item checks apply only when the service holds this playlist.
                    // Otherwise each entry is compared against AudioItem.empty().
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            boolean cached;
                            if (audioCacheService.isCached(sourceUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(sourceUri);
                                // A record marked available is downgraded when its file is gone or
                                // the first storage flag is false. For example, a download deleted
                                // from disk flips to unavailable and sets changed.
                                if (cacheItem.available) {
                                    cached = onWifi && localFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        audioCacheService.setAvailable(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    cached = onWifi && localFileExists(cacheItem.fileName);
                                    if (cached) {
                                        audioCacheService.setAvailable(sourceUri, true);
                                    } else {
                                        audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items start downloading when downloads are allowed,
                                // except live streams and items that cannot be downloaded. A
                                // PLAYING or STREAMING record for anything but the service's
                                // current item is set to STOPPED.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's live state, overriding whatever the record held.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(sourceUri, audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the file checks run and playback
                    // statuses are left alone.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            if (audioCacheService.isCached(sourceUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(sourceUri);
                                if (cacheItem.available) {
                                    if (!(onWifi && localFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (onWifi && localFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(sourceUri, true);
                                    } else {
                                        audioCacheService.setStatus(sourceUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled; onStop cancels it as
         * the screen stops.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts, but only while the service holds the same playlist as this
     * activity (isCurrentPlaylistPlaying). Events for any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // Position updates move the seek bar and the elapsed time text; a missing extra counts
            // as position 0.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seek));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // State changes redraw the rows so that they follow the service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Service errors go to the title view through setStatusText, which also keeps the
                // message for recreation.
                String statusMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setStatusText(statusMessage);
                }
            }
        }
    }

    /**
     * Handles AudioCacheService broadcasts. Status changes redraw the list, and deleting an item
     * that is in this playlist shows a toast. A finished load of either cache file runs
     * CacheSyncTask again, and errors that carry a message are shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(downloadedUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int i = playlist.indexOfUri(fromUri);
                        if (i != -1) {
                            Toast.makeText(Podcast24880.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this activity selects and merges trigger a resync;
                // loads of any other file are ignored.
                if (file != null &&
                        (file.equals("audio_cache.dat") ||
                                file.equals("Podcast24880_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast24880.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the playlist field,
     * gets repeat OFF and the current shuffle mode, is synced to the service and then shown. A
     * failed load falls back to expanding, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced. It is true when the service has no
                // playlist or holds the old copy of this one, and in that case the service is
                // given the new copy after the list refresh.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Podcast24880_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // Loaded lists are written back here, while expanded ones are saved by the
                    // manager itself, because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved copy, the playlist is rebuilt by expanding it.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Podcast24880_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Ends the spinner started by expandPlaylist, even when readPlaylist is null.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusCode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf needs the extra to be exactly one of PlaylistStatus's constant
                    // names. Only ERROR_EXPANDING gets any handling.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
        return getString(R.string.Podcast24880_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return optionsHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into contentAdLayout after the base class's own ad setup; onCreate also
     * loads a banner into the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request 50 is the write settings screen opened by requestWriteSettingsPermission. If the
     * permission is now granted, the parked sound request resumes through downloadWithPermission;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemPosition != -1) {
                    downloadWithPermission(pendingSoundType, pendingItemPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * its current index, or 0 without a playlist. Prev and next go through the service when it
     * holds this playlist; otherwise they only move the list's own cursor and redraw. Repeat
     * cycles through OFF, one track and all tracks.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            Playlist playlist = this.playlist;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24880.this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24880");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24880.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast24880.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, only the playlist's current index
                // changes and the rows redraw; nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast24880.this, audioService.getClass());
                    startService(intent);
                } else {
                    playlist = this.playlist;
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast24880.this, audioService.getClass());
                    startService(intent);
                } else {
                    playlist = this.playlist;
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, each with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the list index and the group id is the action, matching the groups added
     * in onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class, and
     * every handled group returns true even when its checks made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Ringtone (1), notification (2) and alarm (3) each need the WRITE_SETTINGS
                // permission first. Without it, the request is parked and the settings screen is
                // offered.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            downloadWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            downloadWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            downloadWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }

                // Shares the selected item's now-playing text as plain text, falling back to the
                // app name when the text is empty.
                case 4: {
                    if (shareInMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to,
                                            AppUtils.getAppName(this, nowPlayingSourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts
                // the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play: the cache service downloads the item and then fires a
                // PendingIntent that starts it through createPlayIntent. When the cache service is
                // not bound, the same request goes out as a DOWNLOAD intent with the AUTOPLAY
                // extras.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, id, selectedItem.title, requestCode);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(playIntent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24880");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only, through the bound cache or, when it is not bound, through a
                // DOWNLOAD intent with AUTOPLAY set to false.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                // Stream (14) and play (15) both go through playTrack, which resumes from any
                // saved position.
                case 14:
                case 15: {
                    playTrack(id);
                    Analytics.logEvent("Podcast", "Play", "Podcast24880");
                    break;
                }

                // Pause and stop act only when the service is on this playlist and the chosen row
                // is its current track.
                case 16: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24880.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast24880.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Rewind: for the track the service is on, it seeks to 0 and clears the saved
                // progress; for any other track it only clears the saved progress. The rows redraw
                // only if one of these ran.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(id)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the downloaded file through the bound cache, or with a DELETE intent to
                // the cache service when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the list and restores dialog and refresh state, then obtains the playlist. If the
     * manager reports a load under way, only the refresh flags are updated. Otherwise an
     * expandable playlist is loaded through the manager, and a fixed one is built in place from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24880_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        boolean shownTrackInfo = false;
        // These keys match onSaveInstanceState. A pending metadata item also counts as showing
        // track info.
        if (savedInstanceState != null) {
            shownTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shownTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            shownTrackInfo = shownTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to play automatically once the service connects or the list is refreshed; -1
            // means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstPending = false;

        if (Podcast24880_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Done only on first creation, because a recreated activity has already restored
                // these flags from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24880_track_types, R.array.Podcast24880_track_files);
                this.needsRefresh = playlistExpandable;
            }
            // An expansion in progress restarts the refresh spinner.
            if (Podcast24880_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24880_track_types, R.array.Podcast24880_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age is 0 when track info was open or pending, otherwise 1000*60*60*24 =
                // 86,400,000 ms, which is one day.
                long desiredAge = showingTrackInfo || shownTrackInfo ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(desiredAge);
            } else {
                // Fixed lists are built from the file, title, description and type arrays under
                // the podcast's path, with repeat OFF and Podcast24880_Episode as the item class.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24880/podcast_playlist_407387_214224_24880";
                Playlist.PlaylistExpander withArrays = expander.fromResources(this, R.array.Podcast24880_track_files,
                        R.array.Podcast24880_track_titles,
                        R.array.Podcast24880_track_descriptions,
                        R.array.Podcast24880_track_types);
                withArrays.source = Playlist.PlaylistSource.MANUAL;
                withArrays.shuffleMode = getShuffleMode();
                withArrays.repeatMode = Playlist.RepeatMode.OFF;
                withArrays.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880_Episode";
                Playlist newPlaylist = withArrays.build();
                playlist = newPlaylist;
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track info dialog and id 3 is the indeterminate progress dialog shown while
     * metadata loads; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Podcast24880.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is forced to always show as an icon, or is removed when disabled. Refresh stays only
     * when needsRefresh is set, and a deferred spinner start runs now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needsRefresh) {
            // The item reference is taken here so that updateRefreshProgress and
            // stopRefreshAnimation can drive it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles preferences, the repeat choices, share, jump to the current track, refresh and stop.
     * The shuffle items and unknown ids fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        int id = item.getItemId();
        Playlist playlist = this.playlist;
        if (id == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_off) {
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            playlist = this.playlist;
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            playlist = this.playlist;
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            playlist = this.playlist;
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            // With an active service, the share text is its now-playing text wrapped in
            // listening_to (unless it is the no_track placeholder), plus the current URI.
            // Otherwise it is built from this playlist's current item, and if it is still empty,
            // listening_to with the app name is used.
            String title = "";
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    title = this.getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (title.length() == 0) {
                title = this.getString(R.string.listening_to,
                        AppUtils.getAppName(this, nowPlayingSourceId));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
        } else if (id == R.id.goto_current_track) {
            // Jumps only when the service holds this playlist and the playlist has a current
            // index; the episode screen receives the playlist through setCurrentPlaylist.
            boolean enabled = false;
            playlist = this.playlist;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    enabled = playlist.isSamePlaylist(audioPlaylist);
                    int index = playlist.getCurrentIndex();
                    if (!enabled || index == -1) {
                        enabled = false;
                    }
                }
            }
            if (enabled) {
                intent = new Intent(this, Podcast24880_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                Podcast24880_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so that refreshList can restore it when the
            // expanded list arrives.
            saveScrollPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24880");
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, Podcast24880.this, audioService.getClass());
                startService(playIntent);
            }
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and playback info in preferences on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text only when its value is non-empty, and is set to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three paths: live streams use Downloader for stream listener info, assets use
            // AssetInfoTask on a descriptor from the app's assets, and everything else uses
            // RemoteInfoTask on the URI. Every result reaches showTrackInfo through the handler,
            // and a null result becomes TrackInfo2.empty().
            final AudioItem newTrack = pendingTrackInfoItem;
            if (newTrack != null) {
                if (newTrack.type.isLiveStream()) {
                    // A live stream URI equal to lastBadHtml skips the fetch and shows the dialog
                    // with no stream info.
                    if (isNewErrorHtml(newTrack.uri)) {
                        pendingTrackInfoItem = newTrack;

                        Downloader.DownloadListener2 shoutcastListener = new Downloader.DownloadListener2() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                if (newTrack != null) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (info == null) {
                                                    showTrackInfo(newTrack, TrackInfo2.empty());
                                                } else {
                                                    showTrackInfo(newTrack, info);
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            // An error shows the dialog without stream info, but only for a URI
                            // other than lastBadHtml; otherwise nothing is shown.
                            @Override
                            public void onError(final String uri, int errorCode) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isNewErrorHtml(uri)) {
                                                showTrackInfo(newTrack, TrackInfo2.empty());
                                            }
                                        }
                                    });
                                }
                            }
                        };
                        Downloader task = new Downloader(shoutcastListener);
                        trackInfoTask = task;
                        task.execute(newTrack.uri);
                    } else {
                        showTrackInfo(newTrack, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = newTrack;
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 info) {
                            if (newTrack != null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (info == null) {
                                                showTrackInfo(newTrack, TrackInfo2.empty());
                                            } else {
                                                showTrackInfo(newTrack, info);
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        // Clears the request and shows a toast with the message, or a generic one
                        // when the message is null or empty.
                        public void onError(final AudioItem item, final String message, TrackInfo2 info) {
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = message == null || message.isEmpty() ? getString(R.string.error_unable_to_load_audio_metadata) : message;
                                        Toast.makeText(Podcast24880.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (newTrack.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            String path = newTrack.uri;
                            // Assets are opened under the playlist folder when one is set. For
                            // example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = getString(R.string.error_misc_error, newTrack.title);
                                        Toast.makeText(Podcast24880.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(newTrack.uri);
                    }
                }
            } else {
                // Opening dialog 3 without a pending item only shows a toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = getString(R.string.error_no_track_to_show_metadata_for);
                            Toast.makeText(Podcast24880.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Go to current track is visible only when the service holds this playlist and the playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                enabled = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (!enabled || index == -1) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            }
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the sound types passed to requestPermissions, so 1, 2 and 3 map to
     * setAsSound types 1, 2 and 4. The parked request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingItemPosition = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's last
     * recorded status: EXPANDED expands it again, and SAVED reloads the saved copy with a one-day
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24880_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The scroll offset is saved only while the dialog is showing,
     * so otherwise onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with player type 2 unless it is already bound or a bind is pending. Then
     * it starts and binds AudioCacheService or, when already bound, selects and merges its cache
     * files again, and registers the four local receivers. Each step is guarded, so repeated
     * onStart calls do not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);
        if (!audioServiceConnected && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    Podcast24880.this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        int flags;
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);
            // BIND_IMPORTANT raises the service's priority along with this client, and
            // BIND_AUTO_CREATE creates the service if needed.
            flags = BIND_IMPORTANT;
            flags |= Context.BIND_AUTO_CREATE;
            bindService(intent, audioCacheConnection, flags);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24880_cache.dat");
        }

        IntentFilter filter;
        if (audioCacheReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels reconciliation,
     * unbinds both services, unregisters all four receivers and clears the cached views. The
     * adapter drops the cache and requestSaveCache runs before audioCacheService is set to null.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24880_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceConnected) {
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            bindingRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Parks the sound request and offers to open the system WRITE_SETTINGS page for this package;
     * onActivityResult with code 50 resumes it. Any answer other than OK clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        pendingSoundType = soundType;
        pendingItemPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingItemPosition = -1;
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Requires WRITE_EXTERNAL_STORAGE before setAsSound. It asks for the permission with the sound
     * type as the request code, showing a rationale first when the system advises one. When the
     * permission is already granted, it runs at once, maps type 3 to the alarm value 4, and clears
     * the parked request.
     */
    private void downloadWithPermission(final int soundType, int itemPosition) {
        pendingSoundType = soundType;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24880.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingItemPosition = -1;
                                        break;

                                    default:
                                        pendingSoundType = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case 1:
                    setAsSound(itemPosition, 1);
                    break;
                case 2:
                    setAsSound(itemPosition, 2);
                    break;
                case 3:
                    setAsSound(itemPosition, 4);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial. The playlist travels
     * through setCurrentPlaylist, and CLEAR_TOP removes any screens above an existing episode
     * screen in the task.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast24880_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast24880_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Builds the row menu using the group ids that onContextItemSelected handles, with the row
     * index as the item id. Items that play from a local copy get play, pause, stop, rewind and
     * delete according to playlist state. Other items get download, cancel and stream entries
     * according to cache status, plus pause, stop and rewind according to service state. When the
     * cache service is not bound, only share is added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean cached;
                // Local branch: the item is not downloadable, is a local file, or has already been
                // downloaded to the cache.
                if (item == null || !item.isDownloadable() || item.isLocalFile() || audioCacheService.hasLocalFile(item.uri)) {
                    boolean isCurrentPlaylist = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this exact track is the one playing.
                    if (!isCurrentPlaylist || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlaylist) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                } else {
                    if (downloadOptionsEnabled) {
                        String url = item.uri;
                        CacheItem.CacheStatus status;
                        if (audioCacheService != null) {
                            status = audioCacheService.getStatus(url);
                        } else {
                            status = null;
                        }
                        // Download entries are hidden once the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        cached = audioCacheService == null ||
                                status == CacheItem.CacheStatus.QUEUED ||
                                status == CacheItem.CacheStatus.DOWNLOADING ||
                                status == CacheItem.CacheStatus.DOWNLOADED ||
                                status == CacheItem.CacheStatus.PLAYING;
                        if (!cached) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null &&
                            audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus status;
                    if (audioCacheService != null) {
                        status = audioCacheService.getStatus(item.uri);
                    } else {
                        status = null;
                    }
                    // Stream is hidden while the item is streaming, downloading, downloaded or
                    // playing.
                    cached = audioCacheService == null ||
                            status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING ||
                            status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING;
                    if (!cached) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentPlaylist = audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isCurrentPlaylist && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            if (shareInMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this activity, whether or not
     * anything is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Expands the refresh item's action view now, or defers the start through
     * startProgressWhenReady until onCreateOptionsMenu creates the item.
     */
    private void updateRefreshProgress() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * playlist shell with the path, source, modes and item class is handed over first through
     * setCurrentPlaylist. The result arrives as PLAYLIST_EXPANDED, which stops the spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24880_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24880/podcast_playlist_407387_214224_24880";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24880_Episode";
        Playlist buildingPlaylist = expander.build();
        Podcast24880_PlaylistManager.setCurrentPlaylist(buildingPlaylist);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24880_track_files);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24880_track_titles);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24880_track_descriptions);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24880_track_types);
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24880_playlist.json");
        playlistIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistIntent);

        updateRefreshProgress();
    }

    /**
     * Shows the current playlist: it creates the adapter on first use and swaps its playlist
     * afterwards, restores the saved scroll position, then runs any pending autoplay. Autoplay
     * starts only when the service is stopped, or paused on another playlist, so it does not
     * resume this playlist's paused track.
     */
    private void refreshList() {

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast24880);
            recyclerView.setAdapter(adapter);

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not pushed, so an attached cache stays until the disconnect
                // callback or onStop clears it.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }

        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed even when nothing was started, so the launch request is
                // not retried.
                autoPlayTrackIndex = -1;

            } else if (autoPlayFirstPending) {

                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }

            } else {
                return;
            }
            autoPlayFirstPending = false;
        }
    }

    // Retrieve current shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible), the playlist's playback
     * state and its current index to this activity's preferences, writing them synchronously with
     * commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemIndex == RecyclerView.NO_POSITION) {
                topItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topItemIndex);
                    if (playlist != null) {
                        String playbackState = playlist.playbackState.name();
                        editor.putString("playerState", playbackState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so no runtime check
     * applies.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in the
     * named preferences file, and shows the message, if any, in the reused toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Checks that storage is mounted, that there is a playlist and an item, that the item is not a
     * live stream, and that a ringtone (type 1) has a phone radio, showing a toast with the reason
     * when a check fails. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setAsSound(int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneRadio() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                                item);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Counts the device as having a radio when TelephonyManager is unavailable or reports any
     * phone type other than NONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Moves the playlist's current index. Then, if the adapter has an item there and the service
     * is bound, it installs this playlist on the service and sends PLAY for that index, adding the
     * cached progress as SEEK_TO when it is 0 or more. The same intent is used to bind when the
     * service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so without an adapter only the index change happens.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24880.this, audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Makes setStatusText look the title view up again.
            titleView = null;

            if (!audioServiceConnected) {
                bindingRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else, so callers
     * translate request type 3 to 4 first.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId;
        switch (soundType) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(labelId);
    }

    /**
     * Keeps the message for onSaveInstanceState and shows it in the track title view when that
     * view is found.
     */
    private void setStatusText(String msg) {
        statusText = msg;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(msg);
        }
    }

    /**
     * -1 means no header colour, so lastHeaderColor keeps the last one.
     */
    @Override
    protected final void applyThemeColors(final int headerColor, final int accentColor) {
        if (headerColor != -1) {
            lastHeaderColor = headerColor;
        }

    }

}
