/*
 * Shows one podcast's episode list in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or loaded or expanded in the background by
 * Podcast24804_PlaylistManager, which hands the result back through its static current playlist
 * and a local broadcast. onStart binds both services and registers four local receivers, and
 * onStop saves, unbinds and unregisters them again. Each service connection lines up the shown
 * playlist with the service's and starts a CacheSyncTask that matches cache statuses to files on
 * storage and to playback. Menu actions become intents or direct calls to the services, and track
 * info dialogs are filled by background tasks that report back to the activity.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the row click, row context-menu, adapter click and adapter cache listener for the
 * PlaylistAdapter it creates in refreshList, passing itself three times to the adapter
 * constructor. All playlist, service and dialog state lives in instance fields shared by the
 * lifecycle methods, the service connections, the broadcast receivers and the nested tasks, so any
 * of those may change a field another one reads.
 */
public class Podcast24804 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Passed to AppUtils.getAppName to build the fallback share text when neither the playing
     * service nor the selected item gives a usable title.
     */
    int appId = -1;

    // Flag to enable/disable downloads
    private static boolean downloadsEnabled = true;

    /**
     * One instance shared by every instance of this activity; shouldShowAds asks it with the key
     * "none" whether ads may be shown.
     */
    private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as runtime permission request
     * codes in requestStoragePermission and onRequestPermissionsResult, so their values must stay
     * distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    /**
     * Each context menu item is added with one of these group ids and with the playlist index as
     * its item id; onContextItemSelected switches on the group and reads the index back from the
     * item id.
     */
    public static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    public static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    public static final int MENU_GROUP_DOWNLOAD = 12;
    public static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    public static final int MENU_GROUP_PLAY_TRACK = 15;
    public static final int MENU_GROUP_PAUSE_TRACK = 16;
    public static final int MENU_GROUP_STOP_TRACK = 17;
    public static final int MENU_GROUP_REWIND_TRACK = 18;
    public static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Request code for the system write settings screen; onActivityResult checks for it before
     * continuing a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog and onCreateDialog: DIALOG_GETTING_TRACK_INFO is the
     * progress dialog shown while a fetch runs, DIALOG_TRACK_INFO the dialog that shows the
     * result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type this activity uses with the audio service
    private static final int PLAYER_TYPE_PODCAST = 2;

    // Maximum age of the saved playlist before it is reloaded
    private static final long MAX_CACHE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Ringtone menu group and playlist index held across the permission dialogs and the settings
     * screen round trip; -1 in either means nothing is pending, and every exit path of that flow
     * sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtonePosition = -1;

    /**
     * The playlist shown in the list. It may be swapped for the audio service's own instance when
     * the service connects, and is replaced when the playlist manager reports a load or an
     * expansion.
     */
    private Playlist playlist;
    /**
     * Only set to null when the cache service disconnects, and then handed to the adapter so rows
     * stop reading cache state from the lost service.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * seekBar is set to null in onStop; progressRunnable and the position broadcast handler update
     * nothing while it is null. currentTimeText is looked up lazily from R.id.time_current the
     * first time it is needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    /**
     * One Toast reused by setRepeatMode so repeated repeat-mode taps replace the shown text rather
     * than queueing a new toast each time.
     */
    private Toast toast = null;
    private int statusBarFlags = -536870913;
    private int navBarFlags = -536870913;

    /**
     * Each of the three ringtone flags must be true for its context menu group to start the
     * permission flow; contextShareEnabled gates both adding and handling the per-track share
     * item, optionsShareEnabled the share action in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Flipped on every run of the BlinkTimer runnable, which shows or hides currentTimeText by it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; prepareTrackInfo and the
     * asset-failure path post through it so that dialog and view work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * True while DIALOG_TRACK_INFO should show content. onPrepareDialog only fills the views when
     * it is true, and it is saved in the instance state so a recreated activity knows the dialog
     * was open.
     */
    boolean showingTrackInfo;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private AudioService audioService;
    /**
     * audioServiceBound is true from onServiceConnected until onStop or a disconnect;
     * audioBindRequested stops onStart and playTrack from issuing a second bindService while one
     * is already outstanding.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    /**
     * Connection for AudioService. On connect it decides whose playlist wins, starts a cache sync
     * and runs any pending autoplay, in that order, so the autoplay sees the playlist the service
     * really uses.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The reference taken from the binder may give null; the block below is skipped then
            // and only the bound flag and the options menu change.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has a non-empty playlist that is this one, so its
                // instance is adopted; it has a non-empty different playlist, which is left alone
                // and the service is not marked active; or it has none, so it gets ours.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Get the actual playlist being used by the audio service.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PODCAST;

                        // Tell the service to prepare for playback.

                        audioService.setActive(true);

                        // The adapter is pointed at the service's playlist object so rows show the
                        // service's current index and state, not a stale copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    //
                    // The service has no playlist yet - give it ours.
                    //

                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PODCAST;

                    // Tell the service to prepare for playback.

                    audioService.setActive(true);
                }

                // Get all the cache information in a background task

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // autoPlayTrack comes from the "AutoPlayTrack" intent extra. It is played once and
                // reset to -1 so a later reconnect does not replay it; autoPlayPending instead
                // starts the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu because the goto current track item is only visible when
            // the service plays this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioCacheService. It selects the shared cache, merges this playlist's cache
     * file into it, hands the service to the adapter and starts a sync, so rows can show download
     * state as soon as the cache is known.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The order matters: the default "audio_cache.dat" is selected first and
            // "Podcast24804_cache.dat" is then merged into it; onStart repeats the same pair when
            // the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Podcast24804_cache.dat");

            // If the audio service is already playing this playlist it is marked active again now
            // that the cache is available.
            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Tell the list adapter that we're available
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // Either connection may finish first, so both start a sync; the field holds the newest
            // task, which onStop cancels.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On loss of the cache service the adapter is given the null snapshot so rows no
            // longer query it.
            cacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheSnapshot);
            }
        }
    };
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView titleText;
    /**
     * Set from onPositionChanged to the old index whenever that index is not -1.
     */
    private int trackPosition;
    // Toggles the visibility of the current time text
    private BlinkTimer hideTextRunnable = new BlinkTimer(new Runnable() {
        // Each run shows the text when blinkVisible is true and hides it when false, then flips
        // the flag; the first run, with the flag false, hides the text.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Last status line text, saved in the instance state and put back on the title view in
     * onCreate.
     */
    private String statusText;
    /**
     * Reads the service position, moves the seek bar and time text, and reposts itself every 1000
     * milliseconds only while the service is playing, so the loop ends by itself once playback
     * stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text is set to
                    // "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        if (currentTimeText == null)
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        if (currentTimeText != null)
                            currentTimeText.setText(text);
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeText == null)
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        if (currentTimeText != null)
                            currentTimeText.setText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Index of a track to play once the service is ready, -1 for none; read from the start intent
     * in onCreate.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of DIALOG_TRACK_INFO, written by prepareTrackInfo, TrackInfoCallbackImpl and
     * ShowTrackInfoTask and read by onPrepareDialog. All are saved in onSaveInstanceState and
     * restored in onCreate so a rotation keeps the dialog text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingAudioItem is the item whose info is being fetched and pendingTask the running fetch.
     * The item is saved as a parcelable so a recreated activity can restart the fetch; the task is
     * cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask pendingTask;
    /**
     * Declared volatile so a value written by TrackInfoListener on another thread is seen by the
     * UI thread when onPrepareDialog compares a stream URI against it.
     */
    volatile String lastHtml;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Result of Playlist.isExpandable on the track type and file arrays. It decides whether the
     * playlist goes through the manager or is built directly, whether onStop saves it and whether
     * onRestart reloads it.
     */
    private boolean playlistIsExpandable;

    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * A refresh animation asked for before the options menu exists sets startProgressWhenReady,
     * and onCreateOptionsMenu starts it once refreshItem is found; needRefreshAction decides
     * whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Also clears the deferred flag, so a menu created afterwards does not start the animation
     * again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist object goes through the static setCurrentPlaylist rather than the intent, which
     * carries only the file name; it is set before startService so it is in place when the SAVE
     * request is handled.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.action.SAVE", null, this, Podcast24804_PlaylistManager.class);
        managerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24804_playlist.json");
        Podcast24804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    //
    // Pending intent that starts playing the given track
    //
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int id) {
        // Flag 0 means a matching existing PendingIntent is reused with its old extras, and extras
        // do not count when matching; a distinct id per call keeps each track's play intent
        // separate.
        Intent playIntent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, id, playIntent, 0);
    }

    /**
     * The play intent carries the track index, the player type, the playlist id when there is a
     * playlist, the manager's action prefix, the title only when non-empty, and a PendingIntent
     * for a LOAD of "Podcast24804_playlist.json" that the receiver of this intent can send to get
     * the saved playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
        if (playlist != null)
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24804_PlaylistManager.getActionPrefix());
        if (title != null && ! title.isEmpty())
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        Intent loadPlaylistIntent = Podcast24804_PlaylistManager.createLoadIntent(context, "Podcast24804_playlist.json");
        // A fresh request code from RequestCodes.next() keeps this load PendingIntent from
        // matching an earlier one.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

        return playIntent;
    }

    /**
     * Create the "listening to" text for a track.
     * <p/>
     * If the item has a title it is shown, followed by album, artist and date in brackets where present, then the URI.
     * Without a title only the URI is used.
     *
     * @param item
     * @return
     */
    private String buildTrackTitle(AudioItem item) {
        // Example: title "Ep 1", no album, artist "Choir" and a date give "Ep 1 (Choir, " plus the
        // formatted date, then ") " and the URI, all placed into the listening_to string. With an
        // empty title only the URI is used, and with neither the listening_to string gets an empty
        // argument.
        boolean hasTitle;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasDate;

        String title = "";

        if (item != null) {
            String fileTitle = item.title;
            hasTitle = fileTitle != null && fileTitle.length() > 0;

            if (hasTitle) {
                String fileAlbum = item.album;
                String fileArtist = item.artist;
                String fileDate = item.date;

                hasAlbum = fileAlbum != null && fileAlbum.length() > 0;
                hasArtist = fileArtist != null && fileArtist.length() > 0;
                hasDate = fileDate != null && fileDate.length() > 0;

                if (hasAlbum || hasArtist || hasDate) {
                    fileTitle += " (";
                    if (hasAlbum) {
                        fileTitle += fileAlbum;
                        if (hasArtist)
                            fileTitle += ", " + fileArtist;
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted for the device
                            // locale with the date shown and all parts abbreviated.
                            Date date = DateParser.parse(fileDate);
                            fileTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        fileTitle += fileArtist;
                        if (hasDate) {
                            Date date = DateParser.parse(fileDate);
                            fileTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(fileDate);
                        fileTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    fileTitle += ")";
                }

                // hasTitle guarantees fileTitle is non-empty here, so a single space always
                // separates it from the URI.
                title = (fileTitle.length() > 0 ? fileTitle + " " : fileTitle) + item.uri;
            } else {
                // No title - just use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver expands
     * the playlist on the latter; onCreate passes 0 for maxAgeMillis when restoring an open track
     * info dialog, otherwise one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.action.LOAD", null, this, Podcast24804_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24804_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Show a confirmation dialog.
     *
     * @param message         Message to display
     * @param clickListener   handles clicks
     * @param cancelListener  handles cancellations
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the which argument;
        // cancelListener covers back and outside taps, which call neither button.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fill in the track info fields on the UI thread and show the track info dialog.
     */
    void prepareTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the pending fetch first, so cancelling the progress dialog after this point
        // cancels nothing. The field work is posted through the handler, so this method may be
        // called off the main thread, as TrackInfoListener does.
        final Handler handler = this.handler;

        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String description;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // TrackInfo2.empty() is compared by identity: onPrepareDialog passes it when a
                    // stream URI equals lastHtml, and then only the item title is shown and the
                    // trackInfoShoutcast block stays empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        description = info.getSongTitle();
                        if (description.length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + description;
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the platform line separator: online or offline by
                        // whether info.online is nonzero, current and unique listeners, peak,
                        // maximum and bitrate.
                        trackInfoShoutcast = "" +
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so values from an earlier track never
                    // show under a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the repeat mode on the playlist.
     * <p/>
     * If the audio service is running we will set the repeat mode on the service as well. The mode is saved to the preferences.
     * <p/>
     * A Toast with the message is shown unless the message is null or empty.
     *
     * @param mode    Repeat mode to set
     * @param message Message to display, may be null or empty
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the playlist and the shared preferences file named after
        // SoundBoardActivity under "REPEAT_MODE" as the enum name; commit writes it before
        // returning.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        // Save to the preferences

        SharedPreferences preferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu items pass null to change the mode silently; the repeat indicator
        // passes a message so each tap shows the new mode.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }

        }
    }

    /**
     * For live streams where we fetch a web page to get information on the track currently being streamed.
     * <p/>
     * A null URL always results in a false return.
     *
     * @param html The URL to check
     * @return true if it differs from the last HTML, false otherwise
     */
    private boolean isDifferentFromLastHtml(String html) {
        // With lastHtml still null, any non-null argument counts as different.
        return html != null && ! html.equals(lastHtml);
    }

    /**
     * The title view is cached in titleText; playTrack and onStop reset it to null so the next
     * call looks the view up again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setText(text);
    }

    /**
     * Request storage permission if we need to. This may display a rationale.
     * <p/>
     * Save the ringtone type and position as instance fields so we can retain them.
     */
    @SuppressWarnings("ConstantConditions")
    private void requestStoragePermission(final int type, final int index) {

        // Save these input parameters so we can retain them
        pendingRingtoneType = type;
        pendingRingtonePosition = index;

        // Three outcomes: permission already granted, so the ringtone is set now and pending
        // cleared; not granted with a rationale due, so a confirm dialog asks first; otherwise the
        // system request goes out at once with the menu group as request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Can't save file - do we show a rationale first ?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the menu group, so
                                        // onRequestPermissionsResult can pick the ringtone type,
                                        // while the index comes from pendingRingtonePosition.
                                        // Example: group MENU_GROUP_SET_NOTIFICATION leads to
                                        // setAsRingtone with TYPE_NOTIFICATION.
                                        ActivityCompat.requestPermissions(Podcast24804.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtonePosition = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu group to the RingtoneManager type; any other group sets nothing.
            switch (type) {
                case MENU_GROUP_SET_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case MENU_GROUP_SET_NOTIFICATION: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case MENU_GROUP_SET_ALARM: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared here because no permission callback will follow on this path.
            pendingRingtoneType = -1;
            pendingRingtonePosition = -1;
        }

    }

    /**
     * Request WRITE_SETTINGS permission by sending the user to the system settings.
     *
     * @param type                    Ringtone menu group
     * @param selectedItemIndex       selectedItemIndex that was selected
     */
    private void requestWriteSettingsPermission(final int type, final int selectedItemIndex) {

        // Save these input parameters so we can retain them
        pendingRingtoneType = type;
        pendingRingtonePosition = selectedItemIndex;

        // OK sends the user to the system write settings page for this package; the result comes
        // back to onActivityResult under REQUEST_WRITE_SETTINGS, which continues to the storage
        // step if the permission was granted.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package for the settings
                                // page to show this app.
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtonePosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtonePosition = -1;
                    }
                });
    }

    /**
     * Set the selected item as the device ringtone, notification sound or alarm.
     * <p/>
     * Setting a ringtone needs a device with phone capability.
     *
     * @param index Index of item to set
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in order: storage mounted, playlist present, valid index and item, not a live
        // stream, and a phone for TYPE_RINGTONE. The work itself is handed to SetRingtoneService
        // with the item, the playlist folder and the type; each failed check shows a long toast
        // and returns.
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            // Get the playlist

            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // Live streams are refused for every type, and getRingtoneTypeName puts the
                    // type's name into the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item from the adapter. Only with
     * both an item and a bound service does it hand over the playlist, mark the service active and
     * start the play action; without a service only the index changes.
     */
    private void playTrack(int index) {
        AudioItem item;
        Intent playIntent;

        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        if (rvAdapter != null) {
            item = (AudioItem) ((PlaylistAdapter) rvAdapter).getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
            audioService.setActive(true);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            // Items in the cache may have a saved position - if so resume from there.

            if (audioCacheService != null) {
                // A negative progress means no saved position, so no seek extra is added; 0 or
                // more is sent. Example: a saved progress of 90000 adds SEEK_TO 90000 and playback
                // resumes there.
                int endPosition = audioCacheService.getProgress(item.uri);
                if (endPosition >= 0)
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", endPosition);
            }

            startService(playIntent);
            // Reset so the next setStatusText looks the title view up again.
            titleText = null;

            // Bind if we are not bound yet

            if (! audioServiceBound) {
                // Binding with the play intent; the request flag stops onStart from issuing
                // another bind before this one connects.
                audioBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException;
     * putting default first in the switch does not change which case matches.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Bring the given playlist into line with the one the audio service is playing and hand it to the service.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service already has a playlist that is not this one by isSamePlaylist, it is
        // left untouched and nothing is handed over. Otherwise the new playlist gets the service's
        // current index and playback state and is then set on the service, so a reload does not
        // move the playing track.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();

                if (! audioServicePlaylist.matches(playlist)) {
                    if (! audioServicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = audioServicePlaylist.getCurrentIndex();

                    // Example: the service plays the item at index 3, but the reloaded list gained
                    // an episode at the top, so index 3 is another item; searching by item and
                    // then by URI gives 4, which becomes the new current index.
                    if ((index == -1) || ! AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the audio item that the audio service is actually playing.
                        AudioItem audioServiceAudioItem = audioService.getCurrentItem();
                        if (audioServiceAudioItem != null) {
                            index = newPlaylist.indexOf(audioServiceAudioItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioServiceAudioItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Get the playback state from the service

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PODCAST;
        }
    }

    /**
     * The playlist set through setCurrentPlaylist is a template with path, source, modes and item
     * class but no tracks; the intent supplies the four resource array ids to fill it and asks for
     * a save afterwards. The manager answers with PLAYLIST_EXPANDED or ERROR, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24804_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24804/podcast_playlist_407387_214224_24804";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804_Episode";
        Podcast24804_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24804_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24804_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24804_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24804_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24804_playlist.json");
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * The first call creates the adapter with the current playlist and whatever cache service is
     * bound, even null; later calls swap in the playlist and cache. Autoplay only starts when the
     * service is stopped, or paused on another playlist, so a track already playing from this list
     * is not restarted, and both autoplay fields are cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24804));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        // Set to the position saved on the last pause
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: the service is paused on this same playlist, so isPlayingThis is true
                // and nothing starts; paused on another playlist, the requested track starts.
                if (audioService.isStopped() || ((audioService.isPaused()) && ! isPlayingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || ((audioService.isPaused()) && ! isPlayingThis)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Get the shuffle mode
     *
     * @return The current mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
            mode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    /**
     * Scroll to the saved position of the top visible item
     */
    private void restoreScrollPosition() {
        // getPreferences is a file private to this activity; with no saved "listIndex" the list
        // starts at position 0.
        SharedPreferences userAttribs = getPreferences(Context.MODE_PRIVATE);
        if (userAttribs != null) {
            int lastListIndex = userAttribs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }
    }

    /**
     * Save the position of the top visible item and the playlist state
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, such as an empty list, and is
            // saved as 0; the playback state name and current index are saved alongside when there
            // is a playlist.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences userAttribs = getPreferences(Context.MODE_PRIVATE);
            if (userAttribs != null) {
                SharedPreferences.Editor editor = userAttribs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Playing this current playlist?
     *
     * @return true if so, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist is
        // this one by isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API level 23 this permission is granted at install time, so the check returns true
     * without asking Settings.System.canWrite.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Does the device have phone capability?
     */
    private boolean isGsmPhone() {
        // True unless the TelephonyManager reports PHONE_TYPE_NONE, so CDMA and SIP phones count
        // too, and a missing TelephonyManager also counts as a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Is the external storage mounted?
     *
     * @return true if so, false otherwise
     */
    private static boolean isExternalStorageMounted() {
        // Only the read-write MEDIA_MOUNTED state passes; a read-only mount counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without a menu item yet, the animation is deferred by setting startProgressWhenReady, which
     * onCreateOptionsMenu checks.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * A negative index, such as a row with no adapter position, is ignored. The episode screen
     * gets the index and reads the playlist through the static setCurrentPlaylist; the launch is
     * wrapped in an IntentLauncher and handed to AdLoader.showInterstitial.
     */
    @Override
    public void onItemClick(int index) {

        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast24804_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24804_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }


    /**
     * Records the old index unless it is -1.
     */
    @Override
    protected void onPositionChanged(int oldIndex, int newIndex) {
        if (oldIndex != -1)
            this.trackPosition = oldIndex;
    }

    /**
     * Items carry the playlist index as item id and a group id for the action. An invalid index or
     * missing playlist adds no items; without a bound cache service only the share item can
     * appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if ((playlist == null) ||
                (! playlist.isValidIndex(index))) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // If the track is the one that is currently playing then we can pause/restart or stop the track.
        // Otherwise if we do not have the local file then we can download in the background, and we can
        // start streaming.

        boolean isCurrent;
        boolean isRemoteFile;
        CacheItem.CacheStatus cacheStatus;

        boolean canDownloadAndPlay = false;
        boolean canDownload = false;
        boolean canCancel = false;
        boolean canStream = false;
        boolean canDelete = false;
        boolean canRewind = false;
        boolean canPause = false;
        boolean canStop = false;
        boolean canRestart = false;
        AudioService.PlaybackState playbackState;

        if (audioCacheService != null) {

            // remote file that is not stored locally?

            isRemoteFile = audioItem != null && audioItem.isDownloadable() && ! audioItem.isLocalFile();

            // A remote item not stored locally. Example: status NONE offers Download, Download and
            // play and Stream; DOWNLOADING offers only Cancel; STREAMING offers Download but
            // neither Download and play nor Stream.
            if (isRemoteFile && ! audioCacheService.hasLocalFile(audioItem.uri)) {

                if (downloadsEnabled) {
                    cacheStatus = audioCacheService.getStatus(audioItem.uri);
                    canDownload = cacheStatus != CacheItem.CacheStatus.QUEUED
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                            && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                            && cacheStatus != CacheItem.CacheStatus.PLAYING;
                    canDownloadAndPlay = canDownload
                            && audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING;
                }

                canCancel = audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;

                cacheStatus = audioCacheService.getStatus(audioItem.uri);
                canStream = cacheStatus != CacheItem.CacheStatus.STREAMING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                        && cacheStatus != CacheItem.CacheStatus.PLAYING;

                // Current means the service plays this playlist and the index is the playlist's
                // current one; pause needs playing, stop needs playing or paused.
                isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index);

                if (isCurrent && audioService.isPlaying())
                    canPause = true;

                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    canStop = true;

                    // Rewind is offered for the current track once the service position passes 0,
                    // and for other tracks once the cache holds a saved progress above 0.
                    if (audioService != null && audioService.getPosition() > 0)
                        canRewind = true;
                } else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    canRewind = true;

            } else {

                // For local or stored items the state comes from playlist.playbackState rather
                // than from the service. Play is offered unless the item is current and Playing;
                // pause when Playing or Preparing; stop unless Stopped.
                isCurrent = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(index);
                playbackState = playlist.playbackState;

                if (!isCurrent || (playbackState != AudioService.PlaybackState.Playing)) {
                    canRestart = true;
                }

                // if the track is current we can maybe pause and stop
                if (isCurrent) {
                    if ((playbackState == AudioService.PlaybackState.Playing) ||
                            (playbackState == AudioService.PlaybackState.Preparing)) {

                        canPause = true;
                    }

                    // Don't allow stopping when the audio service stopped
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        canStop = true;
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                        canRewind = true;

                } else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    canRewind = true;

                // Delete is offered only when the cache holds a local file for the item.
                if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri))
                    canDelete = true;
            }
        }

        // Build the menu based on the context

        if (canDownloadAndPlay)
            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
        if (canDownload)
            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
        if (canCancel)
            menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        if (canStream)
            menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
        if (canRestart)
            menu.add(MENU_GROUP_PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
        if (canPause)
            menu.add(MENU_GROUP_PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);
        if (canStop)
            menu.add(MENU_GROUP_STOP_TRACK, index, 0, R.string.audio_context_menu_stop);
        if (canRewind)
            menu.add(MENU_GROUP_REWIND_TRACK, index, 0, R.string.audio_context_menu_rewind);
        if (canDelete)
            menu.add(MENU_GROUP_DELETE_FILE, index, 0, R.string.audio_context_menu_delete);

        // Share does not depend on the cache service, so it is the one item that can appear while
        // that service is unbound.
        if (contextShareEnabled)
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected boolean isHomeActivity() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        // The activity classes come from the resource array R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24804_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        // Delegates to the shared AdGate with the key "none".
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();

        // Load the ad into the layout container.

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returning from the write settings screen continues a pending ringtone request if the permission was granted.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; whether permission was granted is read
        // from canWriteSettings. If granted and a request is pending, the storage permission step
        // continues with the same pending fields, otherwise they are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtonePosition != -1)
                    requestStoragePermission(pendingRingtoneType, pendingRingtonePosition);
            } else {
                pendingRingtoneType = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        // Which button was clicked?

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {

                // Each press hands this playlist to the service first, so Play always targets this
                // list even if the service was playing another; the index is the playlist's
                // current one, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PODCAST;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);

                startService(intent);

                Analytics.logEvent("Podcast", "Play", "Podcast24804");
            }
        }

        //
        // Pause and stop
        //

        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        }
        //
        // Previous and next buttons. If the audio service isn't playing the
        // current playlist then just set the index and notify the adapter.
        // Otherwise send an intent to the audio service.
        //
        else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist; otherwise
            // only the local cursor moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        //
        // Shuffle and repeat indicator clicks
        //
        else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        } else if (viewId == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist it
            // counts as OFF and moves to ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the playlist index and the group decides the action. An id of -1 or an
     * unknown group goes to the superclass; every known group returns true even when a null
     * playlist or service leaves nothing done.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        Intent startIntent;
        AudioItem audioItem;
        boolean set = false;

        switch (groupId) {
            case MENU_GROUP_SET_RINGTONE: {
                // If WRITE_SETTINGS is already allowed the storage permission step follows at
                // once; otherwise the settings round trip comes first, and its result continues to
                // the storage step.
                if (canSetRingtone) {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, index);
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION: {

                if (canSetNotification) {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_SET_NOTIFICATION, index);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, index);
                }
                break;
            }

            case MENU_GROUP_SET_ALARM: {

                if (canSetAlarm) {
                    if (canWriteSettings())
                        requestStoragePermission(MENU_GROUP_SET_ALARM, index);
                    else
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, index);
                }
                break;
            }

            //
            // Show track info
            //
            case MENU_GROUP_SHOW_TRACK_INFO: {

                // Only stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog when that dialog is prepared.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {

                        // The fields are gathered in the background while a progress dialog is shown.

                        pendingAudioItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                startIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Non-downloadable items and live streams are skipped. A fresh request code
                    // keeps this play PendingIntent distinct; with the cache bound it is passed
                    // directly, otherwise a DOWNLOAD intent carries the URI and autoplay extras so
                    // the service starts itself.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingAutoplayIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        // Download now and start playing when done
                        if (pendingAutoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingAutoplayIntent);
                            } else {
                                startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                                startService(startIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24804");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD: {
                startIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // With the cache unbound, the DOWNLOAD intent starts the cache service with
                    // autoplay off; with it bound, startDownload is called directly.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(startIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                if ((playlist != null) && (audioCacheService != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }

            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY_TRACK: {
                // Stream and Play share playTrack; the index selects the track, and the saved
                // cache progress, if any, becomes the start position.
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast24804");
                break;
            }

            case MENU_GROUP_PAUSE_TRACK: {
                // Pause and stop act only when the service plays this playlist and the index is
                // its current track; otherwise the choice is ignored.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            case MENU_GROUP_STOP_TRACK: {
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }

            case MENU_GROUP_REWIND_TRACK: {
                // For the current track the service seeks to 0 and the saved progress is reset;
                // for another track only the saved progress is reset, and without a cache service
                // nothing changes. The list is redrawn when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(index)) {
                        int newIndex = 0;
                        audioService.playerType = PLAYER_TYPE_PODCAST;
                        audioService.setActive(true);
                        audioService.seekTo(newIndex);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), newIndex);
                        set = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        set = true;
                    }
                    if (set) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE_FILE: {
                if ((playlist != null)) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache is unbound, or a
                        // direct call when bound; the DELETED broadcast then shows the toast.
                        if (audioCacheService == null) {
                            startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_SHARE: {
                //
                // Share the selected track, which may not be the current one.
                //

                if (contextShareEnabled) {
                    startIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Shares the selected item's listening text with its URI; the fallback
                            // uses the app name so the sent text is never empty.
                            String trackTitle = buildTrackTitle(audioItem);

                            // Make sure the shared text is never empty

                            if (trackTitle.length() == 0)
                                trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appId));

                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (startIntent != null)
                        startActivity(startIntent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are set up before the saved state is read, since setStatusText looks up the title
        // view. The saved state restores the dialog and menu fields, the start intent gives the
        // autoplay track, and the playlist source is then chosen.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24804_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean configurationChanged;
        if (savedInstanceState != null) {
            // True when the track info dialog was showing, or when a fetch was pending; either
            // case makes the playlist load accept any age.
            configurationChanged = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = configurationChanged;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
                configurationChanged = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            configurationChanged = false;
        }

        //
        // A track may have been passed in to start playing.
        //

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, so nothing autoplays.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        //
        // The track resource arrays decide whether the playlist has to be loaded or
        // expanded, or can be built from the resources directly.
        //

        if (!Podcast24804_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when the manager is idle. Expandable playlists go through loadPlaylist
            // with a max age of one day, or 0 when restoring track info; the refresh action is
            // enabled for them.
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast24804_track_types,
                    R.array.Podcast24804_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                // Only allow an old saved playlist when track info is being shown or fetched

                long maxAgeMillis = ! showingTrackInfo && ! configurationChanged ? MAX_CACHE_AGE_MILLISECS : 0L;

                loadPlaylist(maxAgeMillis);
            } else {

                // Not expandable: the playlist is built at once from the four resource arrays and
                // shown, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Podcast24804/podcast_playlist_407387_214224_24804";
                expander = expander.fromResources(this,
                        R.array.Podcast24804_track_files,
                        R.array.Podcast24804_track_titles,
                        R.array.Podcast24804_track_descriptions,
                        R.array.Podcast24804_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // The name of the audio item subclass that we are using in this app
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804_Episode";

                playlist = expander.build();

                refreshList();
            }
        } else {
            // The manager is still busy, for example with a recreated activity; no new request
            // goes out and its broadcast will deliver the playlist. Expandability is only
            // recomputed when there is no saved state to restore it from.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24804_track_types,
                        R.array.Podcast24804_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Podcast24804_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Make sure the hardware volume buttons control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into R.id.contentAdLayout; loadAds loads into the same container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display; a null display leaves displayRotation at
        // -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Each dialog is created once per id by the managed dialog system, and onPrepareDialog
        // runs before every showing. The inflated view is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState.
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog
                // so the next showDialog builds a fresh one; with no task pending nothing more
                // happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar with its icon when enabled. The refresh item is kept
        // only when needRefreshAction is set, and a deferred animation starts now that the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the service reference; unbinding has already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; a repeat item without a playlist, the shuffle items and
        // unknown items fall through to the superclass.
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh: {

                // Save the current position of the top visible item
                saveListPosition();

                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24804");
                break;
            }

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }

            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    // The break inside the if skips the toast; without a current track of this
                    // playlist in the service the toast shows.
                    if (isPlayingThis && index != -1) {
                        Intent intent = new Intent(this, Podcast24804_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast24804_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }

            case R.id.share: {

                String trackTitle = "";

                // If we are playing then share the current track, otherwise the
                // local current track.

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";

                        trackTitle += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildTrackTitle(playlist.getCurrentItem());
                }

                // Make sure the shared text is never empty

                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, appId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and playback state are saved on every pause, so restoreScrollPosition
        // can return to them later.
        saveListPosition();
        retainingInstance = false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For DIALOG_TRACK_INFO each section's heading, line and text are shown only when its
        // field is non-empty; for DIALOG_GETTING_TRACK_INFO this is where the fetch starts.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            // When showingTrackInfo is false the dialog's views are left as they are.
            if (showingTrackInfo && trackInfoView != null) {
                //
                // Set the title and description
                //
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                //
                // Set the artist
                //
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                //
                // Set the album
                //
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                //
                // Set the year
                //
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                //
                // Set the Shoutcast info
                //
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                //
                // Set the description
                //
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; before layout the content
                        // has no height, and scrollTo would stop at 0.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use a Downloader with TrackInfoListener, unless the URI equals
            // lastHtml, which shows empty info. Assets are read through AssetInfoTask on an asset
            // file descriptor, and other items through RemoteInfoTask; with no pending item a
            // failure toast is posted.
            AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingAudioItem = item;
                        TrackInfoListener trackInfoListener = new TrackInfoListener(this, item);
                        Downloader downloader = new Downloader(trackInfoListener);
                        pendingTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        prepareTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingAudioItem = item;

                    TrackInfoCallbackImpl callback = new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens "ep1.mp3".
                            String assetPath = playlist != null ? playlist.folder : null;
                            if (assetPath == null || "".equals(assetPath)) {
                                assetPath = assetName;
                            } else {
                                assetPath = assetPath + "/" + assetName;
                            }
                            assetInfoTask.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still opens with the
                            // title and description only, posted through the handler.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            final Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                final Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new TrackInfoFailureTask(this));
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shown only when the service plays this playlist and it has a current index;
        // supportInvalidateOptionsMenu calls lead back here.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isPlayingThis && index != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the menu group. A grant sets the ringtone for
        // pendingRingtonePosition; an empty results array counts as a denial. The pending fields
        // are cleared for every code, including those passed on to the superclass.
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingRingtonePosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for expandable playlists: an EXPANDED status expands again, SAVED reloads with a
        // one-day max age, and any other status does nothing.
        if (playlistIsExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24804_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = MAX_CACHE_AGE_MILLISECS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // we restore all the trackInfo fields in onCreate()
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is saved and onCreate restores 0.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The audio service is only bound, while the cache service is also started so it keeps
        // running after unbinding; the bound and requested flags stop a second bind across
        // repeated onStart calls.
        playMode = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (! audioServiceBound && ! audioBindRequested) {
            audioBindRequested = true;
            // The START action carries the player type so the service knows which player is
            // binding.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service
        if (! cacheBound && ! cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {

            // Already bound - select the default cache again in case another activity used a different one.

            if (audioCacheService != null) {
                // Selected again on every start, then this playlist's cache is merged in, the same
                // order as on first connect.
                audioCacheService.selectCache("audio_cache.dat");
                //
                // Load and merge the cache that is specific to this playlist
                //
                audioCacheService.loadAndMerge("Podcast24804_cache.dat");
            }
        }

        //
        // Receivers for the audio cache service, the audio service, the set ringtone
        // service and the playlist manager.
        //

        if (audioCacheServiceReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
            // process reach it.
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Order matters: the playlist is saved first, unless the manager is already saving or
        // expanding, then the sync is cancelled, the audio service unbound, the adapter's cache
        // dropped, a cache save requested while the reference is still set, and only then is the
        // cache service unbound.
        super.onStop();

        //
        // If the playlist is expandable then save it in the background
        //

        if (playlistIsExpandable && ! Podcast24804_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //
        // Unbind from the audio service
        //
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter loses the cache before the service is unbound, so rows stop reading it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);

        // First try and save the cache, then unbind from the service
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            // Set to null so menu actions use intents until the next bind.
            audioCacheService = null;
        }

        //
        // And receivers
        //
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the results of setting a ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist change notifications
     *
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the manager's replies: a loaded playlist is adopted, lined up with the service,
         * shown and saved; a missing one starts an expansion; an expanded one is adopted and
         * shown; an error while expanding stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, against the old one; a service with no
                // playlist also counts as playing.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set up the repeat and shuffle modes before showing the playlist
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Podcast24804_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A newly loaded playlist gets repeat OFF and the shuffle mode from
                    // getShuffleMode before it is shown.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    // Display the new playlist in the UI

                    refreshList();

                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if (isPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;

                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                //
                // No saved playlist - expand it
                //

                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that there is no save here, since the expand
                // request asked for a save after expanding, and the refresh animation stops even
                // when no playlist came back.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Set up the repeat and shuffle modes before showing the playlist

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Podcast24804_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Replace the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (isPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PODCAST;

                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24804.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio cache service relating to downloads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A status change redraws the list; a deletion toasts only when the URI belongs to
            // this playlist; a load of either of this activity's cache files starts a new sync; an
            // error with a non-empty message is shown as a toast.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast24804.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {

                //
                // If the cache has just been loaded then get all the information again.
                //

                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Example: a LOADED broadcast for another playlist's cache file is ignored here.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24804_cache.dat"))) {

                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }


                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

                // Some kind of error has occurred

                String error_message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error_message != null && error_message.length() > 0) {
                    Toast.makeText(Podcast24804.this, error_message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles content changes for audio service related events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this playlist, so another
            // player's position and errors never reach this screen.
            if (! isPlayingThisPlaylist())
                return;


            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing the extra, the position counts as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String text = TimeFormatter.format(position);
                    if (currentTimeText == null)
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    if (currentTimeText != null)
                        currentTimeText.setText(text);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

                // Some kind of error has occurred

                String error_message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // The error message replaces the status line text.
                if (error_message != null) {
                    setStatusText(error_message);
                }
            }
        }
    }

    /**
     * Brings the cache status of each playlist item in line with the files on storage and
     * the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread, reading the activity's playlist and service fields. The cache
         * service is copied once so it cannot change between calls, and isCancelled is checked
         * before each item so onStop's cancel ends the loop early. The result reports whether any
         * status changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            boolean autoDownloadMedia;
            final AudioCacheService audioCacheService = Podcast24804.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
                autoDownloadMedia = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist plays, isPlayingThis is false and isCurrentItem is
                    // only read together with it, so the placeholder item never marks a row as
                    // current.
                    AudioItem currentItem = isPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    int len = playlist.size();
                    changed = false;

                    String uri;
                    CacheItem.CacheStatus status;

                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Cached items are checked against storage: an available item whose
                            // file is gone becomes unavailable; an unavailable DOWNLOADED item
                            // becomes available again if its file exists, or goes back to NONE if
                            // not. Unmounted storage or an empty file name counts as a missing
                            // file.
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = externalStorageMounted && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                            : false;

                                    // If the file does not exist then set the cache item not available
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded item is available again if its file exists
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = externalStorageMounted && audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                                : false;
                                        if (fileExists) {
                                            audioCacheService.setAvailable(uri, true);
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                status = cacheItem.status;
                                // Queued downloadable non-stream items start downloading when
                                // downloads are allowed. Example: an item marked PLAYING that the
                                // service is not playing becomes STOPPED.
                                if (autoDownloadMedia && status == CacheItem.CacheStatus.QUEUED) {
                                    // Queued items are downloaded now if possible
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // If the item is marked as playing but it isn't being played, then set the status to stopped
                                    if (! isPlayingThis || ! isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; a stopped service leaves its status
                            // as it is.
                            if (isPlayingThis && isCurrentItem) {
                                // Now mark the item as playing, streaming or paused

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only file availability is checked; no queued downloads
                    // start and no playback statuses change.
                    int len = playlist.size();
                    changed = false;

                    String uri;

                    for (int i = 0; i < len; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = externalStorageMounted && audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                            : false;

                                    // If the file does not exist then set the cache item not available
                                    if (!fileExists) {
                                        changed = true;
                                        audioCacheService.setAvailable(uri, false);
                                    }
                                } else {
                                    // A downloaded item is available again if its file exists
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileExists = externalStorageMounted && audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()
                                                : false;
                                        if (fileExists) {
                                            changed = true;
                                            audioCacheService.setAvailable(uri, true);
                                        } else {
                                            changed = true;
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                    }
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

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if (! isCancelled() && (changed == true)) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the result of a live stream fetch by Downloader. It holds the activity and item
     * explicitly as a static nested class; the info goes to prepareTrackInfo, which posts the view
     * work to the main thread.
     */
    static final class TrackInfoListener implements Downloader.DownloadListener2
    {

        final Podcast24804 activity;
        final AudioItem item;

        TrackInfoListener(Podcast24804 hostActivity, AudioItem audioItem)
        {
            activity = hostActivity;
            item = audioItem;
        }

        @Override
        public final void onError(String errorHtml, int errorCode)
        {
            // Only codes -3 and -1 record the message in lastHtml; all other codes are ignored.
            if(errorCode == -3 || errorCode == -1)
                activity.lastHtml = errorHtml;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo2)
        {
            activity.prepareTrackInfo(item, trackInfo2);
        }
    }

    /**
     * Receives asset and remote track info from AssetInfoTask or RemoteInfoTask. Unlike
     * prepareTrackInfo, it writes the fields and shows the dialog directly, without posting
     * through the handler.
     */
    static final class TrackInfoCallbackImpl implements TrackInfoTask.Listener
    {

        final Podcast24804 activity;
        final AudioItem item;

        TrackInfoCallbackImpl(Podcast24804 hostActivity, AudioItem audioItem)
        {
            activity = hostActivity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoScrollY = 0;
            activity.trackInfoTitle = item.title;
            // A null result blanks artist, album and year, so values from an earlier track are never
            // shown.
            if(trackinfo != null)
            {
                // The values are copied as given; when null or empty, onPrepareDialog hides those
                // sections.
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted through the handler when an asset's file descriptor cannot be opened, so the dialog
     * still opens with the item's own text.
     */
    static final class ShowTrackInfoTask
        implements Runnable
    {

        final Podcast24804 activity;
        final AudioItem item;

        ShowTrackInfoTask(Podcast24804 hostActivity, AudioItem audioItem)
        {
            activity = hostActivity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            // Same steps as the track-info callback but with no metadata lookup. Only title and
            // description come from the item; the other fields are blanked.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.trackInfoScrollY = 0;
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.showingTrackInfo = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item, so the progress dialog
     * closes instead of waiting for a fetch that never started.
     */
    static final class TrackInfoFailureTask
        implements Runnable
    {

        final Podcast24804 activity;

        TrackInfoFailureTask(Podcast24804 hostActivity)
        {
            activity = hostActivity;
        }

        @Override
        public final void run()
        {
            // Dismisses dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
