/*
 * Shows a podcast's episodes in a RecyclerView and connects that list to two bound services: an
 * AudioService that plays tracks and an AudioCacheService that downloads episodes and records
 * their cache status. onStart binds both services and registers four local broadcast receivers;
 * onStop saves the playlist, cancels the cache sync, unbinds and unregisters, so service
 * references are meant to be used between those two calls. The playlist is either built straight
 * from resource arrays in onCreate or loaded or expanded by Podcast24864_PlaylistManager, which
 * answers through PlaylistManagerReceiver; both paths end in refreshAdapter, which may auto-play a
 * requested track. Context-menu entries carry the action in their group id and the track index in
 * their item id, and onContextItemSelected dispatches on that pair. A background CacheSyncTask
 * reconciles cache entries with the files on disk and with what the service is playing.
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
 * Activity that also acts as the callback target for the episode rows and the PlaylistAdapter: row
 * clicks arrive in onItemClick, long presses in onCreateItemContextMenu, and the chosen menu entry
 * in onContextItemSelected.
 */
public class Podcast24864 extends
        AndromoActivity implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener

{

    /**
     * Read only in onCreateItemContextMenu; when false, the download and download-and-play entries
     * are left out of the context menu while the other entries are still offered.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Last text written to the track_title view; it is saved under "StatusText" and pushed back
     * into the view in onCreate, so an error message reported by the audio service survives
     * recreation.
     */
    private String statusText;
    /**
     * Set when audioConnection connects, from the binder's serviceRef, and cleared in onDestroy.
     * It stays null until binding completes, which is why nearly every playback path checks it
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound flag for the cache service; paired with cacheStartRequested so onStart binds once,
     * with the requested flag set before the connection callback arrives. onStop resets both
     * flags.
     */
    private boolean cacheServiceBound;
    private boolean cacheStartRequested;
    /**
     * Cache service reference, valid from cacheConnection.onServiceConnected until onStop sets it
     * back to null; the adapter, context menu and CacheSyncTask all read it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Each startCacheSync call replaces this field with a fresh task, because an AsyncTask can run
     * only once; onStop cancels the task held here at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Resource id passed to AppUtils.getAppName when share text comes out empty; -1 is handed over
     * unchanged.
     */
    int fallbackTextId = -1;
    /**
     * Which sound request (codes 1 to 3) is waiting for a permission; -1 means nothing is pending.
     * Cleared when the user cancels, denies, or after the sound has been applied.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode, despite the name; onRequestPermissionsResult
     * and onActivityResult pass it to applySoundSetting or setSoundWithPermission as the index.
     */
    private int pendingPermissionType = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected or refreshAdapter first finds both a playlist and a service consumes it
     * and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Created on the first repeat-mode message and then reused, so a new message replaces the text
     * of the one already showing instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Shared by all instances; shouldShowAds asks it whether ads may be shown.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * shareAllowed gates the share entry in the item context menu; shareMenuEnabled decides
     * whether the options menu keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Codes 1 to 3 mirror context-menu groups 1 to 3 and carry the sound type through the storage
     * permission request; getSoundTypeName and onRequestPermissionsResult map them to
     * RingtoneManager types.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View infoDialogView;
    /**
     * Scroll offset of the description in the track-info dialog; saved and restored so a long
     * description reopens where the user left it, and reset to 0 for each new dialog.
     */
    int infoScrollY;
    /**
     * Text shown in the track-info dialog, written by showTrackInfo, read by onPrepareDialog, and
     * saved and restored across recreation so the dialog can be rebuilt with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the "getting track info" dialog is open. It is saved
     * as a Parcelable, and onCreate treats a restored value as a request to show track info again.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile because it is compared from listener callbacks. isNewHtml returns false for a uri
     * equal to it, and the live-stream path then shows empty info instead of fetching; it is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no autoPlayTrack is given, track 0 is played once both service and playlist are
     * ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int pendingPosition = -536870913;
    private int savedPosition = -536870913;
    /**
     * Bound and requested flags for the audio service, with the same roles as the cache-service
     * pair; playTrack also binds when the service is not yet bound.
     */
    private boolean audioServiceBound = false;
    private boolean audioStartRequested = false;
    /**
     * The refresh action whose expanded action view serves as the progress indicator during
     * expansion; null until onCreateOptionsMenu runs, or when refresh has been removed from the
     * menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Each flag gates one of the context-menu groups 1 to 3 (ringtone, notification, alarm) in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * True while the track-info dialog is meant to be visible; OK and cancel clear it, and it
     * decides whether onPrepareDialog fills the view.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSnapshot trackInfoItem;
    /**
     * View references cached on first findViewById lookup; onStop clears the title and seek bar
     * references so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last header colour other than -1 passed to applyThemeColors.
     */
    private int lastHeaderColor;
    /**
     * Flipped on every blinkTask tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the thread that built the
     * activity; info-task callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * Callback for the audio service binding; it reconciles the service's playlist with this
     * activity's playlist and then starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the null check
            // on audioService that follows covers a cleared reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Three outcomes: if the service already holds a non-empty playlist that is the same
            // podcast, the activity adopts the service's instance so rows show its current index
            // and state; if it holds a different non-empty playlist, the service is left alone; if
            // it holds none or an empty one, it receives this playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache statuses depend on what the service is playing, so they are re-synced once
                // the service is known.
                startCacheSync();
                // Auto-play is consumed here and reset to -1 so a later reconnect does not start
                // the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The "go to current track" item depends on audioService, so the menu is rebuilt once
            // it is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference itself is kept until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Callback for the cache service binding; it loads the cache files, gives the cache to the
     * adapter and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first and this podcast's file merged into it;
            // onStart repeats the same two calls when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24864_cache.dat");
            // If the service is already playing this podcast, it is marked active again now that
            // the cache is available.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Rows read download status and progress from the cache, so the adapter needs the
            // service reference.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            // This can run a second sync after the one started by audioConnection; each call
            // replaces cacheSyncTask.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache so rows stop reading a service that is gone.
            cacheServiceBound = false;
            trackInfoItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Collapses the refresh action view to end the progress shown by updateRefreshAction, and
     * clears the pending flag so a later onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The playlist object travels through the manager's static setCurrentPlaylist rather than the
     * intent, which carries only the file name, so the setter has to run before startService. The
     * manager's PLAYLIST_SAVED reply reaches PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.action.SAVE", null, this, Podcast24864_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24864_playlist.json");
        Playlist currentPlaylist = playlist;
        Podcast24864_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(loadIntent);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent. Because PendingIntents that differ only
     * in extras are treated as equal, callers pass a fresh request code from RequestCodes.next so
     * flag 0 does not hand back an older intent carrying another track's extras.
     */
    static PendingIntent createPlayPendingIntent(Context c, Playlist p, int trackIndex, String title, int requestCode) {
        Intent playIntent = createPlayIntent(c, p, trackIndex, title);
        return PendingIntent.getService(c, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when present, the manager's action prefix and an optional title.
     */
    private static Intent createPlayIntent(Context c, Playlist p, int trackIndex, String title) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, c, AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (p != null)
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", p.id);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24864_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        Intent loadIntent;
        PendingIntent loadPending;

        // A PendingIntent asking the playlist manager to load Podcast24864_playlist.json is
        // embedded in the play intent, giving whoever fires it a way to request the saved playlist
        // without this activity.
        loadIntent = Podcast24864_PlaylistManager.createLoadIntent(c, "Podcast24864_playlist.json");
        loadPending = PendingIntent.getService(c, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPending);

        return playIntent;
    }

    /**
     * Defaults to true when no TelephonyManager is available; applySoundSetting uses it to refuse
     * a ringtone on devices reporting PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean rv = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            rv = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return rv;
    }

    /**
     * Remembers the request and asks the user to open the write-settings screen. OK launches
     * ACTION_MANAGE_WRITE_SETTINGS for this package with code 50; onActivityResult then resumes
     * from the stored request code and index. Any other button or a cancel clears both.
     */
    private void requestSettingsPermission(final int requestCode, final int permissionType) {
        pendingRequestCode = requestCode;
        pendingPermissionType = permissionType;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        Context context = this;

        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Builds share text as the listening_to string around "title (artist, album, date) uri",
     * leaving out any missing part. With title "T", artist "A", album "B" and no date the inner
     * text is "T (A, B) " followed by the uri. With no title it is the uri alone, and a null item
     * gives an empty inner text. The date is parsed by DateParser and printed abbreviated.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String name = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean haveName = name != null && name.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveName || haveAlbum || haveYear) {
                    title += " (";

                    if (haveName) {
                        title += name;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this,
                                    date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0)
                    title += " ";

                text = title + audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved json, with maxAgeMillisecs passed through as a limit on
     * the file's age. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.action.LOAD", null, this, Podcast24864_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24864_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * Listener callbacks may arrive off the UI thread, so all dialog work is posted to the
     * handler. The pending fields are cleared first so onSaveInstanceState no longer records a
     * fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description;
                    // Compared by reference with what TrackInfo2.empty() returns. When metadata is
                    // present the title gets two line breaks and the song title appended, and the
                    // description lists status, listeners, peak, maximum and bitrate one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() :
                                item.title;
                        description =
                                getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections for freshly fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string different from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * KEY_REPEAT_MODE in the SOUNDBOARD_SETTINGS_KEY preferences. commit writes synchronously. A
     * non-empty message is shown in the reused toast; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showWhenSelected) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences(SOUNDBOARD_SETTINGS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (showWhenSelected != null && showWhenSelected.length() > 0) {
            if (showWhenSelected != null && showWhenSelected.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(showWhenSelected);
                    toast.show();
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode given to new playlists and read by the shuffle indicator; with
     * order starting at SEQUENTIAL, that is the value returned.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null)
                order = playlist.shuffleMode;
            else if (audioService != null)
                order = audioService.getShuffleMode();
            else
                order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Creates the adapter on first use with the row layout, otherwise swaps in the current
     * playlist and cache, then restores the saved scroll index. Auto-play starts only when the
     * service is stopped, or paused on a different playlist, so playback of this podcast is not
     * restarted.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter;
        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast24864);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter pa = (PlaylistAdapter)adapter;
            if (pa != null) {
                pa.setPlaylist(playlist);
                if (audioCacheService != null)
                    pa.setCache(audioCacheService);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 with the service paused on this same playlist plays
            // nothing, yet autoPlayTrack still becomes -1 and autoPlayPending false, so the
            // request is dropped rather than retried.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else
                return; // avoid resetting autoPlayPending
            autoPlayPending = false;
        }
    }

    // hands the new playlist to the audio service, carrying over the current track
    private void attachPlaylistToService(Playlist p) {
        // The service's current track is carried over only when it is playing a playlist that does
        // not match this one's but is the same podcast as p. A different podcast makes the method
        // return without handing p over. Playlist.prepare runs before the comparison.
        if (audioService != null && p != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(p))
                        return;
                    // The old index is kept when p has the same item there; otherwise the current
                    // item is searched in p, by item and then by uri. Example: old index 4, and a
                    // re-expanded p with one new episode at the top puts that item at 5, so
                    // indexOf returns 5.
                    int newCurrentIndex = oldPlaylist.getCurrentIndex();
                    if (newCurrentIndex == -1 ||
                            !AudioItem.areSame(p.getItem(newCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem now = audioService.getCurrentItem();
                        if (now != null) {
                            newCurrentIndex = p.indexOf(now);
                            if (newCurrentIndex == -1)
                                newCurrentIndex = p.indexOfUri(now.uri);
                        }
                        else {
                            newCurrentIndex = -1;
                        }
                    }
                    if (p.isValidIndex(newCurrentIndex))
                        p.setCurrentIndex(newCurrentIndex);
                }
                // Whenever the service had a playlist, p takes its playback state, which
                // onCreateItemContextMenu later reads.
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 2;
        }
    }

    private void restoreScrollPosition() {
        // Reads the "listIndex" that saveScrollPosition wrote to this activity's private
        // preferences, defaulting to the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the text so it can be saved, and looks the view up lazily because onStop and
     * playTrack drop the cached reference.
     */
    private void setStatusText(String newStatusText) {
        statusText = newStatusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * No earlier task is cancelled here, so two syncs can overlap; only the newest is kept for
     * onStop to cancel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Uses the first fully visible row, or 0 when there is none, such as with an empty list. The
     * playback state name and current index are also stored, though restoreScrollPosition reads
     * back only listIndex.
     */
    private void saveScrollPosition() {
        if (layoutManager == null)
            return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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

    // asks for the storage permission if needed, then applies the sound setting
    private void setSoundWithPermission(int requestCode, int index) {
        // note that these must be set each time in case an alert
        // has been shown while the screen rotates
        pendingRequestCode = requestCode;
        pendingPermissionType = index;

        // Without WRITE_EXTERNAL_STORAGE the user may first see a rationale dialog, and the grant
        // then arrives in onRequestPermissionsResult under the same request code. With the
        // permission, the code is mapped to a RingtoneManager type and applied at once. An unknown
        // code applies nothing but still clears the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24864.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission granted - apply the setting
            int type = 0;
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    applySoundSetting(index, type);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    applySoundSetting(index, type);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    type = RingtoneManager.TYPE_ALARM;
                    applySoundSetting(index, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned without
     * asking Settings.System.
     */
    private boolean canWriteSettings() {
        Context context = this;
        boolean rv = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        if (!rv)
            rv = Settings.System.canWrite(context);
        return rv;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone has telephony; each failure shows a toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void applySoundSetting(int index, int type) {
        if (!isExternalStorageMounted()) {
            String soundType = getSoundTypeName(type);
            Context context = this;
            Toast.makeText(context,
                    getString(R.string.unable_to_set_no_external_storage, soundType),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent serviceIntent;
        Context context = this;

        if (playlist == null) {
            Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

        if (item == null) {
            Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            // a live stream can't be used as a sound
            Toast.makeText(context,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        else {
            serviceIntent = new Intent(context, SetRingtoneService.class);
        }
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);

        startService(serviceIntent);
    }

    /**
     * Maps a RingtoneManager type to its display string for the toasts; any type other than the
     * three handled throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The playlist's current index is set before the item is read from the adapter. If
     * audioService is null the index still moves but no playback starts.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                // A saved position of 0 or more for this uri is sent as SEEK_TO so playback
                // resumes where it stopped.
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0)
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
                startService(intent);
                // The title view reference is dropped so the next setStatusText looks it up again.
                trackTitleView = null;
                // bindService is given the same intent so playback also connects the activity when
                // it was not yet bound.
                if (!audioServiceBound) {
                    audioStartRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Negative indexes are ignored. The episode activity receives only TRACK_INDEX, so the
     * playlist is published through the manager's static setter first; the launch is passed to
     * AdLoader.showInterstitial wrapped in an IntentLauncher.
     */
    private void openEpisode(int i) {
        if (i < 0)
            return;
        Context context = this;
        Intent intent;
        intent = new Intent(context, Podcast24864_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", i);

        Playlist p = playlist;
        Podcast24864_PlaylistManager.setCurrentPlaylist(p);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a playlist skeleton from the asset path, MANUAL source, the playback order, repeat
     * off and the episode class name, and publishes it. EXPAND then carries the resource array
     * ids, the json file name and SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED or
     * as ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24864_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24864/podcast_playlist_407387_214224_24864";
        expander.source = Playlist.PlaylistSource.MANUAL;
        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
        expander.shuffleMode = playbackOrder;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864_Episode";
        Playlist p = expander.build();
        Podcast24864_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24864_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24864_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24864_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24864_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24864_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Shows progress right away when the refresh item exists; otherwise the request is deferred to
     * onCreateOptionsMenu through startProgressPending.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Besides the base ads, a banner is loaded into contentAdLayout, as onCreate also does.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a granted permission resumes the stored
        // request, which may still need the storage permission next; a refusal drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingPermissionType != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Preference file name and key under which setRepeatMode stores the repeat mode.
     */
    private static final String SOUNDBOARD_SETTINGS_KEY = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        Context context = this;
        switch (v.getId()) {

            case R.id.play:

                // Play hands this playlist to the service whatever it was playing before, starting
                // at the playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24864");
                }
                break;
            case R.id.pause:

                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent intent;
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service is playing this podcast, the service moves to the previous
                // track; otherwise only the playlist's cursor moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(context,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                // Same split as prev: the service advances when it plays this podcast; otherwise
                // the playlist moves with reason MANUAL and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent;
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(context,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            break;

            case R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each step;
                // with no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        int resOff = R.string.repeating_current_song;
                        String repeatMessage = getString(resOff);
                        setRepeatMode(repeatMode, repeatMessage);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        int resSingle = R.string.repeating_all_songs;
                        String m = getString(resSingle);
                        setRepeatMode(repeatMode, m);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        int resAll = R.string.repeat_is_off;
                        String n = getString(resAll);
                        setRepeatMode(repeatMode, n);
                        break;
                }
                break;
        }
    }

    /**
     * The menu item id carries the track index and the group id the action, matching
     * menu.add(group, index, 0, title) in onCreateItemContextMenu. An id of -1, or any group not
     * handled here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean consumed = false;
        int index = aItem.getItemId();
        if (index == -1)
            return super.onContextItemSelected(aItem);

        consumed = true;
        int itemId = aItem.getGroupId();
        AudioItem a;
        switch (itemId) {
            default:
                consumed = super.onContextItemSelected(aItem);
                break;

            // track info
            case 6:
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch for it.
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(index);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;

            // download
            case 12:
                // Downloads only non-live, downloadable items, calling the cache service directly
                // when bound and otherwise sending a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    a = playlist.getItem(index);
                    if (a != null && a.isDownloadable() && !a.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cache;
                            cache = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", a.uri);
                            cache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(cache);
                        }
                        else {
                            audioCacheService.startDownload(a.uri, false);
                        }
                    }
                }
                break;

            // download and play
            case 11:
                // The do-while(false) lets each failed check exit with break; on success the play
                // PendingIntent is created before the download and given to the cache service as
                // the intent that starts playback.
                do {
                    if (playlist == null)
                        break;
                    else if ((a = playlist.getItem(index)) == null)
                        break;
                    else if (!a.isDownloadable() || a.type.isLiveStream())
                        break;

                    int requestCode;
                    requestCode = RequestCodes.next();
                    PendingIntent pendingPlayIntent = createPlayPendingIntent(this, playlist, index, a.title, requestCode);
                    if (pendingPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.startDownloadWithAutoplay(a.uri, false, true, pendingPlayIntent);
                    }
                    else {
                        // download & play
                        Intent cache = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", a.uri);
                        cache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                        cache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(cache);
                    }

                    Analytics.logEvent("Podcast", "Play", "Podcast24864");

                    break;
                }
                while (false);
                break;

            // cancel download
            case 13:
                // Cancelling needs the bound service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    a = playlist.getItem(index);
                    if (a != null) {
                        audioCacheService.cancelDownload(a.uri);
                    }
                }
                break;

            // stream or play
            case 14:
            case 15: {
                // Stream and play share one path: playTrack decides between cached and remote by
                // what the service does with the uri.
                playTrack(index);

                Analytics.logEvent("Podcast", "Play", "Podcast24864");
                break;
            }

            // pause
            case 16:
                // Pause and stop act only when the service plays this podcast and the index is its
                // current track; any other row is ignored.
                boolean isLocked = false;
                if (audioService != null &&
                        playlist != null)
                {
                    isLocked = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                if (isLocked) {
                    if (playlist.isCurrentIndex(index)) {
                        Intent intent;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // stop
            case 17:
                isLocked = false;
                if (audioService != null &&
                        playlist != null)
                {
                    isLocked = playlist.isSamePlaylist(audioService.getPlaylist());
                }
                if (isLocked) {
                    if (playlist.isCurrentIndex(index)) {
                        Intent intent;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // rewind
            case 18:
                // For the track that is playing, playback seeks to 0 and the saved progress is
                // cleared; for other tracks only the saved progress is reset. Rows are redrawn
                // when anything changed.
                if (audioService != null && playlist != null) {
                    isLocked = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean dirty = false;
                    if (isLocked && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        dirty = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // delete download
            case 19:
                if (playlist != null) {
                    a = playlist.getItem(index);
                    if (a != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, otherwise straight to the service.
                        if (audioCacheService == null) {
                            Intent cache = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cache.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", a.uri);
                            startService(cache);
                        }
                        else {
                            audioCacheService.deleteItem(a.uri);
                        }
                    }
                }
                break;

            // share
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        a = playlist.getItem(index);
                        if (a != null) {
                            String text = buildNowPlayingText(a);
                            // Falls back to the app name when the built text is empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTextId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // ringtone, notification sound, alarm sound
            case 1:
            case 2:
            case 3:
                int requestCode = 0;
                boolean allowed = false;

                // Maps group 1 to 3 to the matching request code and *Allowed flag; when allowed,
                // write-settings permission is checked first and the storage permission after it.
                switch (itemId) {
                    case 1:
                        requestCode = REQUEST_CODE_RINGTONE;
                        allowed = ringtoneAllowed;
                        break;

                    case 2:
                        requestCode = REQUEST_CODE_NOTIFICATION_SOUND;
                        allowed = notificationAllowed;
                        break;

                    case 3:
                        requestCode = REQUEST_CODE_ALARM_SOUND;
                        allowed = alarmAllowed;
                        break;
                }

                if (allowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(requestCode, index);
                    else
                        requestSettingsPermission(requestCode, index);
                }
                break;
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Restores dialog and progress state from the bundle, reads the auto-play extra, then
        // chooses how to obtain the playlist before loading the banner and reading rotation.
        super.onCreate(bundle);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        Context context = this;
        setActivityTitle(R.string.Podcast24864_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved json, and a
        // fixed one is built from resource arrays and shown at once. When the manager is busy, its
        // coming broadcast delivers the playlist and only the flags and progress are set here.
        if (!Podcast24864_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(context,
                    R.array.Podcast24864_track_types, R.array.Podcast24864_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored track-info dialog asks for 0 rather than DateUtils.DAY_IN_MILLIS
                // (86,400,000 ms).
                long maxAgeMillisecs = showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                Playlist p;
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24864/podcast_playlist_407387_214224_24864";
                expander = expander.fromResources(this, R.array.Podcast24864_track_files,
                        R.array.Podcast24864_track_titles,
                        R.array.Podcast24864_track_descriptions,
                        R.array.Podcast24864_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                expander.shuffleMode = playbackOrder;
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864_Episode";
                p = expander.build();
                playlist = p;
                refreshAdapter();
            }
        }
        else {
            if (bundle == null) {
                // The chained assignment gives both flags the same value, since refresh is offered
                // exactly when the playlist is expandable.
                needRefreshAction =
                        playlistExpandable =
                                Playlist.isExpandable(context,
                                        R.array.Podcast24864_track_types,
                                        R.array.Podcast24864_track_files);
            }
            if (Podcast24864_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rv;
        final Context self = this;

        switch (id)
        {
            default:
                rv = super.onCreateDialog(id);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(self);
                // No parent is given because the AlertDialog supplies the container for its view.
                infoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                rv = new AlertDialog.Builder(self)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(self);
                rv = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and drops the pending
                // item, so onSaveInstanceState no longer records a fetch in progress.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // cancel the task and release all resources
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }

        return rv;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share action is forced into the action bar with its icon; with sharing disabled it
        // is removed from the menu.
        if (shareMenuEnabled) {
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
        // The refresh item is kept and remembered only for expandable playlists, and a progress
        // request made earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Only the info task and the service reference are released here; unbinding and receiver
        // cleanup happen in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Empty override; the superclass's version is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context = this;
        boolean consumed = true;
        int itemId = item.getItemId();
        Intent intent;
        Playlist.RepeatMode repeatMode;
        switch (itemId) {

            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The shuffle items report not consumed, so they fall through to the superclass.
            case R.id.shuffle_mode_on: {
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                consumed = false;
                break;
            }

            // Opens the episode screen for the service's current track only when the service plays
            // this podcast; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                consumed = true;
                boolean samePlaylist = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }
                if (samePlaylist && currentIndex != -1) {
                    intent = new Intent(context, Podcast24864_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentIndex);

                    Playlist p = playlist;
                    Podcast24864_PlaylistManager.setCurrentPlaylist(p);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(context,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();

                }
                break;

            // Each repeat option passes a null message so no toast appears; without a playlist the
            // item counts as not consumed.
            case R.id.repeat_mode_off:
                consumed = true;
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null)
                    setRepeatMode(repeatMode, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_single:
                consumed = true;
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null)
                    setRepeatMode(repeatMode, null);
                else
                    consumed = false;
                break;

            case R.id.repeat_mode_all:
                consumed = true;
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null)
                    setRepeatMode(repeatMode, null);
                else
                    consumed = false;
                break;

            case R.id.share:
                consumed = true;
                String text = "";

                // While the service is active, the share text is its now-playing text, unless that
                // equals no_track, followed by the current item's uri; otherwise it is built from
                // the playlist's current item.
                if (audioService != null && audioService.isActive()) {
                    String y = audioService.getNowPlayingText();
                    if (y != null && y.length() > 0 && !y.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, y);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(audioItem);
                        }
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTextId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            case R.id.preferences:
                consumed = true;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                consumed = true;
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // after PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24864");
                break;

            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the list position for the next restoreScrollPosition.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        boolean handled = false;

        // Each optional section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when its string is non-empty, and hides all three
        // otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoDialogView != null) {
                handled = true;
                TextView textView;
                View dv = infoDialogView;

                textView = (TextView)dv.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View heading = dv.findViewById(R.id.artist_heading);
                View line = dv.findViewById(R.id.artist_line);
                textView = (TextView)dv.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = dv.findViewById(R.id.album_heading);
                line = dv.findViewById(R.id.album_line);
                textView = (TextView)dv.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = dv.findViewById(R.id.year_heading);
                line = dv.findViewById(R.id.year_line);
                textView = (TextView)dv.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = dv.findViewById(R.id.shoutcast_heading);
                line = dv.findViewById(R.id.shoutcast_line);
                textView = (TextView)dv.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = dv.findViewById(R.id.description_heading);
                line = dv.findViewById(R.id.description_line);
                textView = (TextView)dv.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)dv.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the new text has no layout yet and
                            // scrollTo would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri differs from lastBadHtml is queried remotely; otherwise
                // empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // This listener calls showTrackInfo directly, which itself posts to the
                        // handler; the listener for other items posts first and also removes the
                        // progress dialog.
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, TrackInfo2.empty());
                    handled = true;
                }
                else {
                    handled = true;
                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 info) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, info);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {

                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // folder "f" and uri "a.mp3" open "f/a.mp3".
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir))
                                path = dir + "/" + path;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        pendingTask = streamTask;

                        streamTask.execute(item.uri);
                    }
                }
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next message.
            if (!handled && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // "Go to current track" is visible only when the service plays this podcast and the
        // playlist has a current index.
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code picks the sound type, applied to the stored track index when the first
        // result is granted. The pending fields are cleared afterwards in every case, including
        // denial.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted - set the requested sound
                    applySoundSetting(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted - set the requested sound
                    applySoundSetting(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted - set the requested sound
                    applySoundSetting(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists, the stored status decides the refresh: EXPANDED expands again,
        // SAVED reloads json up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24864_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retention is under way; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Keys must match those read in onCreate. The dialog's scroll offset is read from the live
        // view only while the track-info dialog is showing; otherwise no offset is saved.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            // save the scroller position
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the play mode, then binds the audio service only when neither bound nor
        // requested, so repeated starts do not bind twice.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioServiceBound && !audioStartRequested) {
            audioStartRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it keeps running after onStop unbinds.
        // When it is already bound, its cache files are reloaded instead.
        if (!cacheServiceBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24864_cache.dat");
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so every onStart registers exactly one of each.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcast.registerReceiver(cacheReceiver, filter);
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
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast24864_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioStartRequested = false;
        }
        // The adapter is detached from the cache before unbinding, so rows stop querying the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Called while audioCacheService still holds the bound reference, before it is set to null
        // a few lines later.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and refresh progress stopped, so a restart looks the views up
        // again and starts from a clean menu state.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; its
     * onReceive body is empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean success = false;
            boolean playNow = false;
            success =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (success) {
                // playNow is decided before the playlist is replaced, comparing the service's
                // playlist with the old one: true when the service has no playlist or plays this
                // podcast, false when it plays another, so that one is left alone.
                playNow = audioService != null;
                if (audioService != null) {
                    playNow = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The new playlist comes from the manager's static getter; repeat is reset to OFF
                // and shuffle to the playback order before it is attached and shown.
                Playlist p = Podcast24864_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    // The loaded playlist is saved back to json right away; the expanded branch
                    // below skips this because expansion was asked to save itself.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playNow = audioService != null;
                if (audioService != null) {

                    playNow = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist p = Podcast24864_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshAdapter();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24864.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sz = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (sz != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(sz);
                    switch (status) {
                        default:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Keeps the rows in step with the cache service: status changes and reloaded cache files
     * redraw the list, a deletion of one of this podcast's episodes shows a toast, and errors show
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast24864.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a re-sync and a redraw.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast24864_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24864.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Updates the list and the time display from the audio service's broadcasts, ignoring all of
     * them unless the service plays this podcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The position updates the seek bar and the current-time text only while a seek
                // bar reference is held.
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and time text from the service and reposts itself every 1000 ms while
     * the service is playing. A position of -1 shows "0:00". Without a seek bar or service it
     * stops without reposting.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                else {
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each BlinkTimer tick shows or hides the current-time view according to blinkVisible and then
     * flips the flag, so the time blinks.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs doInBackground off the UI thread against the activity's playlist and services,
     * returning a Boolean that says whether any cache entry changed; onPostExecute redraws the
     * list only then, and only if not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] lng) {
            // A local copy is taken so onStop setting the field to null does not change the
            // reference this run uses.
            AudioCacheService audioCacheService = Podcast24864.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable, storageOk is false and every check below
                // counts the file as missing, so available items are marked unavailable.
                boolean storageOk = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();

                int count = 0;
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playing = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    count = playlist.size();
                    for (int i = 0, isz = count; i < isz; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlaying = item.isSameAs(playing);
                            // An available entry whose file is missing becomes unavailable. An
                            // unavailable DOWNLOADED entry becomes available if its file exists,
                            // or falls back to NONE if it does not.
                            if (audioCacheService.isCached(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                boolean clear = cacheItem.available;
                                if (clear) {
                                    boolean fileOk = storageOk &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileOk) {
                                        audioCacheService.setAvailable(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileOk = storageOk &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileOk) {
                                        audioCacheService.setAvailable(key, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // if this item has been queued for download let
                                // the service start the downloading
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThisPlaylist || !isPlaying) {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(key,
                                                CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        audioCacheService.setStatus(key,
                                                CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(key,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queue and playback statuses are
                    // left unchanged.
                    count = playlist.size();
                    for (int i = 0, isz = count; i < isz; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCacheService.isCached(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                boolean clear = cacheItem.available;
                                if (clear) {
                                    boolean fileOk = storageOk &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileOk) {
                                        audioCacheService.setAvailable(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileOk = storageOk &&
                                            audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileOk) {
                                        audioCacheService.setAvailable(key, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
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
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed && Podcast24864.this.recyclerView != null) {
                    RecyclerView recyclerView = Podcast24864.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        // -1 means no header colour, so lastHeaderColor keeps the last one.
        if (headerColor != -1)
            lastHeaderColor = headerColor;
    }

    /**
     * True when the service is bound and its playlist is the same podcast as this one; receivers
     * and the prev/next buttons use it to choose between driving the service and moving the local
     * cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Fills the long-press menu with the action as group id and the track index as item id. Remote
     * downloadable items without a local copy get download, cancel, stream and playback entries;
     * other items get play, pause, stop, rewind and delete. Without a cache service only share can
     * be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                if (item != null &&
                        item.isDownloadable() &&
                        !item.isLocalFile() &&
                        !audioCacheService.hasLocalFile(item.uri))
                {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus state = null;
                        // Download entries are offered unless the item is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        boolean allowDownloadAndPlay = audioCacheService != null
                                && (state = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && state != CacheItem.CacheStatus.DOWNLOADING
                                && state != CacheItem.CacheStatus.DOWNLOADED
                                && state != CacheItem.CacheStatus.PLAYING;
                        if (allowDownloadAndPlay) {
                            if (audioCacheService.getStatus(item.uri) !=
                                    CacheItem.CacheStatus.STREAMING)
                            {
                                menu.add(11,
                                        index,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12,
                                    index,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    boolean allowCancelDownload = audioCacheService != null
                            && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (allowCancelDownload) {
                        menu.add(13,
                                index,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamState = null;
                    boolean allowStream = audioCacheService != null
                            && (streamState = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING
                            && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING;
                    if (allowStream) {
                        menu.add(14,
                                index,
                                0,
                                R.string.audio_context_menu_stream);
                    }
                    // isMine means the service plays this podcast and this row is its current
                    // track; pause needs it playing, while stop and rewind need it playing or
                    // paused.
                    boolean isMine = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isMine) {
                        isMine = playlist.isCurrentIndex(index);
                    }
                    if (isMine && audioService.isPlaying()) {
                        menu.add(16,
                                index,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isMine && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17,
                                index,
                                0,
                                R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        // A track that is not current offers rewind only when the cache holds a
                        // saved position above 0.
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else {
                    boolean isMine = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isMine)
                        isMine = playlist.isCurrentIndex(index);
                    // Here the state comes from the playlist's playbackState, which
                    // attachPlaylistToService copies from the service, not from the service
                    // directly.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isMine || state != AudioService.PlaybackState.Playing) {
                        menu.add(
                                15,
                                index,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    if (isMine) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16,
                                    index,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17,
                                    index,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) {
                            menu.add(18,
                                    index,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is offered only when the cache holds a local file for the uri.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19,
                                index,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareAllowed) {
                menu.add(4,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        openEpisode(index);
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        int resId = R.string.Podcast24864_activity_title;
        return getString(resId);
    }

    /**
     * Ads depend on the shared AdGate's decision for the placement "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The base class receives the activity class names from the activity_000_classes string
        // array.
        android.content.res.Resources resources = getResources();
        int resId = R.array.activity_000_classes;

        return resources.getStringArray(resId);
    }

    @Override
    protected final boolean isHomeActivity() {

        return false;
    }

}
