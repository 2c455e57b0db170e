/*
 * Presents one podcast's episode list in a RecyclerView and drives playback, downloads and
 * track-info dialogs for it. The playlist is either built at once from string-array resources or
 * obtained from a playlist-manager service that loads, expands and saves a JSON file and reports
 * back through local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers four receivers; onStop saves, unbinds and unregisters them, so
 * service fields can be null at any time. The shared playlist field is handed to the audio service
 * on play and to the adapter on refresh, while CacheSyncTask reconciles cache records with files
 * on disk.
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
 * Implements the list, item-click, context-menu and adapter callbacks itself, so the adapter built
 * in refreshList receives this activity for all of its listener arguments.
 */
@SuppressWarnings("deprecation")
public class Podcast39497 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Context-menu group ids; each menu item carries one of these as its group and the track index
     * as its item id, and the three set-as values double as permission request codes so
     * onRequestPermissionsResult can route a grant back to the right action.
     */
    protected static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    protected static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
    protected static final int CONTEXT_MENU_SET_AS_ALARM = 3;
    protected static final int CONTEXT_MENU_SHARE = 4;
    protected static final int CONTEXT_MENU_TRACK_INFO = 6;
    protected static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    protected static final int CONTEXT_MENU_DOWNLOAD = 12;
    protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    protected static final int CONTEXT_MENU_STREAM = 14;
    protected static final int CONTEXT_MENU_PLAY = 15;
    protected static final int CONTEXT_MENU_PAUSE = 16;
    protected static final int CONTEXT_MENU_STOP = 17;
    protected static final int CONTEXT_MENU_REWIND = 18;
    protected static final int CONTEXT_MENU_DELETE = 19;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog; showing
     * the progress dialog starts the info fetch whose result then shows the track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Last text put in the title view by trackInfoTitleText, saved across recreation and pushed
     * back into the view in onCreate.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Bound means the cache connection has delivered its service; binding means bindService was
     * called and the callback may still be pending, so onStart does not bind a second time.
     */
    private boolean audioCacheBound = false;
    private boolean audioCacheBinding = false;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static gate for the download entries of the context menu; while true, remote items not yet
     * held locally are offered Download and Download and play.
     */
    private static boolean showDownloadActions = true;

    private static AdGate adHelper = new AdGate();
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * Contents of the track-info dialog are kept in fields rather than only in its views, so
     * onSaveInstanceState can store them and onPrepareDialog can refill a recreated dialog.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up and saved to the
     * state bundle so a recreated activity restarts the fetch.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml; a live-stream item whose uri equals it skips the network fetch and
     * gets an empty info dialog.
     */
    volatile String lastBadHtml;
    /**
     * Consumed by the service connection and by refreshList, which play track 0 when it is set and
     * then clear it.
     */
    private boolean autoPlayPending;

    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation then, and the flag survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether the menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Action constant and track index awaiting a permission grant; -1 in both means nothing is
     * pending, and each end of the permission flows resets them.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;

    private View trackInfoView;

    private Toast toast = null;


    /**
     * Playlist shown by this screen; replaced when the manager reports a load or expansion, and
     * after a service connect it may be the very instance the service plays.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Latest reconciliation task; a new one starts on each service connection and on each cache
     * load, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Null until the menu is built and whenever the refresh item is removed, which is why both
     * animation helpers check it.
     */
    private MenuItem refreshMenuItem;


    int lastTrackIndex = -1;

    /**
     * Updated by onPositionChanged with every index other than -1.
     */
    private int selectedIndex;

    private int lastSeekPosition = -536870913;
    private int pendingSeekPosition = -536870913;

    /**
     * Same bound and binding pair as for the cache service, guarding the audio service bind in
     * onStart and playTrack.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the set-as-sound and share context actions; onContextItemSelected ignores an
     * action whose flag is false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether Share is forced into the action bar or removed from
     * the menu.
     */
    private boolean showShareAction = true;

    /**
     * Toggled by titleBlinker on each tick to alternate the time view's visibility.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity, so posted work runs on the main thread; used to do dialog work
     * from info-task results.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is played once
     * by whichever of the service connection or refreshList first finds both service and playlist
     * ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service, reconciles its playlist with this screen's, then runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance itself, so later calls go to
            // it directly in this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Both playlist and service are needed here; a connection that arrives before the
            // playlist exists only refreshes the menu, and the later PLAYLIST_LOADED handling
            // installs the playlist through mergeWithActivePlaylist.
            if(playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();    // Get the active playlist

                if(activePlaylist == null || activePlaylist.size() == 0) {  // no active playlist: hand ours to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if(playlist.isSamePlaylist(activePlaylist)) {  // The playlist is the current one
                    playlist = activePlaylist;  // Use the instance currently playing
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    // The adapter must switch to the playing instance too, or its rows would
                    // reflect the stale copy. A service busy with another playlist matches neither
                    // branch and is left untouched.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(activePlaylist);
                }

                // Reconciles cache status now that the current track is known, since CacheSyncTask
                // marks the playing track differently from the others.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit track from the intent wins over the generic pending flag; both are
                // cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The go-to-current-track item depends on the service, so the menu is rebuilt after
            // each connect.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at this podcast's cache files and gives it to the
     * adapter.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            // Selects the shared cache file, then merges this podcast's own file into it; a LOADED
            // broadcast for either name later triggers another sync.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39497_cache.dat");

            // Reactivates the audio service only when it already holds this screen's playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter may have been built before the cache service existed, so it receives the
            // cache now.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
                adapter.setCache(audioCacheService);

            // Sync runs again here because cache records only now became reachable.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Removing the cache from the adapter stops rows from reading a dead service;
            // audioCacheService itself stays set until onStop.
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * Makes the current-time text blink: each tick applies titleVisible and then flips it, so the
     * view alternates between visible and invisible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, then reposts itself every 1000 ms
     * while the service reports playing; once playback stops it does not reschedule, so it must be
     * posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if(audioService != null && seekBar != null) {
                position = audioService.getPosition();
                // A position of -1 means none is available, and the time text is reset to 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setProgressText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setProgressText("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view and clears the pending flag so a later menu build
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Publishes the playlist through the manager's static slot, then asks the manager service to
     * write it to the JSON file; the slot is set first because the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.action.SAVE",
                null, this, Podcast39497_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39497_playlist.json");
        Podcast39497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Wraps the play intent as a service PendingIntent so the cache service can start playback
     * when a download finishes; the caller passes a fresh request code so each call gets its own
     * PendingIntent instead of matching an earlier one with other extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                String trackTitle, int requestCode) {
        Intent playIntent;

        playIntent = buildPlayIntent(context, playlist, trackIndex, trackTitle);

        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with track index, playlist id, the manager's action
     * prefix and an optional title, plus a PendingIntent that asks the manager to load the
     * playlist JSON.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        Intent serviceIntent;
        PendingIntent loadPlaylistIntent;

        serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39497_PlaylistManager.getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (trackTitle != null && !trackTitle.isEmpty())
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        Intent loadIntent = Podcast39497_PlaylistManager.createLoadIntent(context, "Podcast39497_playlist.json");
        loadPlaylistIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

        return serviceIntent;
    }

    /**
     * Builds share text: title, then any of artist, album and formatted date in parentheses, then
     * the uri, all wrapped by the listening_to string. With title T, artist A, album B, no date
     * and uri u, the inner text is "T (A, B) u". Without a title only the uri is used; a null item
     * gives an empty inner string, which is still wrapped.
     */
    private String describeTrack(AudioItem audioItem) {
        String description;


        if(audioItem == null)
            description = "";
        else {
            description = audioItem.title;
            // A missing title falls back to the bare uri with no metadata at all.
            if(description == null || description.length() == 0) {
                description = audioItem.uri;
                if(description == null || description.length() == 0)
                    description = "";
                else
                    description = audioItem.uri;
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                Date dDate;

                // Commas only separate parts that exist; with a date alone the parentheses hold
                // just the formatted date.
                if(hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if(hasArtist) {
                        description += artist;
                        if(hasAlbum)
                            description += ", " + album;
                        if(hasYear) {
                            // The stored date string is parsed, then formatted as an abbreviated
                            // date in the device's format.
                            dDate = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, dDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasAlbum) {
                        description += album;
                        if(hasYear) {
                            dDate = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, dDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if(hasYear) {
                        dDate = DateParser.parse(year);
                        description += DateUtils.formatDateTime(this, dDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description += ")";
                }
                // The title is never empty in this branch, so a space always separates the text
                // from the uri.
                if(description.length() > 0)
                    description += " ";
                description += audioItem.uri;
            }
        }

        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Asks the manager service to load the saved JSON, passing maxAge as its age limit in
     * milliseconds; the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.action.LOAD",
                null, this, Podcast39497_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39497_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissal by
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Turns an info task's result into the track-info dialog. The pending markers are cleared at
     * once so cancelling no longer aborts a finished task, and all dialog work is posted to
     * mainHandler so it runs on the main thread whatever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingAudioItem = null;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String paraBreak;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No info, or the shared empty instance, gives a title-only dialog without a
                    // stream section.
                    if(trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        paraBreak = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + paraBreak + paraBreak + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Builds the stream section line by line: online status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + paraBreak +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) +
                                paraBreak +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                                paraBreak +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                                paraBreak +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year are blank on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top; only a restored state brings back
                    // another offset.
                    trackInfoScrollY = 0;

                    // Marks the dialog open so rotation saves its contents and onPrepareDialog
                    // fills it.
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist, stores its enum name
     * under REPEAT_MODE in a shared preferences file, then toasts the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * Reuses one Toast so rapid repeat taps replace the shown text instead of queueing several
     * toasts.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null url other than lastBadHtml; onPrepareDialog uses it to decide whether a
     * live stream is queried at all.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's path and checks that the file exists; false
     * when the cache service is unbound or the name is empty. The field is read once into a local,
     * so an unbind on the main thread cannot null it between the check and the use while
     * CacheSyncTask calls this.
     */
    private boolean isTrackCached(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Records action and track first so a later grant in onRequestPermissionsResult can finish the
     * job. When permission is already held the sound is set at once and the pending values
     * cleared; otherwise a rationale dialog or a direct system request follows, using the action
     * constant as request code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, which still
                                        // holds the value stored on entry.
                                        ActivityCompat.requestPermissions(Podcast39497.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: // Cancel
                                        pendingPermissionCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Podcast39497.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the context action to a sound type: ringtone 1, notification 2, alarm 4,
            // matching getSoundTypeName.
            switch (requestCode) {
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    setAsSound(trackIndex, 1);
                    break;
                case CONTEXT_MENU_SET_AS_NOTIFICATION:
                    setAsSound(trackIndex, 2);
                    break;
                case CONTEXT_MENU_SET_AS_ALARM:
                    setAsSound(trackIndex, 4);
                    break;
            }
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Sets the track title and remembers it in statusText; the view is looked up lazily because
     * playTrack and onStop null the cached reference.
     */
    private void trackInfoTitleText(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the result
     * returns to onActivityResult with REQUEST_CODE_WRITE_SETTINGS, which continues to the storage
     * permission step if writing is now allowed.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionCode = requestCode;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: // Cancel
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has a phone; any failure shows
     * a toast. Otherwise item, folder and type go to SetRingtoneService, whose outcome broadcasts
     * reach SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType) {
        Intent setRingtoneIntent;
        AudioItem audioItem;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getSoundTypeName throws for a type other than 1, 2 or 4, so callers may
                        // pass only those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item through the adapter, so
     * nothing plays when the adapter or service is missing, though the index change stays.
     * Playback installs this playlist in the service and sends a play intent, adding a seek to the
     * cache's saved progress when that is zero or more.
     */
    private void playTrack(int trackIndex) {
        Intent serviceIntent;
        AudioItem audioItem;
        int position;

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            // Action and class come from the bound service itself rather than from constants here.
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                position = audioCacheService.getProgress(audioItem.uri);
                // A negative progress means none is stored, so no seek extra is sent and playback
                // starts at the beginning.
                if (position >= 0)
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            }
            startService(serviceIntent);
            // Dropping the cached view makes trackInfoTitleText look it up again.
            titleView = null;
            // When the service is not yet bound, binding with the same intent lets the connection
            // callback finish setup.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Turns sound type 1, 2 or 4 into its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }

        return name;
    }

    /**
     * Looks the time view up once and reuses it; onStop does not clear this reference.
     */
    private void setProgressText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Seeds the manager with a playlist template built from the asset path and playback settings,
     * then asks it to expand that from the four track arrays and save afterwards. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING status, and both
     * stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast39497_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast39497/podcast_playlist_407387_214224_39497";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497_Episode";
        // The manager reads the template from its static slot, so it must be set before the
        // service is started.
        Podcast39497_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39497_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39497_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39497_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39497_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39497_playlist.json");
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the existing one the current playlist and cache.
     * It then restores the saved scroll row and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    this.audioCacheService,
                    R.layout.podcast_list_row_podcast39497));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The requested track is played only when the service is stopped, or paused on another
            // playlist, so a track already under way is not interrupted; the request is dropped
            // either way.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
            } else
                return;
            autoPlayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL, the value the local starts with, which fits the shuffle controls that
     * change nothing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's preferences, or row 0 when
     * nothing was saved.
     */
    private void restoreScrollPosition() {
        int top = 0;
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            top = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index.
     */
    private void saveScrollPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;
        int top;

        if (layoutManager != null) {
            top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION)
                top = 0;
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", top);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist accepts, whether or not it is
     * actually playing; receivers and transport buttons use it to tell this playlist from others.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before the menu exists only the flag is set, and onCreateOptionsMenu calls back here once
     * refreshMenuItem is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // The menu is not ready yet; start once it has been created
            refreshAnimating = true;
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or removed storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Applies a freshly loaded or expanded playlist to the one the audio service is playing
    private void mergeWithActivePlaylist(Playlist newPlaylist) {
        Playlist activePlaylist;
        AudioItem currentItem;
        int newIndex;

        // Without a service or a new playlist nothing changes. When the service holds a playlist,
        // the new one takes over its playback state, and when it is the same list under another
        // instance the current index is carried across before the service switches to the new
        // instance.
        if (audioService != null && newPlaylist != null) {
            activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // Unless the service's playlist matches this screen's field, the index must be
                // remapped; a service playlist that isSamePlaylist rejects makes the method return
                // before anything changes.
                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept when the new list has the same item there;
                    // otherwise the playing item is searched with indexOf, then by uri, giving -1
                    // if absent. If a new episode was put first, old index 0 now holds it, so the
                    // search finds the playing item at 1.
                    newIndex = activePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            newIndex = -1;
                    }
                    // An index that was not found leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // The new playlist is installed even when the service had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // The flow continues to the storage permission step with the saved action and
                // track only when writing is now allowed; a refusal clears both.
                if (canWriteSystemSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionTrack != -1)
                        requestStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons act on the bound service and do nothing while it is unbound; prev and next
     * move the service when it holds this playlist, and otherwise move only this playlist's index
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        // Play installs this playlist first, so tapping it switches the service
                        // from any other playlist to this one at its current index, or 0 without a
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        Analytics.logEvent("Podcast", "Play", "Podcast39497");
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if(isPlayingThisPlaylist())
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist())
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle mode is fixed to sequential, so the indicator changes nothing
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
                    // missing playlist as OFF.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the item id as track index and the group id as action. Most actions call the bound
     * services directly; when the cache service is unbound, download and delete build an intent
     * for AudioCacheService instead, and pause and stop build audio-service intents, all started
     * once after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex, groupId;
        AudioItem audioItem;
        Intent serviceIntent = null;
        boolean logPlay = false;

        trackIndex = item.getItemId();
        // An id of -1 is not a track row, so the superclass handles it.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Showing the progress dialog is what starts the fetch: onPrepareDialog
                        // reads pendingAudioItem and launches the matching task.
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (canSetRingtone) {
                    // When writing system settings is not yet allowed, that grant is asked for
                    // first; its result path then requests storage permission.
                    if (canWriteSystemSettings())
                        requestStoragePermission(CONTEXT_MENU_SET_AS_RINGTONE, trackIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE, trackIndex);
                }
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSystemSettings())
                        requestStoragePermission(CONTEXT_MENU_SET_AS_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION, trackIndex);
                }
                break;
            case CONTEXT_MENU_SET_AS_ALARM:
                if (canSetAlarm) {
                    if (canWriteSystemSettings())
                        requestStoragePermission(CONTEXT_MENU_SET_AS_ALARM, trackIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_SET_AS_ALARM, trackIndex);
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            if (msg.length() == 0)
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    // Only remote, non-live items can be downloaded; other rows fall through doing
                    // nothing.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        PendingIntent autoPlayIntent;
                        // A fresh request code keeps this autoplay PendingIntent separate from
                        // earlier ones for other tracks.
                        int rc = RequestCodes.next();
                        autoPlayIntent = buildPlayPendingIntent(this, playlist,
                                trackIndex,
                                audioItem.title,
                                rc);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            case CONTEXT_MENU_STREAM:
            case CONTEXT_MENU_PLAY:
                playTrack(trackIndex);
                logPlay = true;
                break;
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only to the track the service is on within this
                    // playlist; for any other row no intent is built.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case CONTEXT_MENU_REWIND:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // Rewinding the current track seeks the player and resets saved progress; for
                    // another track only saved progress is reset, which needs the cache service.
                    // The list redraws only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Intents built in the fallback branches are started here, once, after the switch.
        if (serviceIntent != null)
            startService(serviceIntent);
        if (logPlay)
            Analytics.logEvent("Podcast", "Play", "Podcast39497");
        return true;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * True when the device reports a phone type; also true when no telephony manager is returned,
     * so only a definite PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = null;

        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            return (TelephonyManager.PHONE_TYPE_NONE !=
                    telephonyManager.getPhoneType());
        return true;
    }

    /**
     * Builds the per-row menu from cache and playback state; with no cache service bound only
     * Share can appear. Remote items not held locally get download, cancel, stream, pause, stop
     * and rewind entries by cache status; other items get play, pause, stop, rewind and delete by
     * the playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
        AudioItem audioItem;
        CacheItem.CacheStatus status;
        boolean canDownload, canStream, isCurrent;

        if (playlist == null || !playlist.isValidIndex(selectedIndex))
            return;
        audioItem = playlist.getItem(selectedIndex);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService != null) {
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !audioCacheService.hasLocalFile(audioItem.uri)) {
                if (showDownloadActions) {
                    status = audioCacheService.getStatus(audioItem.uri);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; Download and play is also hidden while it streams, so a STREAMING
                    // item gets Download alone.
                    canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, selectedIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_DOWNLOAD, selectedIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, selectedIndex, 0, R.string.audio_context_menu_cancel_download);
                status = audioCacheService.getStatus(audioItem.uri);
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded or playing.
                canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                if (canStream)
                    menu.add(CONTEXT_MENU_STREAM, selectedIndex, 0, R.string.audio_context_menu_stream);
                // Current means the service holds this playlist and this row is its current index.
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex);
                if (isCurrent && audioService.isPlaying())
                    menu.add(CONTEXT_MENU_PAUSE, selectedIndex, 0, R.string.audio_context_menu_pause);
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_STOP, selectedIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(CONTEXT_MENU_REWIND, selectedIndex, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, selectedIndex, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedIndex);
                // This branch reads playback state from the playlist object, which is the
                // service's own instance after a connect, rather than querying the service.
                AudioService.PlaybackState playState = playlist.playbackState;
                // Play is hidden only for the current row while it is playing.
                if (!isCurrent || playState != AudioService.PlaybackState.Playing)
                    menu.add(CONTEXT_MENU_PLAY, selectedIndex, 0, R.string.audio_context_menu_play);
                if (isCurrent) {
                    if (playState == AudioService.PlaybackState.Playing ||
                            playState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_PAUSE, selectedIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_STOP, selectedIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(CONTEXT_MENU_REWIND, selectedIndex, 0, R.string.audio_context_menu_rewind);
                } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(CONTEXT_MENU_REWIND, selectedIndex, 0, R.string.audio_context_menu_rewind);
                }
                if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri))
                    menu.add(CONTEXT_MENU_DELETE, selectedIndex, 0, R.string.audio_context_menu_delete);
            }
        }
        if (canShare)
            menu.add(CONTEXT_MENU_SHARE, selectedIndex, 0, R.string.audio_context_menu_share);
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
        return getString(R.string.Podcast39497_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Background pass that reconciles each item's cache record with storage and playback. An
     * available record whose file is gone, or any record while storage is unavailable, becomes
     * unavailable; a DOWNLOADED record not marked available is marked available if its file
     * exists, or reset to NONE. It returns whether anything changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Service and playlist are read once into locals so the loop works on one snapshot
            // even if the fields change on the main thread.
            AudioCacheService audioCacheService = Podcast39497.this.audioCacheService;
            Playlist playlist;
            String fileName;
            boolean enoughSpace;
            boolean queuingEnabled;
            CacheItem cacheItem;
            CacheItem.CacheStatus status;
            int trackCount, trackIx;
            AudioItem audioItem, currentItem;
            boolean isCurrentPlaylist;
            boolean isCurrentTrack;
            boolean isDirty = false;

            playlist = Podcast39497.this.playlist;
            if (playlist != null && audioCacheService != null) {
                enoughSpace = StorageUtils.isExternalStorageAvailable();
                queuingEnabled = StorageUtils.isDownloadAllowed();
                // With the audio service bound the pass also fixes play-related statuses; without
                // it only file availability is checked.
                if (audioService != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = playlist.size();
                    for (trackIx = 0; trackIx < trackCount; trackIx++) {
                        // Checking cancellation per item lets onStop end a long pass early.
                        if (isCancelled())
                            break;
                        audioItem = playlist.getItem(trackIx);
                        if (audioItem == null)
                            continue;
                        fileName = audioItem.uri;
                        isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (audioCacheService.isCached(fileName)) {
                            cacheItem = audioCacheService.getItem(fileName);
                            if (cacheItem.available) {
                                // Both the storage check and the file on disk must hold for the
                                // record to stay available.
                                if (!enoughSpace || !isTrackCached(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(fileName, false);
                                    isDirty = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (enoughSpace && isTrackCached(cacheItem.fileName))
                                    audioCacheService.setAvailable(fileName, true);
                                else
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                isDirty = true;
                            }
                            status = cacheItem.status;
                            // When queuing is allowed, queued remote non-live items start
                            // downloading; otherwise a PLAYING or STREAMING record for a track the
                            // service is not on becomes STOPPED.
                            if (!queuingEnabled || status != CacheItem.CacheStatus.QUEUED) {
                                if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        isDirty = true;
                                    }
                                }
                            } else {
                                if (audioItem.isRemote()) {
                                    if (!audioItem.type.isLiveStream())
                                        audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                        }
                        // The current track's record is then set to STREAMING or PLAYING while
                        // playing, or PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                else
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                isDirty = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                isDirty = true;
                            }
                        }
                    }
                } else {
                    trackCount = playlist.size();
                    for (trackIx = 0; trackIx < trackCount; trackIx++) {
                        if (isCancelled())
                            break;
                        audioItem = playlist.getItem(trackIx);
                        if (audioItem == null)
                            continue;
                        fileName = audioItem.uri;

                        if (audioCacheService.isCached(fileName)) {
                            cacheItem = audioCacheService.getItem(fileName);
                            if (cacheItem.available) {
                                if (!enoughSpace || !isTrackCached(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(fileName, false);
                                    isDirty = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (enoughSpace && isTrackCached(cacheItem.fileName))
                                    audioCacheService.setAvailable(fileName, true);
                                else
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                isDirty = true;
                            }
                        }
                    }
                }
            }

            return isDirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean isDirty;

            isDirty = (Boolean) result;
            // Redraws only when some record changed, sparing the list a rebind after a pass with
            // no effect.
            if (!isCancelled() && isDirty) {
                if (Podcast39497.this.recyclerView != null) {
                    RecyclerView.Adapter adapter = Podcast39497.this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the set-as-sound outcome broadcasts registered in onStart; neither outcome changes
     * the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, deletion of a track in this
     * playlist shows a toast, a load of either cache file reruns CacheSyncTask, and errors toast
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter;

                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadedFile;

                downloadedFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadedFile != null && downloadedFile.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(downloadedFile);
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String deletedFile;

                deletedFile = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (deletedFile != null && deletedFile.length() > 0) {
                    if (playlist != null) {
                        int trackIx = playlist.indexOfUri(deletedFile);
                        if (trackIx != -1)
                            Toast.makeText(Podcast39497.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName;

                fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a new sync; loads of other
                // files are ignored.
                if (fileName != null &&
                    (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast39497_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorText;

                errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorText != null && errorText.length() > 0) {
                    Toast.makeText(Podcast39497.this, errorText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another playlist's
     * playback does not move this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if(! isPlayingThisPlaylist())
                return;
            if("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setProgressText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No longer used: Using track title text view instead
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage;

                errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // An error message replaces the track title, and statusText keeps it across
                // recreation.
                if (errorMessage != null)
                    trackInfoTitleText(errorMessage);
            }
        }
    }

    /**
     * Handles the manager's results. A load or expansion replaces the field with the manager's
     * current playlist, sets repeat to OFF and shuffle from getShuffleMode, merges it with the
     * service and refreshes the list; a load also saves it again. NOT_LOADED starts an expansion,
     * and a finished expansion or an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action, status;

            action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlaying;
                Playlist loadedPlaylist;
                Playlist.RepeatMode currentRepeat;
                Playlist.ShuffleMode currentShuffle;

                // Computed before the field changes: true when the service has no playlist or
                // holds this one, in which case it also gets the new instance below.
                wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                currentRepeat = Playlist.RepeatMode.OFF;
                currentShuffle = getShuffleMode();
                loadedPlaylist = Podcast39497_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    mergeWithActivePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying;
                Playlist loadedPlaylist;
                Playlist.RepeatMode currentRepeat;
                Playlist.ShuffleMode currentShuffle;

                wasPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                currentRepeat = Playlist.RepeatMode.OFF;
                currentShuffle = getShuffleMode();
                loadedPlaylist = Podcast39497_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    mergeWithActivePlaylist(playlist);
                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();

                }

                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus rc = PlaylistStatus.valueOf(status);
                    switch (rc) {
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
     * Sets up the list, restores dialog and refresh state from the bundle, reads AutoPlayTrack
     * from the intent, then obtains the playlist. Unless the manager is already busy, an
     * expandable playlist is loaded from its saved JSON, otherwise one is built at once from the
     * four resource arrays and shown. While the manager is busy, its pending broadcast delivers
     * the result.
     */
    @Override
    public void onCreate(Bundle state) {
        Display display;

        super.onCreate(state);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast39497_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;

        if (state != null) {
            showingTrackInfo = hasTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            // A fetch in progress counts like an open dialog when choosing the load's max age
            // below.
            hasTrackInfo = hasTrackInfo || pendingAudioItem != null;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null)
                trackInfoTitleText(statusText);
            refreshAnimating = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        if (!Podcast39497_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39497_track_types, R.array.Podcast39497_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved file may be up to a day old, but while a track-info dialog is open or
                // pending a max age of 0 is passed.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast39497/podcast_playlist_407387_214224_39497";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast39497_track_files,
                        R.array.Podcast39497_track_titles,
                        R.array.Podcast39497_track_descriptions,
                        R.array.Podcast39497_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A restored bundle already carries these flags, so only a fresh start recomputes
            // them.
            if (state == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast39497_track_types, R.array.Podcast39497_track_files);
            if (Podcast39497_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();
    }

    /**
     * Creates the two managed dialogs; their contents are set later in onPrepareDialog, which runs
     * on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing clears the flag so rotation stops saving and restoring
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running fetch and forgets the item, so no info
                        // dialog follows; a result that already arrived has cleared pendingTask,
                        // making this a no-op.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem mi;
        // Share is forced into the action bar with its own icon, or removed entirely.
        if (showShareAction) {
            mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item exists only when needRefreshAction is set; a refresh requested before
        // the menu existed starts its animation now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any info fetch so its listener does not open a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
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
        boolean taken = false;
        Intent playerIntent;
        String msg;
        String errorMessage;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean started = false;
                if (playlist != null && audioService != null) {
                    // Opening the current episode needs the service on this playlist and a current
                    // index; otherwise a toast reports no current track.
                    boolean posTaken = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (posTaken && trackIndex != -1) {
                        playerIntent = new Intent(this, Podcast39497_Episode.class);
                        playerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        playerIntent.putExtra("TRACK_INDEX", trackIndex);
                        // The episode screen reads the playlist from the manager's static slot, so
                        // it is set before starting.
                        Podcast39497_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(playerIntent);
                        started = true;
                    }
                }
                if (!started)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                taken = true;
                break;
            case R.id.refresh:
                // Saving the scroll row first lets refreshList restore it after the expansion
                // replaces the list.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39497");
                taken = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                taken = true;
                break;
            case R.id.preferences:
                playerIntent = new Intent(this, PodcastPreferences.class);
                startActivity(playerIntent);
                taken = true;
                break;
            case R.id.share:
                errorMessage = "";
                // While the service is active the share text is its now-playing text, unless that
                // equals no_track, plus the playing uri; otherwise it is built from this
                // playlist's current item, and if both give nothing the app name fills in.
                if (audioService != null && audioService.isActive()) {
                    msg = audioService.getNowPlayingText();
                    if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track)))
                        errorMessage = getString(R.string.listening_to, msg);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (errorMessage.length() > 0)
                            errorMessage += " ";
                        errorMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    errorMessage = describeTrack(playlist.getCurrentItem());
                }
                if (errorMessage.length() == 0)
                    errorMessage = getString(R.string.listening_to, AppUtils.getAppName(this, lastTrackIndex));
                playerIntent = new Intent(Intent.ACTION_SEND);
                playerIntent.setType("text/plain");
                playerIntent.putExtra(Intent.EXTRA_TEXT, errorMessage);
                startActivity(playerIntent);
                taken = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    taken = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    taken = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    taken = true;
                }
                break;
            // Shuffle items are not consumed and fall through to the superclass.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            default:
                break;
        }

        return taken || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause so refreshList can restore it later.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Each section of heading, divider and text is shown only when its field is
                // non-empty, and set to GONE otherwise so it takes no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the restored
                                // offset can take effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch by item kind: live streams use the Shoutcast task unless
                // isNewBadHtml rejects the uri, assets open a file descriptor, anything else goes
                // to the remote task. Each task's listener calls showTrackInfo with its result.
                if (pendingAudioItem != null) {
                    final AudioItem audioItem = pendingAudioItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(resultListener);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        } else
                            showTrackInfo(audioItem, TrackInfo2.empty());
                    } else {
                        pendingAudioItem = audioItem;
                        TrackInfoTask.Listener resultListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(audioItem, result);
                            }
                        };
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(resultListener);
                            pendingTask = task;
                            try {
                                String fileName;
                                AssetFileDescriptor fileDescriptor;

                                fileName = audioItem.uri;
                                // Assets sit under the playlist folder when one is set; folder f
                                // and uri a.mp3 give the path f/a.mp3.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                                    fileName = playlist.folder + "/" + fileName;
                                fileDescriptor = getAssets().openFd(fileName);
                                task.execute(fileDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(resultListener);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean posTaken;
        int trackIndex;
        // Go to current track is visible only when the service holds this playlist and it has a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem mi = menu.findItem(R.id.goto_current_track);
        if (mi != null) {
            posTaken = false;
            if (playlist != null && audioService != null) {
                posTaken = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
                posTaken = posTaken && trackIndex != -1;
            }
            mi.setVisible(posTaken);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context action constants, so a grant maps straight to sound type 1, 2
     * or 4 for the saved track; the pending values are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, 1);
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, 2);
                break;
            case CONTEXT_MENU_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, a manager status of EXPANDED triggers a new expansion and SAVED a
     * load with a one-day limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast39497_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while the dialog is open; otherwise
     * that key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingAudioItem != null)
            state.putParcelable("GettingTrackInfo", pendingAudioItem);
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and starts and binds the cache service, each
     * guarded by its bound and binding flags so repeated starts do not bind twice; an already
     * bound cache only reloads its files. Receivers are created and registered only while their
     * field is null, pairing with onStop, which unregisters and nulls them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startAudioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    this, AudioService.class);
            startAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startAudioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent startCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting as well as binding keeps the cache service running after onStop unbinds it.
            startService(startCacheIntent);
            bindService(startCacheIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39497_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39497.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync, then unbinds both services and unregisters all receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast39497_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter drops its cache before the service reference is cleared, so rows stop
        // querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);
        // The save request receives the service reference before it is nulled below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find fresh ones.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Publishes the playlist for the episode screen, then launches it through the ad loader, which
     * may show an interstitial first; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        Intent intent;

        if (trackIndex < 0)
            return;
        intent = new Intent(this, Podcast39497_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast39497_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Ignores -1 so selectedIndex keeps the last real row.
     */
    @Override
    protected final void onPositionChanged(int newIndex, int oldIndex) {
        if (newIndex != -1) {
            selectedIndex = newIndex;
        }
    }
}
