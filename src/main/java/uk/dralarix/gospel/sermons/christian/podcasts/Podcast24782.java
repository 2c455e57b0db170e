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
 * The activity is its own click, context-menu and adapter listener, so setupAdapter passes this
 * instance to PlaylistAdapter for those roles. Row callbacks such as onItemClick and
 * onCreateItemContextMenu receive the row index as selectedItem, and that index is the value
 * carried through every per-row action below.
 */
public class Podcast24782 extends AndromoActivity
    implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * File name used by savePlaylist, loadPlaylist, expandPlaylist and the reload PendingIntent
     * built in buildPlayIntent; all four must use the same name, or the copy that is saved and the
     * copy that is reloaded drift apart.
     */
    private static final String SAVED_PLAYLIST_FILENAME = "Podcast24782_playlist.json";

    /**
     * Static, so every instance of this screen shares it; onCreateItemContextMenu offers the
     * download and download-and-play entries only while it is true.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Ad gate shared by every instance; shouldShowAds asks it with this activity and the key
     * "none".
     */
    private static AndromoActivity.AdGate sharedSettings = new AndromoActivity.AdGate();

    // Persistent state
    private Playlist playlist;
    private CacheSnapshot episodeAdapter;

    // Audio playback
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * This screen's cache file. The cache connection and onStart first select AUDIO_CACHE_FILENAME
     * on the service and then merge this file into it, and a LOADED broadcast naming either file
     * reruns CacheUpdateTask.
     */
    private static final String THIS_CACHE_FILENAME = "Podcast24782_cache.dat";
    /**
     * Overwritten in onStart with the mode stored in PodcastPreferences, so a change made on the
     * preferences screen takes effect on the next start.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private AudioService audioService;
    /**
     * Non-null only from the cache connection callback until onStop. Callers that must work
     * without it, such as download and delete, send an intent to AudioCacheService instead, while
     * cancel and progress reset need it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Last text passed to showStatusText; onSaveInstanceState saves it and onCreate shows it again
     * after recreation.
     */
    private String statusText;

    /**
     * One Toast reused by setRepeatMode, so quick repeated taps on the repeat indicator replace
     * the message instead of queuing several toasts.
     */
    private Toast toast = null;
    private SeekBar progressBar;
    /**
     * Looked up lazily by showStatusText; playTrack and onStop clear it so the next call finds the
     * view again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private MenuItem refreshMenuItem;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text; onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Dialog 2 content fields: set by showTrackInfo, saved to and restored from the bundle, and
     * read by onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    private int lastPosition = -536870913;
    private int lastDuration = -536870913;

    /**
     * serviceBindRequested turns true as soon as bindService is called, serviceBound only once the
     * connection arrives; onStart needs both false before binding, so a bind still in flight is
     * not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The same pair for the cache service: cacheServiceBinding marks a bind in flight and
     * cacheServiceBound a live connection; onStop clears both.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    /**
     * Gate the ringtone, notification and alarm entries handled by onContextItemSelected groups 1,
     * 2 and 3; each group does nothing while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the per-row share entry and its handler; shareMenuEnabled keeps or
     * removes the share action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by timeBlinker on every run; it holds the visibility to apply on the next run, not
     * the current one.
     */
    private boolean timeVisible = false;

    /**
     * When true, track 0 is started once both the playlist and the service are ready; onCreate
     * sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Created with the activity, so its Runnables run on the thread that built the activity;
     * showTrackInfo and the asset error path post through it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Each receiver is created and registered once in onStart, then unregistered and set to null
     * in onStop, so a null field means it will be registered on the next start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Item whose info lookup is running or about to start. Dialog 3's onPrepareDialog reads it,
     * and onSaveInstanceState saves it so onCreate can tell that a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * True while dialog 2 should show content; its OK button and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose lookup returned null; dialog 3 skips the network for that
     * same URI and shows empty info instead. Volatile so the write made from the lookup listener
     * is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Latest reconciliation task; onStop cancels it and then its onPostExecute leaves the list
     * alone.
     */
    private CacheUpdateTask cacheUpdateTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Passed to AppUtils.getActivityName to build the fallback share text when no track can be
     * named.
     */
    int sourceId = -1;
    /**
     * Last row index reported by onPositionChanged; a report of -1 leaves it unchanged.
     */
    private int highlightedTrack;

    /**
     * Rotation of the default display, read at the end of onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Row from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * setupAdapter or by the audio service connection, whichever first finds both the playlist and
     * the service present.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * playlistExpandable means the resource arrays describe a list that the playlist manager must
     * expand instead of one built directly; refreshInProgress means the refresh animation should
     * run but the menu item did not exist yet; needRefreshAction keeps the refresh item in the
     * options menu.
     */
    private boolean playlistExpandable;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * Permission request code (1 ringtone, 2 notification, 3 alarm) and the row waiting on it,
     * both -1 when nothing is pending. pendingRingtoneType receives the selectedItem row that
     * callers pass; the RingtoneManager type is chosen later from the request code.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Bundle keys pairing onSaveInstanceState with onCreate; a key changed on one side only would
     * silently drop that value after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PROGRESS_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Binding callback for AudioService; onStart and playTrack bind with it and onStop unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder localBinder) {
            // The service object is taken from the binder's serviceRef; the null check below skips
            // all playlist syncing when none is obtained.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;

            // Sync rules: if the service holds a non-empty playlist that is the same as ours, the
            // service's object is adopted so the current row and playback state shown here match
            // the service; a different non-empty list leaves both sides unchanged; an empty or
            // missing one is replaced by ours. Example: the service plays the same list at row 3
            // while ours was freshly built with no current row, so after adoption the list shows
            // row 3.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // Same playlist: refresh playlist data from service to preserve playback state
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter still holds the old object, so it is pointed at the adopted
                        // playlist as well.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Service playlist empty, set to current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Schedule cache update after playlist is synced with service
                cacheUpdateTask = new CacheUpdateTask();
                if (cacheUpdateTask != null) {
                    cacheUpdateTask.execute();
                }

                // Check for track to autoplay
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
            // goto_current_track for the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag changes here; the audioService field is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService, bound in onStart with BIND_IMPORTANT and unbound in
     * onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder localBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheServiceBound = true;

            // Order matters: the shared cache is selected first and this screen's file is merged
            // into it; onStart repeats the same pair when the service is already bound.
            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(THIS_CACHE_FILENAME);

            // setActive is called only when the service already plays this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Gives the adapter the cache so rows can reflect download state; onStop and
            // onServiceDisconnected take it away again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Schedule cache update after cache is loaded from file
            cacheUpdateTask = new CacheUpdateTask();
            if (cacheUpdateTask != null) {
                cacheUpdateTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            episodeAdapter = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Applies the visibility held in timeVisible and then flips it, so the first run hides
            // the time text and the next run shows it again.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second: it shows the position, or 0:00 when the service reports -1,
     * and reposts itself on progressBar only while the service is playing, so the loop ends by
     * itself at pause or stop. It does nothing while progressBar is null, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(Podcast24782.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shuffle mode applied to every playlist built or reloaded here: expandPlaylist, the
     * non-expandable branch of onCreate and both playlist branches of PlaylistManagerReceiver call
     * it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            // No mode set
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // Default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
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

        return getString(R.string.Podcast24782_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {

        // Asks the shared AdGate whether ads may show for this activity under the key "none".
        return sharedSettings.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void onPositionChanged(int track, int episode) {

        // Records the reported row in highlightedTrack unless it is -1.
        if (track != -1) {
            highlightedTrack = track;
        }
    }

    @Override
    public final void loadAds() {

        // Runs the base ad loading and then loads a banner into contentAdLayout; onCreate loads
        // the same banner directly as well.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Second step of the set-as-sound flow, reached from onContextItemSelected when system
     * settings are writable or from onActivityResult after the settings screen. The request code
     * and row are stored first because the system permission dialog answers in
     * onRequestPermissionsResult, which reads them back. Example: notification on row 5 calls this
     * with (2, 5); if storage is already granted, setAsRingtone(5, TYPE_NOTIFICATION) runs at
     * once.
     */
    private void requestStoragePermissionAndSet(final int permissionRequest, final int type) {

        this.pendingPermissionRequest = permissionRequest;
        this.pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not yet been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale is shown first; OK sends the real request with the stored code,
                // while Cancel or dismissing the dialog clears the pending pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24782.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });

            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequest) {
                // The request code picks the sound type, 1 ringtone, 2 notification, 3 alarm,
                // matching onRequestPermissionsResult; the type parameter here carries the row
                // index.
                case 1:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending request
            pendingPermissionRequest = -1;
            // Cleared after the immediate call so a later permission answer cannot reuse this row.
            pendingRingtoneType = -1;
        }
    }

    /**
     * First step when the app may not write system settings: it asks the user, then opens the
     * system settings screen for this package with request code 50, which onActivityResult picks
     * up. The request code and row are stored first because they must survive the trip to that
     * screen.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, final int type) {

        this.pendingPermissionRequest = permissionRequest;
        this.pendingRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists only from Android M; earlier versions grant the settings
     * permission at install, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device has a phone radio, and also when no TelephonyManager is returned;
     * setAsRingtone refuses only the ringtone type when this is false, so notification and alarm
     * still work on devices without one.
     */
    private boolean hasTelephony() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. The result code is ignored
        // and canWriteSettings is asked again; if it now passes and a request is pending, the flow
        // continues to the storage permission step, otherwise the pending pair is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionAndSet(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    // Reset the pending request
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the audio service is bound and its playlist is the same as the one shown; the
     * audio receiver and the prev and next buttons use it to choose between talking to the service
     * and updating the list locally.
     */
    private boolean isCurrentPlaylistPlaying() {

        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {

        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and is treated as
        // no storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A cache file counts only when the cache service is bound, the stored name is non-empty and
     * the file at the service's path for that name exists; CacheUpdateTask calls this from its
     * worker thread.
     */
    private boolean isCachedFileAvailable(String path) {

        AudioCacheService service = audioCacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid row, not a live stream, and a phone
     * radio when the type is a ringtone; each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(final int selectedItem, final int type) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem candidate = null;
                if (playlist.isValidIndex(selectedItem)) {
                    candidate = playlist.getItem(selectedItem);
                }
                if (candidate != null) {
                    if (candidate.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", candidate);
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
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string for the failure toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {

        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameId);
    }

    /**
     * Moves the playlist cursor first and then looks the item up through the adapter; playback
     * starts only when both an item and the service exist, but the cursor move stays either way.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem candidate;
        if (adapter != null) {
            candidate = (AudioItem) adapter.getItem(index);
        } else {
            candidate = null;
        }
        if (candidate != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            // A saved position of 0 or more is sent as SEEK_TO so the episode resumes where it
            // stopped; a negative value sends no seek and playback starts from the beginning.
            if (audioCacheService != null) {
                // Resume from the saved position
                int progress = audioCacheService.getProgress(candidate.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            // The service is started as well as bound, so it keeps running after onStop unbinds;
            // binding is repeated here only when no connection is live.
            startService(intent);
            // Cleared so showStatusText looks the title view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The playlist object travels through the static setter on Podcast24782_PlaylistManager, not
     * the intent, so the setter must run before startService. The manager answers with
     * PLAYLIST_SAVED, which the receiver does not act on.
     */
    private void savePlaylist() {

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.action.SAVE",
                null, this, Podcast24782_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        Podcast24782_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist, passing the age limit as MAX_AGE_MILLISECS; it
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxPlaylistAgeMillisecs) {

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.action.LOAD",
                null, this, Podcast24782_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillisecs);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays: a playlist built from the expander's
     * settings goes through the static setter, and the intent carries the resource ids for files,
     * titles, descriptions and types. SAVE_AFTER_EXPANDING makes the manager save the result
     * itself, so the PLAYLIST_EXPANDED branch has no savePlaylist call. The refresh animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24782_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24782/podcast_playlist_407387_214224_24782";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782_Episode";

        Podcast24782_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24782_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24782_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24782_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24782_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                SAVED_PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml, the last live stream whose
     * lookup failed; dialog 3 uses it to skip a lookup already known to fail.
     */
    private boolean isNewBadHtml(String title) {

        return (title != null && !title.equals(lastBadHtml));
    }

    /**
     * Wraps buildPlayIntent for the download-and-play entry. The caller supplies a fresh request
     * code, because PendingIntents whose intents differ only in extras are otherwise matched to an
     * existing one and would reuse its old track index.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle,
            int requestCode) {

        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle),
                0);
    }

    /**
     * Builds a PLAY intent for AudioService that can run later without this screen: besides the
     * track index it names the playlist by id and carries the manager's action prefix plus a
     * PendingIntent that reloads SAVED_PLAYLIST_FILENAME, so the service can fetch the list
     * itself. The title is added only when non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {

        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24782_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }

        Intent playlistIntent = Podcast24782_PlaylistManager.createLoadIntent(context, SAVED_PLAYLIST_FILENAME);
        // The reload PendingIntent also takes its own request code from RequestCodes.next, keeping
        // it apart from the outer one.
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));

        return playIntent;
    }

    private void showStatusText(String text) {

        // The text is stored before the view is touched so onSaveInstanceState keeps it even when
        // the title view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        // Looks up time_current once and keeps it; the progress updater and POSITION_CHANGED
        // broadcasts write through here.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds share text: the title, then in parentheses whichever of album, artist and date exist,
     * comma-separated, then a space and the URI, all wrapped in listening_to. Example: title "Ep
     * 1", no album, artist "Choir" and a date give "Ep 1 (Choir, <short date>) <uri>". With no
     * title the URI alone is used, and with neither, listening_to receives an empty string.
     */
    private String buildNowPlayingText(AudioItem candidate) {

        String nowPlaying = "";

        if (candidate != null) {
            String candidateTitle = candidate.title;
            if (candidateTitle != null && candidateTitle.length() > 0) {
                String candidateAlbum = candidate.album;
                String candidateArtist = candidate.artist;
                String candidateDate = candidate.date;

                boolean hasAlbum = (candidateAlbum != null && candidateAlbum.length() > 0);
                boolean hasArtist = (candidateArtist != null && candidateArtist.length() > 0);
                boolean hasDate = (candidateDate != null && candidateDate.length() > 0);

                if (hasAlbum || hasArtist || hasDate) {
                    String details = candidateTitle + " (";
                    if (hasAlbum) {
                        details += candidateAlbum;
                        if (hasArtist) {
                            details += ", " + candidateArtist;
                        }
                        if (hasDate) {
                            // Date strings go through DateParser and are formatted as an
                            // abbreviated date with no time.
                            Date date = DateParser.parse(candidateDate);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        details += candidateArtist;
                        if (hasDate) {
                            Date date = DateParser.parse(candidateDate);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(candidateDate);
                        details += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    candidateTitle = details + ")";
                }
                // candidateTitle is non-empty on this path, so a space always separates it from
                // the URI.
                nowPlaying = (candidateTitle.length() > 0 ? candidateTitle + " " : candidateTitle) + candidate.uri;
            } else {
                String candidateUri = candidate.uri;
                if (candidateUri != null && candidateUri.length() > 0) {
                    nowPlaying = candidate.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Receives a lookup result from a task listener or from the asset error path and does all UI
     * work in a Runnable posted to handler. The pending task and item are cleared at once, so a
     * later cancel of dialog 3 finds nothing to cancel; the Runnable then closes the progress
     * dialog, fills the dialog 2 fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String metadataText;
                    // TrackInfo2.empty() is compared by reference, so that object or null gives
                    // the plain title with no status lines. Example: an online stream whose song
                    // title is "Live" gets the episode title, two line separators and "Live",
                    // followed by status, listener counts and bitrate lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackTitle = trackInfo.getSongTitle().length() > 0
                                ? track.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                                : track.title;
                        metadataText = getString(
                                trackInfo.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + lineSeparator;
                        metadataText += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + lineSeparator;
                        metadataText += getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + lineSeparator;
                        metadataText += getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + lineSeparator;
                        metadataText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = track.title;
                        metadataText = "";
                    }
                    // Only the status text, title and description are filled; artist, album and
                    // year are emptied so onPrepareDialog hides those sections, and the scroll
                    // offset goes back to the top.
                    trackShoutcast = metadataText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service, the playlist and a preferences file, then shows
     * toastMessage when one is given; the menu items pass null, so only the repeat indicator
     * button shows a toast. commit writes synchronously, so the value is stored before this
     * returns.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    // Brings the restored playlist in line with the audio service's playback state
    private void restorePlaybackState(Playlist p) {

        // Callers have already assigned p to the playlist field, so matches(playlist) compares the
        // service's list with p itself. When they do not match and are not the same playlist, it
        // returns before pushing p to the service, leaving another screen's playback alone.
        // Otherwise it finds the service's current item in p: first at the service's index, then
        // by reference, then by URI. Example: service at row 3, p reordered so row 3 differs,
        // indexOf fails, indexOfUri finds row 5, and p's cursor moves to 5.
        if (audioService != null && p != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSamePlaylist(p)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Match by reference
                            index = p.indexOf(current);
                            if (index == -1) {
                                // Match by URI if references differ
                                index = p.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service holds a playlist, so the
                // local-file branch of onCreateItemContextMenu, which reads
                // playlist.playbackState, agrees with the service.
                p.playbackState = audioService.getState();
            }

            // Update service from restored playlist
            audioService.setPlaylist(p);
            audioService.playerType = 2;
        }
    }

    /**
     * Background reconciliation of cache entries, started when either service connects and when
     * the cache reports LOADED for one of this screen's files. doInBackground reads activity
     * fields from the worker thread and only calls the cache and audio services; all adapter work
     * waits for onPostExecute on the main thread.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Boolean, Boolean> {

        public CacheUpdateTask() {

            super();
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // Read once into a local, so onStop setting the field to null midway does not affect
            // this run; each loop step also checks isCancelled.
            AudioCacheService audioCacheService = Podcast24782.this.audioCacheService;

            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // Storage and download permission are sampled once per run, not per item.
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                // With the service bound the loop also reconciles play states; the else branch
                // below only reconciles file availability.
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared against
                    // instead of the service's item.
                    AudioItem playingItem = isPlaylistPlaying ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem candidate = playlist.getItem(index);
                        if (candidate != null) {
                            String candidateUri = candidate.uri;
                            boolean isCandidatePlaying = candidate.isSameAs(playingItem);
                            if (audioCacheService.isCached(candidateUri)) {
                                CacheItem cachedItem = audioCacheService.getItem(candidateUri);
                                // File checks: an entry marked available whose file is gone, or
                                // whose storage is missing, becomes unavailable; an unavailable
                                // DOWNLOADED entry becomes available again if its file is back,
                                // otherwise drops to NONE. Example: a downloaded episode removed
                                // outside the app goes from available to unavailable on one run,
                                // then from DOWNLOADED to NONE on the next.
                                if (cachedItem.available) {
                                    if (!(cacheEnabled && isCachedFileAvailable(cachedItem.fileName))) {
                                        audioCacheService.setAvailable(candidateUri, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFileAvailable(cachedItem.fileName)) {
                                        audioCacheService.setAvailable(candidateUri, true);
                                    } else {
                                        audioCacheService.setStatus(candidateUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cachedItem.status;
                                // Queued entries start downloading here when downloads are allowed
                                // and the item is downloadable and not a live stream; starting one
                                // does not set changed.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (candidate.isDownloadable() && !candidate.type.isLiveStream()) {
                                        audioCacheService.startDownload(candidate.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && !(isPlaylistPlaying && isCandidatePlaying)) {
                                    // A PLAYING or STREAMING status left on any item other than
                                    // the one playing in this list is reset to STOPPED.
                                    audioCacheService.setStatus(candidateUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is playing gets STREAMING or PLAYING, or PAUSED
                            // when paused; when the service is neither playing nor paused the
                            // entry is left alone and changed keeps its value.
                            if (isPlaylistPlaying && isCandidatePlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(candidateUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(candidateUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(candidateUri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only availability is reconciled; continue skips entries
                    // that already agree with the disk, so changed is set only when something was
                    // written.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem candidate = playlist.getItem(index);
                        if (candidate != null) {
                            String candidateUri = candidate.uri;
                            if (audioCacheService.isCached(candidateUri)) {
                                CacheItem cachedItem = audioCacheService.getItem(candidateUri);
                                if (cachedItem.available) {
                                    if (cacheEnabled && isCachedFileAvailable(cachedItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(candidateUri, false);
                                } else {
                                    if (cachedItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFileAvailable(cachedItem.fileName)) {
                                        audioCacheService.setAvailable(candidateUri, true);
                                    } else {
                                        audioCacheService.setStatus(candidateUri, CacheItem.CacheStatus.NONE);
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
        protected final void onPostExecute(Boolean changed) {

            // Redraws every row once per run, and only when something changed and the task was not
            // cancelled, since onStop cancels the task as the screen goes away.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
     * Creates the adapter on the first call and later only swaps in the new playlist and, when
     * bound, the cache. After restoring the saved scroll position it handles launch autoplay once
     * both playlist and service exist: the track plays only if the service is stopped, or paused
     * on a different list. Example: AutoPlayTrack 4 while the service plays another list leaves
     * that list playing, and the pending track is still cleared.
     */
    private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24782));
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

        if (playlist == null || audioService == null) {
            return;
        }

        if (pendingAutoPlayTrack >= 0) {
            // Autoplay requested track if new or changed
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(pendingAutoPlayTrack);
            }
            pendingAutoPlayTrack = -1;
        } else {
            if (!autoPlayPending) {
                return;
            }
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Keys in this activity's own preferences written by saveListState; LIST_INDEX is the one read
     * back, by restoreScrollPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Saves the first fully visible row, 0 when none is, along with the playlist's playback state
     * name and current row, to this activity's own preferences; onPause and the refresh action
     * call it.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when none was saved; setupAdapter calls
     * it each time the list is rebuilt.
     */
    private void restoreScrollPosition() {

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch go to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * If the refresh menu item exists its action view is expanded now and the flag stays false;
     * otherwise the flag is set so onCreateOptionsMenu calls this again once the item is found.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // Menu item not created yet, start once it is available
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Collapses the action view if there is one and always clears the flag, so an animation
     * requested before the menu existed is dropped too.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Handles AudioCacheService broadcasts registered in onStart, reading recyclerView and
     * playlist from the enclosing activity.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // STATUS_CHANGE only redraws every row.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A deleted file produces a toast only when its URI belongs to this playlist.
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(fromUri);
                        if (index != -1) {
                            Toast.makeText(Podcast24782.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // A LOADED broadcast for the shared cache or this screen's cache reruns the
                // reconciliation task against the loaded entries and redraws the rows at once.
                if (filename != null) {
                    if ((filename.equals(AUDIO_CACHE_FILENAME)
                            || filename.equals(THIS_CACHE_FILENAME))) {

                        cacheUpdateTask = new CacheUpdateTask();
                        if (cacheUpdateTask != null) {
                            cacheUpdateTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches here, and only a non-empty message is shown;
                // CANCELLED leaves the screen unchanged.
                String error =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast24782.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles AudioService broadcasts, ignoring every one unless the service is playing this
     * screen's playlist, so another list's progress or errors never appear here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position comes from the SEEK_POSITION extra, 0 when missing, and updates
                    // both the bar and the time text.
                    int position = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches here; its message replaces the track title
                // through showStatusText, which also keeps it for recreation.
                String error =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts for this screen: loaded, not loaded, expanded,
     * saved and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // resumePlaying is computed before the playlist field is replaced: true when the
                // service is bound and either holds no playlist or holds the same one as the old
                // field. Example: a bound service with no playlist gives true, so the loaded list
                // is pushed to it below.
                boolean resumePlaying = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is forced to OFF and shuffle to getShuffleMode on every load, whatever
                // the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast24782_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Get state from service
                    restorePlaybackState(playlist);

                    // Refresh list
                    setupAdapter();

                    // The loaded playlist is saved straight back; the manager's PLAYLIST_SAVED
                    // reply is not acted on.
                    savePlaylist();
                    if (resumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Lets onPrepareOptionsMenu recalculate goto_current_track for the new list.
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports no saved playlist, the list is expanded from resources
                // instead, and the refresh animation starts there.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as PLAYLIST_LOADED except savePlaylist, because expandPlaylist
                // already asked the manager to save after expanding; the refresh animation stops
                // even when no playlist came back.
                boolean resumePlaying = !(audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Podcast24782_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Get state from service
                    restorePlaybackState(playlist);

                    // Refresh list
                    setupAdapter();

                    if (resumePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // Stop refresh animation
                stopRefreshAnimation();

            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name it does not
                // know, so the STATUS extra must be one of its constants; only ERROR_EXPANDING
                // changes anything here.
                String statusString =
                        intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Playlist expansion error, stop refreshing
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
     * Sets up the list, restores dialog and refresh state from the bundle, reads the autoplay row,
     * then gets a playlist by one of three paths: load the saved list, build it directly from
     * resource arrays, or wait for a load or expansion the manager is already running. Services
     * and receivers are not touched here; onStart binds and registers them.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24782_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString(LAST_BAD_HTML);
            // A saved pendingItem means a lookup was under way, which counts as restoring track
            // info and changes the age passed to loadPlaylist below.
            pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = bundle.getString(TRACK_INFO_TITLE);
            trackAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackYear = bundle.getString(TRACK_INFO_YEAR);
            trackShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                // The restored status text is shown again at once.
                showStatusText(statusText);
            }
            refreshInProgress = bundle.getBoolean(PROGRESS_IN_PROGRESS);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack picks a row to start once the playlist and service are ready; -1 when
            // absent.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // No new load or expansion starts while the manager is already running one, so recreation
        // during a refresh does not start a second.
        if (!Podcast24782_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24782_track_types,
                    R.array.Podcast24782_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day is passed as the maximum age, or 0 while track info is showing or being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // same path, item class and modes expandPlaylist uses, so no manager round trip is
                // needed and the adapter is set up at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24782/podcast_playlist_407387_214224_24782";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Podcast24782_track_files,
                        R.array.Podcast24782_track_titles, R.array.Podcast24782_track_descriptions,
                        R.array.Podcast24782_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782_Episode";
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation they came
            // from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24782_track_types, R.array.Podcast24782_track_files);
            }
            // Shows the animation for an expansion already running; its PLAYLIST_EXPANDED
            // broadcast stops it.
            if (Podcast24782_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds each managed dialog once per id; onPrepareDialog fills it every time showDialog runs,
     * and removeDialog(3) discards the progress dialog so the next lookup gets a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup, forgets its item and
                // discards the dialog; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Binds the audio service and starts and binds the cache service, each guarded by its
     * in-flight flag, then registers the four local receivers; onStop undoes each step.
     */
    @Override
    public void onStart() {

        super.onStart();

        // The play mode is re-read on every start so changes from PodcastPreferences apply.
        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound so the cache service keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while this screen holds it.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectCache(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(THIS_CACHE_FILENAME);
        }

        // Register cache service broadcast receiver
        if (cacheReceiver == null) {
            // The actions registered here must match the strings tested in
            // AudioCacheServiceReceiver; an action missing from the filter is never delivered.
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            // LocalBroadcastManager delivers only within this app's process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Register audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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

        // Register ringtone service broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register this component's playlist manager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24782.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding; then the
     * reconciliation task is cancelled, both services are unbound, the adapter drops its cache
     * reference, the cache is asked to save, and each receiver is unregistered and set to null so
     * onStart registers it again.
     */
    @Override
    public void onStop() {

        super.onStop();
        if (playlistExpandable && !Podcast24782_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Cleared before the cache service is unbound so the adapter holds no reference to it
        // afterwards.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save request is made while the cache service is still bound.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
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
        progressBar = null;
        // Also clears refreshInProgress, so after a restart the animation reappears only if
        // onRestart starts a new expansion.
        stopRefreshAnimation();
    }

    /**
     * The share action is pinned to the bar or removed. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now that
     * refreshMenuItem is set; otherwise refreshMenuItem is set to null so start and stop calls do
     * nothing. The base class's createOptionsMenu gives the result.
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true for handled items; the shuffle items and unknown ids fall through to the base
     * class, as do the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelected = true;
        Intent intent;
        boolean playing = false;
        int index = -1;

        switch (item.getItemId()) {
            // Opens the episode screen for the current row only when this list is the one the
            // service plays; the playlist is handed over through the static setter, and CLEAR_TOP
            // clears screens above an existing episode screen instead of stacking another.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }
                if (!playing || index == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    intent = new Intent(this, Podcast24782_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);
                    Podcast24782_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                itemSelected = false;
                break;

            case R.id.shuffle_mode_off:
                itemSelected = false;
                break;

            // The scroll position is saved first because setupAdapter restores it when the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24782");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemSelected = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemSelected = false;
                }
                break;
            // Share text comes from the service when it is active: its now-playing text unless
            // that is the no_track placeholder, then the URI. Example: text "Ep 1" and URI u give
            // listening_to("Ep 1") followed by " u". Otherwise the playlist's current item is
            // used, and with neither, the activity name.
            case R.id.share:
                String nowPlaying = "";
                // Get state from audio service if available, otherwise current playlist
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Audio service not available, get data from current playlist
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getActivityName(this, sourceId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            // PodcastPreferences also supplies the play mode read in onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                itemSelected = false;
                break;

        }

        return itemSelected ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts its current row, or
     * row 0 without a playlist, with no SEEK_TO extra; pause and stop go straight to the service.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        Analytics.logEvent("Podcast", "Play", "Podcast24782");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // The service handles previous while it plays this list; otherwise the local
                    // cursor moves back, so the next press of play starts from that row.
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle: {
                    break;
                }
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // the new mode each time; without a playlist it starts from OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Decodes entries created in onCreateItemContextMenu: the group id names the action and the
     * item id carries the row index. Groups 1 to 3 start the set-as-sound permission flow, 4
     * shares, 6 shows info, 11 to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop and
     * rewind, and 19 deletes; other groups go to the base class. Every handled group returns true
     * even when nothing happened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int selectedItem = item.getItemId();

        if (selectedItem != -1) {
            Intent intent;
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneAllowed) {
                        // With writable system settings the flow goes straight to the storage
                        // step; otherwise the settings screen comes first and onActivityResult
                        // resumes the flow.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, selectedItem);
                        } else {
                            requestWriteSettingsPermission(1, selectedItem);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, selectedItem);
                        } else {
                            requestWriteSettingsPermission(2, selectedItem);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, selectedItem);
                        } else {
                            requestWriteSettingsPermission(3, selectedItem);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            // The share text names the chosen row through buildNowPlayingText, not
                            // the track that is playing.
                            AudioItem candidate = playlist.getItem(selectedItem);
                            if (candidate != null) {
                                String nowPlaying = buildNowPlayingText(candidate);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppUtils.getActivityName(this, sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                case 6:
                    // Show track information
                    if (playlist != null) {
                        AudioItem candidate = playlist.getItem(selectedItem);
                        if (candidate != null) {
                            // The item must be stored before showDialog(3), because that dialog's
                            // onPrepareDialog reads pendingItem to start the lookup.
                            pendingItem = candidate;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem candidate = playlist.getItem(selectedItem);
                        if (candidate != null && candidate.isDownloadable() && !candidate.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones made for other rows.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = buildPendingPlayIntent(this,
                                    playlist, selectedItem, candidate.title, requestCode);
                            if (autoPlayIntent != null) {
                                // Uses the bound cache service when available, otherwise sends an
                                // equivalent DOWNLOAD intent carrying the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(candidate.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            candidate.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24782");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12: {
                    // Download
                    if (playlist != null) {
                        // Plain download: the same checks as download-and-play but no autoplay,
                        // falling back to a DOWNLOAD intent with AUTOPLAY false.
                        AudioItem candidate = playlist.getItem(selectedItem);
                        if (candidate != null && candidate.isDownloadable() && !candidate.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(candidate.uri, false);
                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        candidate.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case 13: {
                    // Cancel download of item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem candidate = playlist.getItem(selectedItem);
                        if (candidate != null) {
                            audioCacheService.cancelDownload(candidate.uri);
                        }
                    }
                }
                break;

                case 14:
                case 15:
                    // Stream or play
                    playTrack(selectedItem);
                    Analytics.logEvent("Podcast", "Play", "Podcast24782");
                    break;

                case 16: {
                    // Pause the track if it is the current index
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17: {
                    // Stop the track if it is the current index
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedItem)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Rewinding the current row seeks the service to 0 and clears its saved position;
                // any other row only has its saved position cleared, which needs the cache
                // service. Rows are redrawn only when one of these happened.
                case 18: {
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedItem)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            // Update the saved progress value
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            // Reset the saved progress value
                            audioCacheService.setProgress(playlist.getUri(selectedItem), 0);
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
                }

                case 19:
                    // Delete item from cache
                    if (playlist != null) {
                        // Deletion is reported back by the cache's DELETED broadcast, which shows
                        // a toast.
                        AudioItem candidate = playlist.getItem(selectedItem);
                        if (candidate != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(candidate.uri);
                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        candidate.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);
        return true;
    }

    /**
     * Negative rows are ignored. The episode screen opens through AdLoader.showInterstitial, which
     * receives an IntentLauncher wrapping the intent, after the playlist has been handed over
     * through the static setter.
     */
    @Override
    public final void onItemClick(int selectedItem) {

        if (selectedItem < 0) {
            return;
        }

        // Show the episode activity for the selected track
        Intent intent = new Intent(this, Podcast24782_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", selectedItem);
        Podcast24782_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the row menu with group ids matching onContextItemSelected and the row index as item
     * id. Without the cache service only the header and share appear. Remote items not yet stored
     * locally get download, cancel, stream, pause, stop and rewind by cache status; local or
     * cached items get play, pause, stop, rewind and delete by the playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selectedItem) {

        if (playlist != null && playlist.isValidIndex(selectedItem)) {
            AudioItem candidate = playlist.getItem(selectedItem);

            if (candidate != null) {
                menu.setHeaderTitle(candidate.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {

                boolean onPlaylist =
                        (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isPlaying = onPlaylist
                        && playlist.isCurrentIndex(selectedItem);

                if (candidate != null && candidate.isDownloadable() && !candidate.isLocalFile()
                        && !audioCacheService.hasLocalFile(candidate.uri)) {
                    // Candidate is downloadable and not local
                    boolean add;
                    CacheItem.CacheStatus status;
                    // Download entries appear only for statuses other than QUEUED, DOWNLOADING,
                    // DOWNLOADED and PLAYING, and download-and-play is also hidden while
                    // STREAMING. Example: a DOWNLOADING item gets neither download entry nor
                    // stream, but does get cancel.
                    if (cacheMenuEnabled) {
                        String uri = candidate.uri;
                        add = audioCacheService != null
                                && ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING);
                        if (add) {
                            if (audioCacheService.getStatus(candidate.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, selectedItem, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, selectedItem, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = candidate.uri;
                    add = audioCacheService != null
                            && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (add) {
                        menu.add(13, selectedItem, 0, R.string.audio_context_menu_cancel_download);
                    }

                    add = audioCacheService != null
                            && ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING);
                    if (add) {
                        menu.add(14, selectedItem, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause needs this row current and the service playing; stop also accepts
                    // paused, and rewind then needs a position above 0, while other rows get
                    // rewind when their saved progress is above 0.
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(16, selectedItem, 0, R.string.audio_context_menu_pause);
                    }

                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, selectedItem, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(candidate.uri) > 0) {
                        menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch uses playlist.playbackState, which restorePlaybackState copies
                    // from the service, instead of asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is current and already Playing.
                    if (!isPlaying || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, selectedItem, 0, R.string.audio_context_menu_play);
                    }

                    if (isPlaying) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, selectedItem, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, selectedItem, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(candidate.uri) > 0) {
                        menu.add(18, selectedItem, 0, R.string.audio_context_menu_rewind);
                    }
                    if (candidate != null && audioCacheService.hasLocalFile(candidate.uri)) {
                        menu.add(19, selectedItem, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Only for expandable lists: resets AdLoader and reacts to the manager's stored status.
     * EXPANDED starts a new expansion, SAVED reloads the saved file with a one-day age, and other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24782_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {

        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onDestroy() {

        // Cancels any running lookup and drops the service reference; unbinding already happened
        // in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground so setupAdapter can
        // restore it.
        saveListState();

        retainingInstance = false;
    }

    /**
     * goto_current_track is visible only when the service plays this list and the list has a
     * current row; the supportInvalidateOptionsMenu calls elsewhere rerun this check.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playing = false;
            int index = -1;
            if (playlist != null && audioService != null) {
                playing = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }
            item.setVisible(playing && index != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match those sent by requestStoragePermissionAndSet and pick the
     * sound type, while pendingRingtoneType supplies the row. The pending pair is cleared
     * afterwards whatever the outcome, including for codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Runs each time showDialog is called. For dialog 2 it copies the track info fields into the
     * view; for dialog 3 it starts the lookup for pendingItem and returns, leaving the progress
     * dialog up until showTrackInfo removes it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown together when its string is
                // non-empty and set to GONE otherwise, so empty sections take no space; the title
                // never hides and falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        trackInfoText.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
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
                    } else {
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
                    } else {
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
                    } else {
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
                    } else {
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
                            // Scrolling is posted so it runs after the dialog has laid out the
                            // description; trackInfoScrollY comes from the bundle after recreation
                            // or is 0 after a new lookup.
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

            case 3:
                // Three kinds of lookup: live streams go through Downloader, packaged assets
                // through AssetInfoTask on the opened file, and anything else through
                // RemoteInfoTask; every result reaches showTrackInfo.
                final AudioItem track = pendingItem;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // A stream whose last lookup returned null is not fetched again and shows
                        // empty info at once. Example: stream S fails once, lastBadHtml becomes S,
                        // and the next request for S goes straight to showTrackInfo with
                        // TrackInfo2.empty().
                        if (isNewBadHtml(track.uri)) {
                            pendingItem = track;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    if (trackInfo == null) {
                                        // Remember the stream whose status page could not be read
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, trackInfo);
                                }
                            };
                            Downloader downloader = new Downloader(listener);
                            pendingTask = downloader;
                            downloader.execute(track.uri);
                            return;
                        }
                        showTrackInfo(track, TrackInfo2.empty());
                        return;
                    }
                    pendingItem = track;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(track, trackInfo);
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the URI with a
                            // slash, or the URI alone when the folder is null or empty.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    pendingTask = remoteTask;
                    remoteTask.execute(track.uri);
                    return;
                }
                // With no item to look up, the progress dialog is removed in a posted Runnable, so
                // it runs after showDialog has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the framework is retaining an instance across a configuration change; onPause
        // clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: a lookup in progress, the last failed stream, dialog 2's
     * contents and scroll, the refresh flags and the status text. The scroll offset is read from
     * the live view only while dialog 2 is showing; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(PROGRESS_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {}
}
