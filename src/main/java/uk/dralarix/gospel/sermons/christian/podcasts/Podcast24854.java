/*
 * Shows one podcast's episode list and lets the user play, stream, download, rewind, delete, share
 * or set episodes as ringtones, working through a playback service and an audio cache service. On
 * create, the playlist is either built at once from resource arrays or, when the resources
 * describe an expandable feed, requested from the playlist manager service, whose answer arrives
 * as a local broadcast. onStart binds both services and registers four local receivers; onStop
 * saves, cancels, unbinds and unregisters them again, so every service call here is guarded by a
 * null or bound check. Both service connections hand the shared playlist to the player, run
 * CacheSyncTask to reconcile cache entries with files on disk and with player state, and consume a
 * one-shot auto-play index. Permission flows and track info dialogs keep their progress in fields
 * that survive between dialogs, system screens and callbacks.
 */
package uk.dralarix.gospel.sermons.christian.podcasts;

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
 * The row click and context menu callbacks come from the episode list's adapter, and the two
 * adapter interfaces let the rows ask this screen about caching; the activity itself is the click
 * listener for the transport and indicator buttons handled in onClick.
 */
public class Podcast24854
        extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Passed to AppUtils.getAppName when share text has to fall back to the app name; this class
     * never changes it from -1.
     */
    int displayIndex = -1;

    /**
     * Static, so it is shared by every instance and starts false; while false, the download and
     * download-and-play entries are left out of the item context menu.
     */
    private static boolean cacheEnabled;

    /**
     * One gate object shared by all instances; shouldShowAds asks it whether ads may be shown on
     * this screen.
     */
    private static AndromoActivity.AdGate sAndromoHelper = new AndromoActivity.AdGate();

    // save instance state keys
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Each key pairs a put in onSaveInstanceState with a get in onCreate; changing one side alone
     * silently loses that value after recreation, because the Bundle getters return null, false or
     * 0 for missing keys.
     */
    private static final String LAST_URL_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    /**
     * Holds the refreshing flag, so a refresh animation that was running before recreation can be
     * restarted once the options menu exists again.
     */
    private static final String PROGRESS_FOR_REFRESH_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Preferences file written by setRepeatMode; it is separate from the per-activity file that
     * getPreferences returns, which holds the list position and playback state.
     */
    private static final String SHARED_PREFS_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Despite the name, the value stored under this key is an adapter row position from the layout
     * manager, not a pixel offset.
     */
    private static final String SHARED_NAME_SCROLL_Y = "listIndex";

    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog, then
     * runs onPrepareDialog every time it is shown, and removeDialog forces a fresh creation next
     * time.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    // request codes
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Used both as permission request codes and as the value of pendingRequestCode, so the
     * permission callback and the write-settings return path can tell which sound type the user
     * asked for.
     */
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Matched in onActivityResult when the system write-settings screen returns.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // context menu item groups
    private static final int CONTEXT_RINGTONE_ITEM = 1;
    /**
     * The group id of a context menu entry selects the action in onContextItemSelected, while the
     * entry's item id carries the row index it applies to.
     */
    private static final int CONTEXT_NOTIFICATION_ITEM = 2;
    private static final int CONTEXT_ALARM_ITEM = 3;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_ITEM = 11;
    private static final int CONTEXT_DOWNLOAD_ONLY_ITEM = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD_ITEM = 13;
    private static final int CONTEXT_STREAM_ITEM = 14;
    private static final int CONTEXT_PLAY_ITEM = 15;
    private static final int CONTEXT_PAUSE_ITEM = 16;
    private static final int CONTEXT_STOP_ITEM = 17;
    private static final int CONTEXT_REWIND_ITEM = 18;
    private static final int CONTEXT_DELETE_ITEM = 19;
    private static final int CONTEXT_SHARE_ITEM = 4;
    private static final int CONTEXT_CURRENT_ITEM = 6;

    /**
     * The most recently started sync task; each service connection and cache LOADED broadcast
     * replaces it with a new one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Created lazily by setRepeatMode and reused, so each repeat-mode message updates the same
     * toast instead of building a new one.
     */
    private Toast toast = null;

    private int cachedFlags = -536870913;
    private int cachedMask = -536870913;

    /**
     * serviceStarting stops onStart from binding a second time while a bind is still pending;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These start false and nothing in this class sets them, so the ringtone, notification and
     * alarm context actions do nothing unless they are set to true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share entry to each row's context menu; showShareAction decides
     * whether the toolbar share item is pinned as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Toggled by titleBlinker on each run to alternate the time label between shown and hidden.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so it posts onto the thread the activity runs on; dialog work
     * started from fetch callbacks is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display recorded at creation; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    protected RecyclerView trackList;

    /**
     * Used to read the first fully visible row when saving and to scroll back to it when
     * restoring.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Receivers are registered only while their field is null and the field is cleared on
     * unregistering, so a null receiver field means it is not registered.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; it decides whether onCreate builds the list directly, whether onStop saves it and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a non-configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track starts as soon as both the playlist and the player are available;
     * onCreate always sets it false.
     */
    private boolean resumeOnStart;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefresh;

    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; whichever of
     * onServiceConnected or refreshList first finds both a playlist and a player consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex = -1;

    private AudioService audioService;
    /**
     * Replaced in onStart with the mode read from PodcastPreferences.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * The list shown by the adapter; after binding it may be swapped for the player's own instance
     * when both describe the same playlist, so index and state stay in step.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot trackInfoRequest;
    /**
     * Remember which sound type and which row a permission flow is for while dialogs, the system
     * settings screen and the permission callback run; -1 means nothing pending, and every path
     * that ends the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Kept so onSaveInstanceState can store the last text shown in the title view.
     */
    private String statusText;

    /**
     * On connect, the player gets this screen's playlist only if it has none, or the screen adopts
     * the player's instance when both are the same playlist; a different playlist the player is
     * holding is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes out of the binder's serviceRef; the null check below covers
            // the case where no service is returned.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            PlaylistAdapter adapter;
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty player playlist counts the same as none, so a freshly started service
                // takes over this screen's list.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // Adopting the player's instance means the current index and playback state
                    // read later come from the list actually being played.
                    playlist = audioPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Cache statuses depend on what the player is doing, so they are reconciled as
                // soon as the player is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit auto-play index takes precedence over resuming; both are cleared so
                // a later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    resumeOnStart = false;
                } else if (resumeOnStart) {
                    playTrack(0);
                    resumeOnStart = false;
                }

            }

            // The goto-current-track item's visibility depends on audioService, so the menu is
            // rebuilt once the player is known.
            supportInvalidateOptionsMenu();

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache loads its entries, the adapter is given the cache so rows can show
     * download state, and a sync pass runs.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            audioCacheBound = true;
            // The shared cache file is selected first and this podcast's own cache file is merged
            // into it; onStart repeats the same pair when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24854_cache.dat");

            // The player is reactivated only when it is holding this screen's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // A new sync pass replaces the previous task reference without cancelling it.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter's cache is cleared so rows stop asking a service that has gone.
            audioCacheBound = false;

            trackInfoRequest = null;
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each run flips the time label: starting with titleVisible false, the first run hides the
     * label and sets the flag true, and the second shows it again, giving a blink when run on a
     * timer.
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
     * Copies the player's position to the seek bar and the time label, then schedules itself again
     * one second later only while audio is playing, so the updates stop by themselves once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
            } else if (seekBar != null) {
                // A position of -1 means the player has none; the bar still receives -1, but the
                // label shows "0:00" instead of a formatted time.
                int progress = audioService.getPosition();

                if (progress != -1) {
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        // The view is looked up once and cached, since it may not have existed
                        // when the field was first needed.
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(progress));
                    }
                } else {
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Last vertical offset reported by onPositionChanged, ignoring the -1 that marks no position.
     */
    private int scrollDelta;

    /**
     * Contents of the track info dialog: written by showTrackInfo or restored in onCreate, read by
     * onPrepareDialog and saved in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    View trackInfoView;
    /**
     * Item whose info is being fetched; saved as a Parcelable so a fetch in progress is started
     * again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by isNewUrl to decide whether a live stream's status is fetched again; volatile so
     * a write on one thread is seen by reads on another.
     */
    volatile String lastUrl;
    /**
     * Scroll offset of the dialog's description area, restored by a post in onPrepareDialog.
     */
    int trackInfoScrollY;


    /**
     * Null until the options menu has been created, and null again when the menu leaves out the
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;

    /**
     * Mirror serviceBound and serviceStarting for the cache service connection.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;

    /**
     * Set by the cache connection and nulled in onStop, so code running after onStop sees no
     * cache.
     */
    private AudioCacheService audioCacheService;

    /**
     * Clearing refreshing keeps a later onCreateOptionsMenu from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Only the file name travels in the intent; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.SAVE",
                null, this, Podcast24854_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24854_playlist.json");
        Podcast24854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps the play intent for the cache service to fire later, as used with
     * startDownloadWithAutoplay; the caller supplies a distinct request code so separate downloads
     * do not share one PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title,
                                                int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a play command for the playback service: track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, a title when it is non-empty, and a
     * pending intent that starts the manager's load of the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24854_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24854_PlaylistManager.createLoadIntent(context, "Podcast24854_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text from an item: the title, then any of artist, album and date in
     * parentheses, then the URI. For title "Grace", artist "A", no album and date "2019", this
     * gives "Grace (A, <formatted date>) <uri>"; without a title it is the URI alone, and the
     * result is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is only added when at least one of artist, album and date is
                // non-empty, so a bare title gives just "title uri".
                if (hasArtist || hasAlbum || hasYear) {

                    String infoString = title + " (";
                    if (hasArtist) {
                        // title (artist
                        infoString += artist;
                        if (hasAlbum) {
                            // title (artist, album
                            infoString += ", " + album;
                            if (hasYear) {
                                // title (artist, album, year
                                Date yearDate = DateParser.parse(year);
                                infoString += ", " + DateUtils.formatDateTime(this,
                                        yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        } else {
                            if (hasYear) {
                                // title (artist, year
                                Date yearDate = DateParser.parse(year);
                                infoString += ", " + DateUtils.formatDateTime(this,
                                        yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }
                    } else if (hasAlbum) {
                        infoString += album;
                        if (hasYear) {
                            // title (album, year
                            Date yearDate = DateParser.parse(year);
                            infoString += ", " + DateUtils.formatDateTime(this,
                                    yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        // title (year
                        Date yearDate = DateParser.parse(year);
                        // A date alone gets no leading comma, giving "title (date)".
                        infoString += DateUtils.formatDateTime(this,
                                yearDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    infoString += ")";
                    title = infoString;
                }
                if (title.length() > 0) {
                    title += " ";
                }
                nowPlaying = title + item.uri;

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Even with a null item, the argument is the empty string rather than null.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager to load the saved playlist file; onCreate passes one day normally
     * and 0 while restoring a track info dialog, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.LOAD",
                null, this, Podcast24854_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24854_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }



    /**
     * Both buttons go to okListener, so the listener has to switch on which; a back press or
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }





    /**
     * Clears currentTask and pendingItem first, so a state save after this point does not start
     * the fetch again, then posts the dialog work through handler so it runs on the activity's
     * thread whatever thread the fetch callback used.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String infoTitle = null;
                    String shoutcast = "";

                    // The empty marker is compared by identity; only real info adds the song title
                    // and the stream status lines.
                    if (info != null && (info != TrackInfo2.empty())) {
                        String newline = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line,
                        // then the song, for example "Morning Show", "", "Song A" on three lines.
                        infoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        shoutcast = getString(
                                info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        infoTitle = item.title;
                    }

                    trackInfoTitle = infoTitle;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // returns early without filling the view otherwise; the scroll offset is reset
                    // so new content starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewUrl(item.uri);
                }
            });
        }

    }

    /**
     * Runs off the main thread to make each cache entry agree with the files on disk and with the
     * player's state, returning true when any entry changed so onPostExecute redraws the list;
     * each loop checks isCancelled before every item so onStop can end it early.
     */
    class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // A local copy is taken because onStop sets the field to null while this may still be
            // running.
            AudioCacheService audioCacheService = Podcast24854.this.audioCacheService;
            boolean updated = false;
            Playlist list = playlist;
            if (list != null && audioCacheService != null) {
                // When external storage is unavailable, every entry marked available is marked
                // unavailable and every downloaded entry is reset to NONE, since no file check can
                // pass.
                boolean localMode = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    // isPlaying here means the player is holding this playlist, not that audio is
                    // running; otherwise currentItem is the empty item, so matchesCurrent is false
                    // for every row.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            boolean matchesCurrent = audioItem.isSameAs(currentItem);

                            if (audioCacheService.isCached(itemUrl)) {
                                CacheItem cached = audioCacheService.getItem(itemUrl);
                                // An entry claimed available whose file name is empty or whose
                                // file is gone is marked unavailable.
                                if (cached.available) {
                                    if (!(localMode
                                            && audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cached.fileName)).exists())) {
                                        audioCacheService.setAvailable(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (localMode
                                            && audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cached.fileName)).exists()) {
                                        audioCacheService.setAvailable(itemUrl, true);
                                    } else {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheStatus status = cached.status;
                                // Queued entries start downloading only when downloads are
                                // allowed, and only for remote items that are not live streams.
                                if (autoDownload
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlaying || !matchesCurrent)) {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current item's status is taken from the player: STREAMING or
                            // PLAYING while audio runs, PAUSED when paused; a stopped player
                            // leaves the status as it is.
                            if (isPlaying && matchesCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.uri;
                            if (audioCacheService.isCached(itemUrl)) {
                                CacheItem cached = audioCacheService.getItem(itemUrl);
                                if (cached.available) {
                                    if (!(localMode
                                            && audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cached.fileName)).exists())) {
                                        audioCacheService.setAvailable(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (localMode
                                            && audioCacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && new File(audioCacheService.getFilePath(cached.fileName)).exists()) {
                                        audioCacheService.setAvailable(itemUrl, true);
                                    } else {
                                        audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {

            // A cancelled task never redraws the list, whatever it found.
            if (isCancelled()) {
                updated = false;
            }
            if (updated && trackList != null) {
                RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Gives the label used in toasts; types other than the three RingtoneManager types throw
     * IllegalArgumentException, and this class only passes those three.
     */
    private String getRingtoneTypeLabel(int tone) {
        String result;
        switch (tone) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + tone);
        }
        return result;
    }

    /**
     * Applies the mode to the player and the shown playlist, saves it, and shows a toast only for
     * a non-empty message; the options menu passes null and stays silent, while the repeat button
     * passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum constant's name and written with commit, which writes
                // synchronously; renaming a constant would leave saved values that no longer
                // match.
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * True only for a non-null URL different from lastUrl: with lastUrl null, "x" gives true; with
     * lastUrl "x", "x" gives false; a null URL always gives false.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (!url.equals(lastUrl));
    }

    /**
     * The text is kept in the field so it survives recreation, and the view lookup is cached;
     * playTrack and onStop clear titleView so it is looked up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Installs newPlaylist in the player after carrying over the player's current track and state.
     * If the player's list differs from the shown one and is not the same playlist as newPlaylist,
     * it returns without installing anything, so a different playlist being played is not
     * replaced.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Track matching is only needed when the service's list differs from the one
                // shown. The very list shown keeps its index as is.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only while newPlaylist's item at that
                    // index still matches the item the service reports as current. Otherwise the
                    // item is searched for in newPlaylist, first by item and then by URL.
                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                    // Example: the player's index is 3 but a refresh reordered the list so
                    // newPlaylist's item 3 is another episode; the current item is searched for,
                    // found at 5 by item or else by URL, and 5 becomes the current index. If
                    // neither search finds it, the index left invalid is not applied.
                    if (currentTrackIndex == RecyclerView.NO_POSITION
                            || (!AudioItem.areSame(newPlaylist.getItem(
                            currentTrackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == RecyclerView.NO_POSITION) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = RecyclerView.NO_POSITION;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player's state is copied so the rows and context menu show the real playback
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Runs whenever the player had no list at all, as well as after the matching above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the pending pair, then either asks for storage permission, after a rationale dialog
     * when the platform says one is due, or acts at once when it is already granted. A later grant
     * arrives in onRequestPermissionsResult, which uses pendingTrackIndex.
     */
    private void requestRingtonePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is still set at this point, so the
                                        // callback's switch sees the same code the caller passed.
                                        ActivityCompat.requestPermissions(Podcast24854.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted: pendingTrackIndex was just set to index, so this acts on the
            // requested row before clearing the pending pair.
            switch (requestCode) {
                case STORAGE_PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_REQUEST_ALARM:
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // Do nothing.
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package after a confirmation;
     * onActivityResult resumes with the stored pair, continuing into the storage permission step
     * only if writing is now allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for the ringtone type only, that the device has phone service; the
     * first failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem thisAudioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (thisAudioItem != null) {
                    if (thisAudioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                                thisAudioItem);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist to index, installs the playlist in the player and starts its play action,
     * adding the saved cache position so playback resumes there; it binds the player if not
     * already bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The item is taken from the adapter; without an adapter or a player nothing is played,
        // though the playlist's current index has already moved.
        AudioItem thisAudioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (thisAudioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(thisAudioItem.uri);
                // A saved position of 0 is still passed, so playback starts from the beginning;
                // negative values mean none is saved and no seek is sent.
                if (progress >= 0) {
                    audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }

            startService(audioIntent);
            // The title view is looked up again on the next setStatusText.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // With nothing saved the list starts at row 0.
            int scrollY = preferences.getInt(SHARED_NAME_SCROLL_Y, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollY);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or when no row fits fully on screen, is stored as
            // 0.
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == RecyclerView.NO_POSITION) {
                scrollY = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SHARED_NAME_SCROLL_Y, scrollY);
                    if (playlist != null) {
                        // Playback state and current track are saved with the list position, in
                        // the per-activity preferences file.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so it counts as
        // allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a reported
        // PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * refreshing stays true only when the menu item does not exist yet, so onCreateOptionsMenu
     * starts the animation once it does.
     */
    private void startRefreshAnimation() {
        refreshing = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
    }

    /**
     * Publishes an empty playlist description for the manager to fill from the resource arrays,
     * asks it to save the result, and starts the refresh animation; the receiver's
     * PLAYLIST_EXPANDED branch takes the result and stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24854_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder =
                new Playlist.PlaylistExpander(this);
        playlistBuilder.path = "Podcast24854/podcast_playlist_407387_214224_24854";
        playlistBuilder.source = Playlist.PlaylistSource.MANUAL;
        playlistBuilder.shuffleMode = getPlayOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854_Episode";
        Podcast24854_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24854_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24854_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24854_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24854_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24854_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise pushes the current playlist and cache into it,
     * restores the list position, and then consumes any pending auto-play.
     */
    private void refreshList() {

        if (trackList == null) {
            return;
        }

        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24854);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the player is stopped, or paused on another playlist;
                // for example a track of this playlist that is paused is not replaced. The flags
                // are cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                resumeOnStart = false;
            } else if (resumeOnStart) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                resumeOnStart = false;
            }
        }

    }

    /**
     * Returns SEQUENTIAL in every case, because result is set before the null check.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    @Override
    protected final void onPositionChanged(int yOffset, int headerHeight) {
        // -1 marks no position and leaves the last offset in place.
        if (yOffset != -1) {
            this.scrollDelta = yOffset;
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        Intent intent;
        intent = new Intent(this, Podcast24854_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24854_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row's menu from cache status and player state; items are added with the action as
     * group id and the row index as item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        CacheItem.CacheStatus status;
        boolean isPlaying;
        AudioService.PlaybackState playbackState;
        boolean canPlay;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every entry other than share needs the cache service to check local files and
            // status.
            if (audioCacheService != null) {
                // play or download and play
                if ((audioItem != null) && audioItem.isRemote() && !audioItem.isLiveStream()
                        && !audioCacheService.hasLocalFile(audioItem.uri)) {
                    if (cacheEnabled) {
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it is
                        // streaming.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            status = audioCacheService.getStatus(audioItem.uri);
                            if (status != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_DOWNLOAD_AND_PLAY_ITEM, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_DOWNLOAD_ONLY_ITEM, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = audioCacheService == null ? false : (audioCacheService.getStatus(audioItem.uri)
                            == CacheItem.CacheStatus.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(CONTEXT_CANCEL_DOWNLOAD_ITEM, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = audioCacheService == null ? false : (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(CONTEXT_STREAM_ITEM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // The row is treated as playing only when the player holds this playlist and
                    // the row is its current index.
                    isPlaying = (audioService != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index));
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(CONTEXT_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current row, stop is offered while playing or paused, with rewind
                    // only past position 0; for other rows, rewind appears when the cache holds a
                    // saved position above 0.
                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_STOP_ITEM, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int cacheProgress = audioCacheService.getProgress(audioItem.uri);
                        if (cacheProgress > 0) {
                            menu.add(CONTEXT_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                } else {
                    // play, pause and stop
                    isPlaying = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index));

                    // Uses the state copied onto the playlist by syncServicePlaylist, not a fresh
                    // query to the player.
                    playbackState = playlist.playbackState;

                    // Play is hidden only for the current row while it plays; for example a paused
                    // current row gets play and stop, plus rewind when the position is above 0.
                    canPlay = !isPlaying || ((playbackState != AudioService.PlaybackState.Playing));
                    if (canPlay) {
                        menu.add(CONTEXT_PLAY_ITEM, index, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlaying) {
                        if ((playbackState == AudioService.PlaybackState.Playing)
                                || (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(CONTEXT_PAUSE_ITEM, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_STOP_ITEM, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int cacheProgress = audioCacheService.getProgress(audioItem.uri);
                        if (cacheProgress > 0) {
                            menu.add(CONTEXT_REWIND_ITEM, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // delete
                    if ((audioItem != null) && audioCacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(CONTEXT_DELETE_ITEM, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(CONTEXT_SHARE_ITEM, index, 0, R.string.audio_context_menu_share);
            }

        }
    }




    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24854_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are allowed here only when the shared gate allows them for "none".
        return sAndromoHelper.isAllowed(this, "none");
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // When returning from the write-settings screen, the stored flow continues only if both
        // values are still set and writing is now allowed; otherwise the flow is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send commands to the player; prev and next move the playlist locally and
     * redraw when the player is not holding this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        Analytics.logEvent("Podcast", "Play", "Podcast24854");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;


                case R.id.indicator_shuffle:
                    boolean shuffleMode = getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL;
                    String message = shuffleMode ? getString(R.string.audio_shuffle_is_on) :
                            getString(R.string.audio_shuffle_is_off);
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode newMode;
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                    // current mode counts as OFF, so the first press gives ONE_TRACK.
                    Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentMode) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            setRepeatMode(newMode, message);
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            setRepeatMode(newMode, message);
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            setRepeatMode(newMode, message);
                            break;
                        default:
                            break;
                    }

                    break;



            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean changed;
        boolean playStarted = false;
        // The item id carries the row index; NO_POSITION goes straight to the base class.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case CONTEXT_CURRENT_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only pendingItem is set here; the fetch itself starts in
                            // onPrepareDialog when the progress dialog is shown.
                            pendingItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case CONTEXT_RINGTONE_ITEM:
                    // Write-settings access is sought first when missing, then the storage
                    // permission; either path ends in setAsRingtone.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_NOTIFICATION_ITEM:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_ALARM_ITEM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(STORAGE_PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_SHARE_ITEM:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // Falls back to the app name when the built text is empty.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, displayIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD_AND_PLAY_ITEM:
                    if (playlist != null) {
                        AudioItem thisAudioItem = playlist.getItem(index);
                        if (thisAudioItem != null && thisAudioItem.isRemote()
                                && !thisAudioItem.type.isLiveStream()) {
                            // Each download-and-play gets its own request code, so two downloads
                            // keep separate autoplay intents.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, index,
                                    thisAudioItem.title, requestCode);
                            if (playIntent != null) {
                                // With the cache bound, the download is started by a direct call;
                                // otherwise an intent carries the same URI and autoplay intent to
                                // the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(thisAudioItem.uri,
                                            false, true, playIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            thisAudioItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                // Counts as started for analytics even though playback only begins
                                // when the download finishes.
                                playStarted = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD_ONLY_ITEM:
                    if (playlist != null) {
                        AudioItem thisAudioItem = playlist.getItem(index);
                        if (thisAudioItem != null && thisAudioItem.isRemote()
                                && !thisAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(thisAudioItem.uri, false);
                            } else {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        thisAudioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_CANCEL_DOWNLOAD_ITEM:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_STREAM_ITEM:
                // Streaming and playing take the same path; playTrack only passes the index and
                // any saved position.
                case CONTEXT_PLAY_ITEM:
                    playTrack(index);
                    playStarted = true;
                    break;
                case CONTEXT_PAUSE_ITEM:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index))) {
                        // Pause and stop act only when the row is the player's current item of
                        // this playlist.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_STOP_ITEM:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // On the current item the player seeks to 0 and the saved position is cleared; on
                // other rows only the saved position is cleared, so the next playTrack sends a
                // seek to 0.
                case CONTEXT_REWIND_ITEM:
                    changed = false;
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying =
                                (playlist.isSamePlaylist(audioService.getPlaylist()))
                                        && (playlist.isCurrentIndex(index));

                        if (isPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_DELETE_ITEM:
                    if (playlist != null) {
                        AudioItem thisAudioItem = playlist.getItem(index);
                        if (thisAudioItem != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache, the deletion is sent to the cache service
                                // as an intent.
                                audioCacheService.deleteItem(thisAudioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        thisAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Do nothing for unknown group id.
                    return super.onContextItemSelected(item);
            }
        }

        // Logged once per selection that started or queued playback.
        if (playStarted) {
            Analytics.logEvent("Podcast", "Play", "Podcast24854");
        }

        return true;
    }

    /**
     * Sets up the list, restores saved state, then obtains the playlist: directly from resources,
     * through the manager, or not at all while the manager is already busy, in which case its
     * broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24854_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastUrl = bundle.getString(LAST_URL_KEY);
            // A saved pendingItem means a track info fetch was in progress, which counts as a
            // pending dialog.
            pendingItem = bundle.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = bundle.getString(STATUS_TEXT_KEY);
            // The status text is shown again in the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshing = bundle.getBoolean(PROGRESS_FOR_REFRESH_KEY);
            needRefresh = bundle.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = bundle.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

            Intent init = getIntent();
            if (init != null) {
                // The auto-play index waits in autoPlayIndex until a playlist and a player are
                // both ready.
                autoPlayIndex = init.getIntExtra("AutoPlayTrack", -1);
                init.getBooleanExtra("fromNotification", false);
            }
            resumeOnStart = false;

            if (!Podcast24854_PlaylistManager.isLoadingOrExpanding(this)) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24854_track_types, R.array.Podcast24854_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                    // A fresh launch has no dialog to restore and loads with a one-day maximum
                    // age; restoring a track info dialog passes 0 instead.
                    loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

                } else {

                    Playlist.PlaylistExpander playlistBuilder =
                            new Playlist.PlaylistExpander(this);
                    playlistBuilder.path = "Podcast24854/podcast_playlist_407387_214224_24854";
                    // A non-expandable playlist is built straight from the four resource arrays
                    // and shown at once.
                    Playlist.PlaylistExpander playlistExpander = playlistBuilder.fromResources(this,
                            R.array.Podcast24854_track_files,
                            R.array.Podcast24854_track_titles,
                            R.array.Podcast24854_track_descriptions,
                            R.array.Podcast24854_track_types);

                    playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                    playlistExpander.shuffleMode = getPlayOrder();
                    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                    playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854_Episode";
                    playlist = playlistExpander.build();
                    refreshList();

                }
            } else {
                // We cannot refresh the playlist
                if (bundle == null) {
                    // After recreation these flags came from the bundle; they are only derived
                    // here on a fresh start.
                    playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24854_track_types, R.array.Podcast24854_track_files);
                    needRefresh = playlistExpandable;
                }
                // An expansion still running means its animation has to be shown again.
                if (Podcast24854_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }



        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog; OK or cancel clear
     * showingTrackInfo. Cancelling the progress dialog cancels the fetch and removes the dialog,
     * so the next showDialog creates a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog privateDialog = new ProgressDialog(this);
                dialog = privateDialog;
                privateDialog.setMessage(getString(R.string.getting_track_info));
                privateDialog.setIndeterminate(true);
                privateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * The share item is pinned as an action with an icon, or removed; the refresh item is kept
     * only when needRefresh is set, restarting the animation if a refresh was running.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // restart the progress animation if required
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the item dropped; the bundle was already written by
        // onSaveInstanceState before this point.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; anything left unprocessed, including both shuffle items,
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null)) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();

                    // The episode screen opens only when the player holds this playlist and it has
                    // a current index; otherwise the no_current_track toast is shown.
                    if (isPlaying && (trackIndex != RecyclerView.NO_POSITION)) {
                        Intent intent = new Intent(this, Podcast24854_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24854_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        processed = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_on: {
                processed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                processed = false;
                break;
            }
            case R.id.refresh:
                // The list position is saved first, so the refreshList that follows the expansion
                // returns to it.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24854");
                processed = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // Share text comes from the player when it is active, skipping the no_track text,
                // followed by the current URI; otherwise it is built from the playlist's current
                // item.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                // Falls back to the app name when no text could be built.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, displayIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                processed = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                processed = true;
                break;
            default:
                // Do nothing specific for the item.
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section's heading, divider and text are
     * shown only when the text is non-empty and are hidden otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View artistHeading;
        View artistLine;
        View albumHeading;
        View albumLine;
        View yearHeading;
        View yearLine;
        View shoutcastHeading;
        View shoutcastLine;
        View descriptionHeading;
        View descriptionLine;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Without the flag or the inflated view there is nothing to fill.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);

                    textView.setText(titleText);
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog lays out its text;
                            // scrolling before layout would have no height to move into.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Starts the fetch for pendingItem. Live streams fetch the stream status only when the
            // URL differs from lastUrl, and otherwise show the title alone; other items use a
            // remote or an asset task.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                public void onTrackInfo(TrackInfo2 info) {

                                    // A status page that could not be had or read (null) shows
                                    // the item without stream details.
                                    showTrackInfo(item, info);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackInfo2 info) {

                                // For non-live items, only a non-null result reaches
                                // showTrackInfo.
                                if ((item != null) && (info != null)) {
                                    showTrackInfo(item, info);
                                }
                            }
                        };
                        if (!item.isAsset()) {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            currentTask = task;
                            task.execute(item.uri);
                        } else {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            AssetFileDescriptor afd;
                            try {
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath = item.uri;
                                // An asset path is prefixed with the playlist folder when there is
                                // one: folder "audio" and URI "a.mp3" give "audio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fullPath = folder + "/" + item.uri;
                                }
                                afd = getAssets().openFd(fullPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next turn of
                    // the handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }






    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto-current-track is visible only when the player holds this playlist and it has a
        // current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();

                visible = isPlaying && (trackIndex != RecyclerView.NO_POSITION);
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted; only a first result equal to
        // PERMISSION_GRANTED acts, and the pending pair is cleared either way.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status starts a new expansion and a SAVED status
     * reloads with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24854_PlaylistManager.readStatus(this);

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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is written only while it is showing; otherwise the key is absent
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }

        outState.putString(LAST_URL_KEY, lastUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_FOR_REFRESH_KEY, refreshing);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }


    /**
     * Binds the player, starts and binds the cache service, and registers each receiver that is
     * not registered yet.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            // The player is bound with BIND_AUTO_CREATE, which creates it if needed but does not
            // start it as a started service.
            serviceStarting = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds.
            startService(intent);

            // Establishes a connection to the service.
            bindService(intent, audioCacheServiceConnection,
                    Context.BIND_AUTO_CREATE |
                    Context.BIND_IMPORTANT);
        } else if (audioCacheBound && (audioCacheService != null)) {
            // Already bound: the cache files are reloaded, as on a new connection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24854_cache.dat");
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
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);

            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync task, then unbinds both services and unregisters every receiver so onStart can set them
     * up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && (!Podcast24854_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;

        }

        // The adapter drops the cache before the cache service is unbound below.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Called while audioCacheService still holds the service reference that is nulled below.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist with repeat OFF and the sequential
     * order, sync it to the player and redraw; LOADED also saves it, EXPANDED also stops the
     * animation. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: true when the player had no list or the
                // same playlist as the one shown before.
                boolean playlistWasEqual =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist savedPlaylist = Podcast24854_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistWasEqual) {
                        // We must update the audio service so it can handle the change if it is playing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // we have to expand the playlist
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistWasEqual =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist savedPlaylist = Podcast24854_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistWasEqual) {
                        // We must update the audio service so it can handle the change if it is playing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();


            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24854.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not an
                    // enum constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Status changes and cache loads redraw the list; a deletion toasts only when the URI belongs
     * to this playlist; errors toast only with a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUrl);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUrl = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (playlist != null) {
                        int position = playlist.indexOfUri(fromUrl);
                        if (position != RecyclerView.NO_POSITION) {
                            Toast.makeText(Podcast24854.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen selects and merges trigger a sync and
                // redraw.
                if ((filename != null) && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast24854_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24854.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Every player broadcast is ignored unless the player is holding this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is null after onStop, so positions are only shown while it is set.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error actions while registered between onStart
     * and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

}
