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
 * The activity passes itself three times to the PlaylistAdapter constructor, so row clicks, row
 * context menus and the adapter's own callbacks all come back to methods of this class.
 */
public class Podcast24921 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
     * both download entries for remote tracks.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static ad gate shared by all instances; shouldShowAds asks it with the key "none" and this
     * activity.
     */
    private static AndromoActivity.AdGate sAndromoPreferences = new AndromoActivity.AdGate();

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog for each id, and any other id is passed on to the base class.
     */
    static final int ID_DIALOG_TRACK_INFO = 2;
    static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    // how many milliseconds between samples of the play time
    private static final int SAMPLE_DELAY = 1000;

    /**
     * Keys into the activity's private preferences; saveListPosition writes all three, while
     * restoreScrollPosition reads back only the list index.
     */
    static final String KEY_LIST_INDEX = "listIndex";     // position in list
    static final String KEY_PLAYER_STATE = "playerState"; // stopped, paused, playing
    static final String KEY_CURRENT_TRACK = "currentTrack";   // which track was playing

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult checks for it, and it differs from the storage codes 1 to 3.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Storage permission request codes; each is also kept in permissionRequestCode and mapped to a
     * RingtoneManager type, both in requestStoragePermission and in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group id of the chosen item,
     * while the item id holds the playlist index the entry was built for.
     */
    private static final int CONTEXT_MODE_RINGTONE = 1;
    private static final int CONTEXT_MODE_NOTIFICATION = 2;
    private static final int CONTEXT_MODE_ALARM = 3;
    private static final int CONTEXT_MODE_SHARE = 4;
    private static final int CONTEXT_MODE_SHOW_TRACK_INFO = 6;

    /**
     * Cache and playback command group ids, numbered from 11 so they never overlap the ringtone,
     * share and track info groups above.
     */
    private static final int CONTEXT_MODE_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MODE_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MODE_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MODE_STREAM = 14;
    private static final int CONTEXT_MODE_PLAY = 15;
    private static final int CONTEXT_MODE_PAUSE = 16;
    private static final int CONTEXT_MODE_STOP = 17;
    private static final int CONTEXT_MODE_REWIND = 18;
    private static final int CONTEXT_MODE_CACHE_DELETE = 19;

    /**
     * Save file handed to the playlist manager for save, load and expand, and also wrapped into
     * the load intent carried by every play intent.
     */
    private static final String PLAYLIST_SAVEFILE = "Podcast24921_playlist.json";
    /**
     * Assigned to the expander's path both in expandPlaylist and in the direct resource build in
     * onCreate, so the two routes describe the same playlist.
     */
    private static final String PLAYLIST_RESOURCE_ID = "Podcast24921/podcast_playlist_407387_214224_24921";
    /**
     * Cache file the cache service is told to select; AUDIO_CACHE below is the file merged into
     * it, and a LOADED broadcast naming either file triggers a resync.
     */
    private static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE = "Podcast24921_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Menu-related flags saved across recreation, so a refresh spinner that was running, and the
     * presence of the refresh item, survive a rotation.
     */
    static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Saved so a recreated activity knows the playlist is expandable even while the playlist
     * manager is still busy and onCreate skips its own check.
     */
    static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Last text given to showStatus; saved in the bundle and shown again in onCreate when not
     * null.
     */
    private String statusText;

    // services
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between onStart and onStop; onStart registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBound is set when the connection reports in, audioCacheBindRequested when
     * bindService is called, so onStart does not bind again while a bind is still pending; onStop
     * clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // file cache
    private CacheSyncTask cacheSyncTask;

    // special handling for popup dialog with track information
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog: captured in onSaveInstanceState, restored in
     * onCreate, applied in onPrepareDialog and reset to 0 by prepareTrackInfo for a freshly
     * fetched track.
     */
    int trackInfoScrollY;

    // info from the file metadata
    String trackTitle;
    /**
     * fillTrackInfo always sets album, artist and year to empty strings, so onPrepareDialog hides
     * those sections unless values come back from a saved bundle.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // track whose information is being fetched
    AudioItem pendingTrack;

    // track information is loaded asynchronously
    TrackInfoTask trackLoadTask;

    // store an HTML response that indicates a mistake such as a bad id
    volatile String lastBadHtml;

    /**
     * Decides whether the playlist goes through the playlist manager; set in onCreate, saved in
     * the bundle, and checked by onRestart and onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set false in onCreate; both the audio connection and refreshList start track 0 when it is
     * true and then clear it.
     */
    private boolean playFirstTrack;
    /**
     * Set true when a configuration change retains state and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the options menu holds the refresh item; startRefreshIndicator and
     * stopRefreshIndicator expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this set.
     */
    private boolean refreshIndicatorPending;
    /**
     * Whether the options menu keeps the refresh item; true only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment prepareTrackInfo shows the info dialog until its OK button or a cancel
     * clears it; also saved in the bundle.
     */
    boolean showingTrackInfo;

    // how to advance to next track, how to handle repeat
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects, together with the adapter's cache.
     */
    private CacheSnapshot cacheSnapshot;

    /**
     * Views are looked up lazily and may be null; progressUpdater and the POSITION_CHANGED handler
     * only touch the seek bar when it is non-null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Updated by onPositionChanged, which ignores -1.
     */
    private int selection;
    /**
     * Passed to AppUtils.getAppName for the fallback share text used when no track text can be
     * built.
     */
    int publisherIndex = -1;
    /**
     * Both are -1 when no permission request is pending; they are set together when a request
     * starts and reset together after a grant, refusal, cancel or result.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;
    /**
     * One toast is created lazily and reused, so each repeat-mode message replaces the text of the
     * same toast.
     */
    private Toast toast = null;
    private int statusColor = -536870913;
    private int statusBackgroundColor = -536870913;

    /**
     * audioBound follows the connection callbacks; audioBindRequested stops onStart and playTrack
     * from binding a second time while a bind is pending.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    // for controlling the ringtone, notification and alarm menu items
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * shareContextEnabled gates both the share context entry and its command; showShareItem
     * decides whether the options menu keeps the share item as an always-shown action.
     */
    private boolean shareContextEnabled = true;
    private boolean showShareItem = true;
    /**
     * Flipped by the blink runnable each time it runs, alternating the time view between visible
     * and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; used to defer
     * dialog changes that cannot happen inside onPrepareDialog or on a task callback thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; set back to -1 once
     * playback of it has been requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the audio service; when connected it reconciles the service's playlist with
     * ours, starts a cache sync and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                        IBinder service) {
            // The binder holds a reference to the service instance, which is fetched and cast
            // here; the null check below covers a missing instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            // The playlist can still be null while the playlist manager is loading; then only the
            // menu is refreshed, and refreshList handles auto-play once the playlist arrives.
            if (playlist != null && audioService != null) {
                // get the currently playing playlist, if it exists
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // if service has the same playlist, update it.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Player type 2 is the same value every intent in this class sends as its
                        // PLAYER_TYPE extra.
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // service is idle, prime it with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Started here because the sync needs the audio service to compare each track with
                // what is playing.
                startCacheSync();

                // Unlike refreshList, playback starts here without checking whether the service is
                // stopped or paused; both flags are then cleared so a later reconnect does not
                // play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    // start the service playing
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Rebuilds the menu so the go-to-current-track item reflects whether the service now
            // plays this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays until onDestroy nulls
            // it.
            audioBound = false;
        }
    };

    /**
     * Connection to the cache service; when connected it selects and merges the cache files, hands
     * the cache to the adapter and starts a sync.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // The default cache is selected first and our own cache file is then merged into it;
            // onStart repeats the same pair of calls when the service is already bound.
            audioCacheService.selectCache(DEFAULT_CACHE_FILENAME);

            // ask to re-load and merge our cache
            audioCacheService.loadAndMerge(AUDIO_CACHE);

            // tell the audio service a cache change has occurred
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // The adapter is missing until refreshList first runs; refreshList passes the cache
            // service itself when it creates the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Started again here because the first sync, run when the audio service connected, may
            // have found no cache service and done nothing.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            // Drops the snapshot and detaches the adapter's cache so list rows stop reading cache
            // data from the disconnected service.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // make the current time text blink
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // code for updating the progress bar while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int playPosition = audioService.getPosition();
                // A position of -1 is still written to the seek bar, but the time text shows 0:00
                // instead of formatting -1.
                if (playPosition != -1) {
                    seekBar.setProgress(playPosition);
                    showCurrentTime(formatTime(playPosition));
                }
                else {
                    seekBar.setProgress(playPosition);
                    showCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // stay in the loop
                    seekBar.postDelayed(progressUpdater, SAMPLE_DELAY);
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view and clears the pending flag, so a later
     * onCreateOptionsMenu does not restart the spinner.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshIndicatorPending = false;
    }

    /**
     * Publishes the current playlist through the manager's static holder before sending SAVE, so
     * the manager saves this instance under PLAYLIST_SAVEFILE; the PLAYLIST_SAVED reply is
     * ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.action.SAVE",
                null, this, Podcast24921_PlaylistManager.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_SAVEFILE);

        // tell the service about the playlist.
        Podcast24921_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With flags 0, an existing PendingIntent that matches the same request code and an equal
     * intent is returned as it is, so callers pass a fresh RequestCodes.next() value for each new
     * one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int playIndex, String notificationTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, playIndex, notificationTitle), 0);
    }

    /**
     * Builds a PLAY intent for the audio service carrying track index, player type, playlist id,
     * the playlist manager's action prefix, an optional notification title and a PendingIntent
     * that reloads the saved playlist.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int playIndex, String notificationTitle) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context, AudioService.class);

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        // A null playlist simply adds no playlist id extra.
        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        // where to find the playlist
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24921_PlaylistManager.getActionPrefix());

        // the notification title
        if (notificationTitle != null && !notificationTitle.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", notificationTitle);
        }

        // how to load the playlist if the service has lost it
        Intent loadIntent = Podcast24921_PlaylistManager.createLoadIntent(context, PLAYLIST_SAVEFILE);
        // A fresh request code keeps this load PendingIntent separate from earlier ones for the
        // same service.
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return playIntent;
    }

    /**
     * Builds the share text "title (album, artist, date) uri" and wraps it in the listening_to
     * string. Example: title "Ep 1", no album, artist "Pastor", a date present: "Ep 1 (Pastor, "
     * plus the formatted date plus ") " plus the uri. With no title only the uri is used; a null
     * item leaves the text empty.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            // construct info about item being shared
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or date is
                // present; the branches below add ", " only between parts that exist.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // Dates are parsed by DateParser and formatted as an abbreviated date
                            // in the device locale.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // The title is known to be non-empty here, so a single space always separates it
                // from the uri.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved playlist, passing maxAge in milliseconds; its
     * reply arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist instead.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.action.LOAD",
                null, this, Podcast24921_PlaylistManager.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_SAVEFILE);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the track info listeners when a fetch completes; the task and pending track are
     * cleared at once, while closing the progress dialog and showing the info dialog are posted to
     * the UI-thread handler.
     */
    void prepareTrackInfo(final AudioItem audioTrackInfo, final TrackInfo2 pageInfo) {
        trackLoadTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioTrackInfo, pageInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewHtml(audioTrackInfo.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to our playlist, and stores its name under
     * REPEAT_MODE in a shared preferences file; a toast shows the status only when it is
     * non-empty, and the menu paths pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            if (status != null && status.length() > 0) {
                // Created once with empty text; each later call only replaces the text and shows
                // it again.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(status);
                    toast.show();
                }
            }
        }
    }

    // fill in the fields shown by the track info dialog
    private void fillTrackInfo(AudioItem audioTrackInfo, TrackInfo2 pageInfo) {
        String shoutcast;
        if (pageInfo != null && pageInfo != TrackInfo2.empty()) {
            String delim = System.getProperty("line.separator");

            // show the stream title if available
            trackTitle = pageInfo.getSongTitle().length() > 0
                    ? audioTrackInfo.title + delim + delim + pageInfo.getSongTitle()
                    : audioTrackInfo.title;

            // A non-zero online value selects the online status string, zero the offline one.
            shoutcast = getString(pageInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim +
                    getString(R.string.metadata_current_listeners, pageInfo.currentListeners, pageInfo.uniqueListeners) + delim +
                    getString(R.string.metadata_peak_listeners, pageInfo.peakListeners) + delim +
                    getString(R.string.metadata_max_listeners, pageInfo.maxListeners) + delim +
                    getString(R.string.metadata_bitrate, pageInfo.bitrate);
        }
        else {
            trackTitle = audioTrackInfo.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are always blanked, so the dialog shows only title, statistics
        // and description for a freshly fetched track.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioTrackInfo.description;
    }

    /**
     * True for a non-null name that differs from lastBadHtml; onPrepareDialog uses it to skip
     * fetching stream info for the uri stored there and show empty info instead.
     */
    private boolean isNewHtml(String fileName) {
        return fileName != null && !fileName.equals(lastBadHtml);
    }

    /**
     * CacheSyncTask calls this on a background thread while onStop may null the field on the main
     * thread, so the field is read once into a local and the check and use see the same value.
     */
    private boolean isCachedFile(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Delegates to TimeFormatter so the progress loop and the position broadcast format times the
     * same way.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending request, then either shows a rationale dialog, requests the permission
     * directly, or, when storage access is already granted, sets the sound at once and clears the
     * pending state. Permission results arrive in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used because the listener cannot see the parameter;
                                // it holds the same value unless another request replaced it while
                                // the dialog was open.
                                ActivityCompat.requestPermissions(Podcast24921.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Maps each request code to its RingtoneManager type; any other code does nothing and only
        // clears the pending state.
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the text for the bundle and writes it into the track title view, looking the view up
     * again whenever it has been reset to null.
     */
    private void showStatus(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    // hand the loaded playlist to the audio service, keeping the current track if it is the same playlist
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field before calling, so here
        // playlist and newPlaylist are the same object. When the service's playlist does not match
        // it and is not the same playlist, the method returns without giving the service anything.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // preserve the current position on the new playlist
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            position = newPlaylist.indexOf(track);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(track.uri);
                            }
                        }
                        else {
                            position = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index untouched.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // keep the current player state
                newPlaylist.playbackState = audioService.getState();
            }
            // run the new playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the system screen that grants this package permission to modify system settings; when
     * the user returns, onActivityResult continues with the storage permission step if the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // onActivityResult continues once the user returns
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        grantIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(grantIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks that external storage is mounted, a playlist exists, the index is valid and the item
     * is not a live stream, then hands the item, the playlist folder and the sound type to
     * SetRingtoneService; each failed check shows a toast instead.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneNetwork() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errMsg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the index as current, fetches the item through the adapter, so nothing plays before an
     * adapter exists, then gives the service our playlist and sends a play intent, binding with
     * that same intent if not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            // if the track was partly played, restart at the last position
            if (audioCacheService != null) {
                // Saved progress lets a partly played track resume; a negative value adds no seek
                // extra, while 0 is sent as a seek to the start.
                int savedProgress = audioCacheService.getProgress(audioItem.uri);
                if (savedProgress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", savedProgress);
                }
            }

            startService(intent);

            // Reset so the next showStatus looks the title view up again.
            titleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers here pass only the three handled types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(stringId);
    }

    /**
     * Looks the time view up on first use; it stays null, and the text is dropped, while the
     * layout has no such view.
     */
    private void showCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call starts a fresh task and keeps only the newest in the field, which onStop cancels;
     * on current platform versions execute() runs such tasks one after another on a shared serial
     * executor.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Publishes a playlist descriptor built from the resource path, manual source, current shuffle
     * mode, repeat off and the episode class name, then sends EXPAND with the resource array ids
     * and save-after-expanding set. The reply, PLAYLIST_EXPANDED or ERROR with ERROR_EXPANDING,
     * stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24921_PlaylistManager.class);

        // tell the service about the playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_RESOURCE_ID;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921_Episode";
        Podcast24921_PlaylistManager.setCurrentPlaylist(expander.build());

        // for PlaylistManager to find the resources to construct a playlist
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24921_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24921_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24921_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24921_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_SAVEFILE);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call with the list row layout and afterwards only swaps in
     * the playlist and cache, then restores the scroll position. Auto-play from the launch intent
     * or playFirstTrack runs only when the service is stopped, or paused on another playlist, so a
     * paused track of this playlist is never restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24921));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // refresh the playlist
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // keep scroll position when user rotates between portrait and landscape
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // opening playlist on external request, like notification click
                boolean isPlayingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingMyPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack) {
                boolean isPlayingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // start the service playing
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingMyPlaylist)) {
                    playTrack(0);
                }
            }

            // Cleared whether or not playback started, but only once both playlist and service
            // exist, so the audio connection can still act on it.
            playFirstTrack = false;
        }
    }

    /**
     * Returns SEQUENTIAL, since the local starts out non-null and the fallbacks below run only for
     * a null mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the saved first-visible index from the activity's private preferences, defaulting to
     * 0, and scrolls there so the list position survives rotation and revisits.
     */
    private void restoreScrollPosition() {
        // scroll to saved position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // remember index of first visible item for restoration
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, position);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name()); // enum
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and our playlist exist and the service holds the same
     * playlist; the prev and next buttons and the audio receiver depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no runtime check exists for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Counts a device as having a phone network when the telephony service is missing or reports
     * any phone type other than NONE. Example: a tablet reporting PHONE_TYPE_NONE returns false,
     * and setting a phone ringtone then shows the wifi-only toast.
     */
    private boolean hasPhoneNetwork() {
        boolean hasPhoneNet = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneNet = true;
        }
        return hasPhoneNet;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists the spinner starts at once; otherwise the request is remembered
     * and onCreateOptionsMenu starts it later.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshIndicatorPending = false;
        }
        else {
            refreshIndicatorPending = true;
        }
    }

    /**
     * Negative indexes are ignored; otherwise the episode screen opens with the index, after the
     * playlist is published through the manager's holder and any interstitial ad has been shown by
     * AdLoader.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24921_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", listIndex);

        // the episode screen returns to the last playlist we were in
        Podcast24921_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Keeps the last reported selection and ignores -1, so a reset does not overwrite it.
     */
    @Override
    protected final void onPositionChanged(int selection, int position) {
        if (selection != -1) {
            this.selection = selection;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
        if (playlist != null && playlist.isValidIndex(menuIndex)) {
            AudioItem audioItem = playlist.getItem(menuIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean audioStarted = true;
                // A null item also takes the else branch, where it gets playback entries but no
                // delete entry.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        // available if not already queued, downloading, downloaded or playing
                        boolean canQueueDownload;
                        CacheItem.CacheStatus status;
                        // Queuing is offered only when the uri is not queued, downloading,
                        // downloaded or playing; download-and-play is further left out while it is
                        // streaming.
                        if (audioCacheService != null
                                && (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING) {
                            canQueueDownload = true;
                        }
                        else {
                            canQueueDownload = false;
                        }
                        if (canQueueDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MODE_CACHE_DOWNLOAD_AND_PLAY, menuIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            // offer no-autoplay file caching
                            menu.add(CONTEXT_MODE_CACHE_DOWNLOAD, menuIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the uri is actually downloading.
                    if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CONTEXT_MODE_CACHE_CANCEL_DOWNLOAD, menuIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream;
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the uri is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    }
                    else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(CONTEXT_MODE_STREAM, menuIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // audioStarted stays true only when the service holds our playlist and this
                    // row is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(menuIndex)) {
                        audioStarted = false;
                    }

                    // Pause needs active playback; stop and rewind need the track to be playing or
                    // paused, and rewind also a position above zero. For a track that is not
                    // started, rewind is offered when the cache holds saved progress.
                    if (audioStarted && audioService.isPlaying()) {
                        menu.add(CONTEXT_MODE_PAUSE, menuIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (audioStarted && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MODE_STOP, menuIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MODE_REWIND, menuIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MODE_REWIND, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // already local or not downloadable
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(menuIndex)) {
                        audioStarted = false;
                    }
                    // This branch judges state from the playlist's copy of the playback state,
                    // which attachPlaylistToService fills from the service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current track of our playlist and it
                    // is playing.
                    if (!audioStarted || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MODE_PLAY, menuIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (audioStarted) {
                        // Pause is also offered while the track is still preparing.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MODE_PAUSE, menuIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MODE_STOP, menuIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MODE_REWIND, menuIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MODE_REWIND, menuIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache holds a local file for the uri.
                    if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(CONTEXT_MODE_CACHE_DELETE, menuIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Added whenever a valid row is pressed, even when the cache service is unbound.
            if (shareContextEnabled) {
                menu.add(CONTEXT_MODE_SHARE, menuIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // Activity class names come from a resource array rather than being listed in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24921_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads show only when the shared gate allows them for the key "none".
        return sAndromoPreferences.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner goes into contentAdLayout after the base class has loaded its own ads;
        // onCreate also loads it once.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Gives the service our playlist before the play intent so the index
                        // refers to it; a null playlist sends index 0.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                        startService(intent);

                        Analytics.logEvent("Podcast", "Play", "Podcast24921");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                        startService(serviceIntent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intentPrev = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intentPrev);
                    }
                    else {
                        // Only the local cursor moves here; nothing plays until the user presses
                        // play.
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intentNext = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());

                        startService(intentNext);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The shuffle indicator has no action.
                case R.id.indicator_shuffle:
                    break;

                case R.id.indicator_repeat:
                    String status = "";

                    // repeat mode cycles through Off, Single Track and All Tracks
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            status = getString(R.string.repeating_current_song);
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, status);
                            break;

                        case ONE_TRACK:
                            status = getString(R.string.repeating_all_songs);
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, status);
                            break;

                        case ALL_TRACKS:
                            status = getString(R.string.repeat_is_off);
                            setRepeatMode(Playlist.RepeatMode.OFF, status);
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
        int contextCommand = item.getItemId();
        if (contextCommand == -1) {
            return super.onContextItemSelected(item);
        }

        boolean startedPlaying = false;

        switch (item.getGroupId()) {
            // Only sets the pending track and shows the progress dialog; onPrepareDialog then
            // starts the fetch for that track.
            case CONTEXT_MODE_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextCommand);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MODE_RINGTONE:
                // Without permission to write system settings the user is sent to the settings
                // screen first; onActivityResult then moves on to the storage permission step.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, contextCommand);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE, contextCommand);
                    }
                }
                break;

            case CONTEXT_MODE_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION, contextCommand);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION, contextCommand);
                    }
                }
                break;

            case CONTEXT_MODE_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM, contextCommand);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM, contextCommand);
                    }
                }
                break;

            case CONTEXT_MODE_SHARE:
                if (shareContextEnabled) {
                    Intent intentShare = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextCommand);
                        if (audioItem != null) {
                            // An empty text from getListeningToText falls back to a listening-to
                            // message naming the app.
                            String storeText = getListeningToText(audioItem);
                            String finalShareText = storeText.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, publisherIndex))
                                    : storeText;

                            intentShare = new Intent(Intent.ACTION_SEND);
                            intentShare.setType("text/plain");
                            intentShare.putExtra(Intent.EXTRA_TEXT, finalShareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intentShare != null) {
                        startActivity(intentShare);
                    }
                }
                break;

            case CONTEXT_MODE_CACHE_DOWNLOAD_AND_PLAY:
                // download, and autoplay when cache download completes
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(contextCommand);
                    // do not request download of a live stream
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A new request code gives each autoplay PendingIntent its own identity,
                        // so earlier downloads keep their own play targets.
                        int requestCode = RequestCodes.next();

                        PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist,
                                contextCommand, audioItem.title, requestCode);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download starts through a direct
                            // call; otherwise a DOWNLOAD intent starts the service with the uri,
                            // the autoplay flag and the autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(downloadIntent);
                            }
                            // Counted as started for analytics although playback begins only after
                            // the download completes.
                            startedPlaying = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MODE_CACHE_DOWNLOAD:
                // download, don't play
                if (playlist != null) {
                    AudioItem workingItem = playlist.getItem(contextCommand);
                    // do not request download of a live stream
                    if (workingItem != null && workingItem.isRemote() && !workingItem.type.isLiveStream()) {
                        // Download without autoplay follows the same bound or intent split, with
                        // AUTOPLAY false and no autoplay intent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", workingItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.startDownload(workingItem.uri, false);
                        }
                    }
                }
                break;

            case CONTEXT_MODE_CACHE_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; when it is unbound the command does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(contextCommand);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Streaming and playing both go through playTrack, which looks the item up through the
            // adapter.
            case CONTEXT_MODE_STREAM:
            case CONTEXT_MODE_PLAY:
                playTrack(contextCommand);
                startedPlaying = true;
                break;

            case CONTEXT_MODE_PAUSE:
                // Pause and stop act only when this row is the current track of our playlist in
                // the service; otherwise the command is ignored.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextCommand)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MODE_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(contextCommand)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case CONTEXT_MODE_REWIND:
                // For the track the service is on, the player seeks to 0 and the saved progress is
                // reset; for any other track only the saved progress is set to 0, so the next
                // playTrack sends a seek to 0. The list is redrawn only when one of these
                // happened.
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextCommand)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(contextCommand), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(contextCommand), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MODE_CACHE_DELETE:
                // Deleting goes through a DELETE intent when the cache service is unbound; the
                // DELETED broadcast then shows a toast if the uri belongs to this playlist.
                if (playlist != null) {
                    AudioItem workingItem = playlist.getItem(contextCommand);
                    if (workingItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", workingItem.uri);

                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(workingItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (startedPlaying) {
            Analytics.logEvent("Podcast", "Play", "Podcast24921");
        }

        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24921_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true while the track info dialog is shown or its data is being fetched
        boolean trackInfoActive;
        // trackInfoActive is true when the info dialog was showing or a track info fetch was
        // pending; it makes the playlist load below pass a maximum age of 0.
        if (icicle != null) {
            trackInfoActive = icicle.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;

            lastBadHtml = icicle.getString(BUNDLE_LAST_BAD7_HTML);

            pendingTrack = (AudioItem) icicle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoActive = true;
            }

            trackTitle = icicle.getString(BUNDLE_TRACK_INFO_TITLE);
            trackAlbum = icicle.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackArtist = icicle.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackYear = icicle.getString(BUNDLE_TRACK_INFO_YEAR);
            trackShoutcast = icicle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackDescription = icicle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = icicle.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);

            // Only a non-null saved status is shown again.
            statusText = icicle.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                showStatus(statusText);
            }

            refreshIndicatorPending = icicle.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = icicle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistIsExpandable = icicle.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            trackInfoActive = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent has no auto-play track; the value is consumed by the audio
            // connection or refreshList.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // a PlaylistManager may still be loading or expanding from an earlier instance
        if (!Podcast24921_PlaylistManager.isLoadingOrExpanding(this)) {
            // An idle manager: an expandable playlist is requested from the saved file, any other
            // playlist is built synchronously from the resource arrays and shown at once.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast24921_track_types, R.array.Podcast24921_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 while the track info dialog is active, otherwise one day, i.e.
                // 86,400,000 milliseconds.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_RESOURCE_ID;
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Podcast24921_track_files,
                        R.array.Podcast24921_track_titles,
                        R.array.Podcast24921_track_descriptions,
                        R.array.Podcast24921_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921_Episode";
                playlist = loaded.build();

                refreshList();
            }
        }
        else {
            if (icicle == null) {
                // Recomputed only on a fresh start; after recreation both flags come from the
                // bundle, and the manager's broadcast delivers the playlist later.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast24921_track_types, R.array.Podcast24921_track_files);
            }
            if (Podcast24921_PlaylistManager.isExpanding(this)) {
                // re-use the refresh icon and play its rotating wheel while expanding
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        // also called if the back button is used to dismiss the dialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case ID_DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // called if the back button is used to dismiss the dialog
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackLoadTask != null) {
                            trackLoadTask.cancel(true);
                            trackLoadTask = null;
                            pendingTrack = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareItem) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                miShare.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshIndicatorPending) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    @Override
    public void onDestroy() {
        if (trackLoadTask != null) {
            trackLoadTask.cancel(true);
            trackLoadTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;

        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                itemHandled = true;

                // Opens the current episode only when the service plays our playlist and it has a
                // current index; otherwise a no-current-track toast appears.
                if (playlist != null && audioService != null) {
                    boolean isPlayingMine = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlayingMine && trackIndex != -1) {
                        intent = new Intent(this, Podcast24921_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", trackIndex);

                        // set the return link to this playlist
                        Podcast24921_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                itemHandled = true;
                break;

            case R.id.refresh:
                itemHandled = true;

                // The list position is saved before expanding so the refreshed list reopens at the
                // same row.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24921");
                break;

            case R.id.repeat_mode_all:
                // Repeat menu entries act only with a playlist and show no toast.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            case R.id.share: {
                itemHandled = true;

                // tell somebody what we are listening to
                String storeText = "";

                // An active service supplies its now-playing text plus the current item's uri,
                // e.g. "Sermon 3" gives the listening_to text for "Sermon 3", a space, then the
                // uri; otherwise the playlist's current item is described. Empty text falls back
                // to the app name.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder text is excluded so it is never shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        storeText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (storeText.length() > 0) {
                            storeText += " ";
                        }
                        storeText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    storeText = getListeningToText(playlist.getCurrentItem());
                }

                String finalShareText = storeText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, publisherIndex))
                        : storeText;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, finalShareText);
                break;
            }

            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.stop:
                itemHandled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(serviceIntent);
                }
                break;

            default:
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                // Skipped when the dialog is no longer marked as showing or the view was never
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows the no-title string instead.
                        titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // scroll user back to previous location
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text is laid out;
                                // scrolling before layout would not reach the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case ID_DIALOG_GETTING_TRACK_INFO: {
                final AudioItem selectedItem = pendingTrack;
                if (selectedItem != null) {
                    // Live streams fetch stream info unless the uri equals lastBadHtml, in which
                    // case empty info is shown at once without a request.
                    if (selectedItem.type.isLiveStream()) {
                        // live stream: fetch the stream information
                        if (isNewHtml(selectedItem.uri)) {
                            pendingTrack = selectedItem;
                            DownloadTrackInfoListener valueListener = new DownloadTrackInfoListener(this, selectedItem);
                            Downloader downloader = new Downloader(valueListener);

                            trackLoadTask = downloader;
                            downloader.execute(selectedItem.uri);
                        }
                        else {
                            prepareTrackInfo(selectedItem, TrackInfo2.empty());
                        }
                        break;
                    }

                    pendingTrack = selectedItem;
                    TrackInfoValueListener valueListener = new TrackInfoValueListener(this, selectedItem);

                    // Bundled assets are read through an asset file descriptor; the path gets the
                    // playlist folder as a prefix when one is set, e.g. folder "audio" and uri
                    // "ep1.mp3" give "audio/ep1.mp3".
                    if (selectedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(valueListener);

                        trackLoadTask = assetInfoTask;
                        try {
                            String assetFilePath = selectedItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                assetFilePath = path + "/" + assetFilePath;
                            }

                            assetInfoTask.execute(getAssets().openFd(assetFilePath));
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackLoadTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Anything neither live nor an asset is fetched by uri as a remote file.
                    RemoteInfoTask remoteAudioInfoTask = new RemoteInfoTask(valueListener);

                    trackLoadTask = remoteAudioInfoTask;
                    remoteAudioInfoTask.execute(selectedItem.uri);
                }
                else if (handler != null) {
                    // can't remove the dialog while we're inside onPrepareDialog
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miCurrent = menu.findItem(R.id.goto_current_track);
        if (miCurrent != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean isPlayingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isPlayingMyPlaylist && trackIndex != -1) {
                    enable = true;
                }
            }
            miCurrent.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_EXTERNAL_FOR_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24921_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that state is being retained across a configuration change before deferring to
        // the base class.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle currentState) {
        super.onSaveInstanceState(currentState);

        if (pendingTrack != null) {
            currentState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrack);
        }
        currentState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        currentState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // used for re-launch scroll position on rotation
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                currentState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        currentState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
        currentState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        currentState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
        currentState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
        currentState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        currentState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);

        currentState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshIndicatorPending);

        currentState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

        currentState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);

        currentState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);

            // binding alone doesn't start immediately
            startService(intent);

            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while bound.
            bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache(DEFAULT_CACHE_FILENAME);

            // ask to re-load and merge our cache
            audioCacheService.loadAndMerge(AUDIO_CACHE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // don't touch the playlist if the service is updating it
        if (playlistIsExpandable && !Podcast24921_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // ask service to save our cache to disk
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
            audioCacheService = null;
        }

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

        titleView = null;

        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
        // keep playing when the user leaves
    }

    /**
     * Listens for the ringtone service's success and error broadcasts, and takes no action for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Handles playlist manager replies: LOADED and EXPANDED swap in the new playlist, hand it to
     * the service and refresh the list; LOADED also saves again, EXPANDED stops the spinner,
     * NOT_LOADED triggers expansion and ERROR stops the spinner after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update the displayed playlist
                boolean isPlayingMyPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // keep current settings for shuffle and repeat
                Playlist.RepeatMode current = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist newPlaylist = Podcast24921_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The field is assigned first because attachPlaylistToService and refreshList
                    // both read it; the save comes after so the saved file matches what is shown.
                    playlist = newPlaylist;

                    playlist.repeatMode = current;
                    playlist.shuffleMode = mode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    // re-save to synchronize the file time
                    savePlaylist();

                    // Gives the service the new instance even when attachPlaylistToService
                    // returned early.
                    if (isPlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // shuffle and repeat mode might have changed
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // not worth warning the user. just expand the playlist.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update the displayed playlist
                boolean isPlayingMyPlaylist =
                        audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // keep current settings for shuffle and repeat
                Playlist.RepeatMode current = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist newPlaylist = Podcast24921_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = current;
                    playlist.shuffleMode = mode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    if (isPlayingMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // shuffle and repeat mode might have changed
                    supportInvalidateOptionsMenu();
                }
                // re-draw the action to remove the progress circle
                stopRefreshIndicator();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24921.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by removing the spinner; a missing status name does
                // nothing.
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // re-draw the action to remove the progress circle
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, a deletion of a track in
     * this playlist shows a toast, a reload of either of our cache files resyncs and redraws, and
     * errors with text are toasted.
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
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        // the track is in this playlist, tell the user it's been done
                        Toast.makeText(Podcast24921.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Only our two cache files trigger a resync; loads of any other file are
                    // ignored.
                    if (filename.equals(DEFAULT_CACHE_FILENAME) || filename.equals(AUDIO_CACHE)) {
                        startCacheSync();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24921.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list and time display from audio service broadcasts, but only while the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // don't show the playing index of some other playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                // The state and player type extras are read without being used; any state change
                // simply redraws every row.
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    showCurrentTime(formatTime(position));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Errors appear in the track title view through showStatus, so they are also saved
                // across recreation.
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    // passes track information from an asset or remote file task to the dialog
    final class TrackInfoValueListener implements TrackInfoTask.Listener {
        private AudioItem mAudioTrackInfo;
        private Podcast24921 parentActivity;

        TrackInfoValueListener(Podcast24921 activity, AudioItem trackInfo) {
            mAudioTrackInfo = trackInfo;
            parentActivity = activity;
        }

        /**
         * prepareTrackInfo posts its UI work to the handler, so this callback may run on any
         * thread.
         */
        @Override
        public void onTrackInfo(TrackInfo2 pageInfo) {
            parentActivity.prepareTrackInfo(mAudioTrackInfo, pageInfo);
        }
    }

    // passes live stream information to the dialog
    private class DownloadTrackInfoListener implements TrackInfoTask.Listener {
        private AudioItem trackInfoRequest;
        private Podcast24921 downloadActivity;

        DownloadTrackInfoListener(Podcast24921 activity, AudioItem trackInfo) {
            downloadActivity = activity;
            trackInfoRequest = trackInfo;
        }

        /**
         * Forwards live stream info the same way as TrackInfoValueListener does for file metadata.
         */
        @Override
        public void onTrackInfo(TrackInfo2 pageInfo) {
            downloadActivity.prepareTrackInfo(trackInfoRequest, pageInfo);
        }
    }

    // brings the cache status of the playlist tracks in line with the files and the audio service
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast24921.this.audioCacheService;
            boolean changed = false; // should we notify the dataset?

            if (playlist != null && audioCacheService != null) {
                boolean storageReady = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isPlayingMine = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, isCurrent is compared against
                    // AudioItem.empty(), and it is only acted on together with isPlayingMine.
                    AudioItem currentItem = isPlayingMine ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.isCached(fileName)) {
                                CacheItem item = audioCacheService.getItem(fileName);
                                // Available entries whose file is gone become unavailable;
                                // unavailable DOWNLOADED entries become available again if the
                                // file exists, or are reset to NONE if it does not.
                                if (item.available) {
                                    // the cached file has gone missing
                                    if (!(storageReady && isCachedFile(item.fileName))) {
                                        audioCacheService.setAvailable(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && isCachedFile(item.fileName)) {
                                        audioCacheService.setAvailable(fileName, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Status is read from the CacheItem fetched above; queued remote
                                // non-live tracks start downloading when downloads are allowed,
                                // and entries marked playing or streaming that are not the
                                // service's current track become STOPPED.
                                CacheItem.CacheStatus status = item.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    // don't queue live streams for download
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingMine || !isCurrent)) {
                                    audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isPlayingMine && isCurrent) {
                                CacheItem.CacheStatus status;

                                // synchronize status with audio service
                                if (audioService.isPlaying()) {
                                    // The current track of our playlist gets STREAMING or PLAYING
                                    // while playing and PAUSED while paused; when it is neither,
                                    // its cache status is left as it is.
                                    if (audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                audioCacheService.setStatus(fileName, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (audioCacheService.isCached(fileName)) {
                                CacheItem item = audioCacheService.getItem(fileName);
                                // In this branch entries that already match the disk are skipped
                                // with continue, so changed stays false for them.
                                if (item.available) {
                                    if (storageReady && isCachedFile(item.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(fileName, false);
                                }
                                else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFile(item.fileName)) {
                                        audioCacheService.setAvailable(fileName, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
