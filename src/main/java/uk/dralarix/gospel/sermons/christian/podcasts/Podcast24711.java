/*
 * Presents one podcast's episode list and drives its playback, downloads and track details. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Podcast24711_PlaylistManager, which receives Playlist objects through its static
 * current-playlist slot and answers with local broadcasts. In onStart the activity binds to
 * AudioService and AudioCacheService and registers four broadcast receivers; onStop saves, unbinds
 * and unregisters them in turn, so the service and receiver fields are valid only between those
 * two calls. CacheSyncTask reconciles each cache record with the files on disk and with the
 * player's state, and the list adapter is redrawn whenever playback, cache or playlist broadcasts
 * arrive. Context-menu actions encode the action in the group id and the list position in the item
 * id.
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
 * Serves as its own click, item-click, context-menu and adapter listener, which is why refreshList
 * passes this three times when it creates the PlaylistAdapter.
 */
public class Podcast24711 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Shared by all instances; when false, onCreateItemContextMenu leaves out the download entries
     * but still offers streaming and playback.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One gate object for every instance of this activity; shouldShowAds asks it with the key
     * "none".
     */
    private static AndromoActivity.AdGate adsHelper = new AndromoActivity.AdGate();

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Text shown by track-info dialog 2; written by showTrackInfoDialog, saved in
     * onSaveInstanceState and read back in onCreate, so an open dialog shows the same text after
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical offset of the info dialog's scroll view: captured from the live view on save,
     * reapplied by a posted scroll in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; onPrepareDialog reads it
     * to choose a task, and a non-null value at onCreate makes the playlist load pass a maximum
     * age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The info task in flight, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfoDialog clears it when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares item URIs against this value; a live stream whose URI equals it skips the
     * download and shows the dialog with empty info. The value is carried through the saved-state
     * bundle.
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 should be on screen; cleared by the dialog's OK button or by cancelling
     * it, and it also gates whether onPrepareDialog fills the view.
     */
    boolean showingTrackInfo;

    /**
     * audioCacheBound is set on connection and audioCacheBinding as soon as a bind is requested;
     * onStart binds only when both are false, which keeps a second bind from being issued while
     * the first is still pending.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the resource arrays describe something the playlist manager must expand; it decides
     * between loading and a direct build in onCreate, and enables the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Remembers a request to show the refresh spinner made before the menu exists;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; it becomes true only for expandable playlists.
     */
    private boolean needRefreshAction;

    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;

    private TextView trackTitleView;

    private TextView currentTimeView;
    private SeekBar seekBar;
    private Playlist playlist;
    private CacheSnapshot loadedCacheEntry;

    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * List position taken from the launching intent's AutoPlayTrack extra; -1 means none, and
     * whichever of refreshList or the service connection acts on it first resets it to -1, so it
     * is used once.
     */
    private int autoPlayTrack = -1;
    private String statusText;

    private int savedFlagsA = 0xDFFFFFFF;
    private int savedFlagsB = 0xDFFFFFFF;
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * serviceBindRequested is raised before bindService and serviceBound only when the connection
     * arrives, so onStart and playTrackAt don't issue a second bind while one is pending; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Last non-negative position reported through onPositionChanged.
     */
    private int lastPartIndex;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track description is
     * available.
     */
    int lastPlayedIndex = -1;
    /**
     * Together these hold a ringtone request while a dialog, the system settings screen or the
     * permission prompt is pending: permissionPosition gets the kind (1, 2 or 3) and
     * permissionType the list index, as requestStoragePermission assigns them. -1 in both means
     * nothing is pending, and every outcome resets them.
     */
    private int permissionPosition = -1;
    private int permissionType = -1;

    /**
     * A single reusable toast, so rapid repeat-mode changes replace the visible message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Gate context-menu groups 1 to 3 (ringtone, notification, alarm); all three start false.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility applied to the current-time view on the blinker's next tick.
     */
    private boolean timeVisible = false;
    /**
     * Created with the constructing thread's looper; dialog changes are posted through it so they
     * run as separate messages after the current callback returns.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Collapses the refresh item's action view and clears the pending flag, so a later
     * onCreateOptionsMenu does not start the spinner again. Called when expansion ends, on an
     * expansion error and in onStop.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * The intent carries only the action and the file name, so the playlist itself is handed over
     * through the manager's static slot before the service starts; the file name matches the one
     * used for loading and expanding, so the next load reads what is written here.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.action.SAVE",
            null, this, Podcast24711_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24711_playlist.json");
        Podcast24711_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        return;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes; from 23
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Runs off the main thread over every playlist item, correcting cache records that disagree
     * with the files on disk or with the player, and returns a Boolean telling whether anything
     * changed. onPostExecute redraws the list only for true and only when the task wasn't
     * cancelled. Each loop stops early once cancellation is requested, which onStop does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean result = false;
            // The cache service is read once, so a later change of the field does not affect
            // this run.
            AudioCacheService audioCacheService = Podcast24711.this.audioCacheService;
            // With no playlist or no bound cache the result stays false and the list is not
            // redrawn.
            if (playlist != null && audioCacheService != null)
            {
                // Storage state and download permission are read once per run, so a change during
                // the loop is seen only by the next run.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean allowDownloads = StorageUtils.isDownloadAllowed();
                if (audioService != null)
                {
                    // For any other playlist the current track is the empty item, so
                    // isCurrentTrack is false for every row and the playing-state updates below
                    // never fire.
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An item marked available loses that flag when storage is
                                // unmounted, the record has no file name, or the file is gone; for
                                // example, a downloaded episode whose file was deleted outside the
                                // app is shown as not downloaded after the next sync.
                                if (cacheItem.available)
                                {
                                    if (!(storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())))
                                    {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) // mark item cache status
                                {
                                    // A DOWNLOADED record that isn't marked available is repaired
                                    // either way: marked available when its file exists, otherwise
                                    // reset to NONE. Both cases count as a change.
                                    if (storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        audioCacheService.setAvailable(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    result = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items resume downloading when downloads are allowed and
                                // the item is downloadable and not a live stream; starting a
                                // download does not set result.
                                if (allowDownloads && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.startDownload(item.uri, false);
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING status left on a row that is no
                                    // longer the service's current track of this playlist is
                                    // turned into STOPPED.
                                    if (!isThisPlaylist || !isCurrentTrack)
                                    {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; in any other player
                            // state the record keeps its status.
                            if (isThisPlaylist && isCurrentTrack)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    result = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else // no audio service: only check the cached files
                {
                    // Without a bound audio service only the file checks run; queued and playing
                    // statuses are left untouched until a run with the service.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available)
                                {
                                    if (!(storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())))
                                    {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) // mark item cache status
                                {
                                    if (storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                        audioCacheService.setAvailable(uri, true);
                                    else
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    result = true;
                                }
                            }
                        }
                    }
                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updateUI = (Boolean) result;

            // updateUI unboxes the Boolean that doInBackground returns on every path.
            if (!isCancelled() && updateUI && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Each call starts a fresh task and keeps only the newest in cacheSyncTask, the one onStop
     * cancels. Called when either service connects and when the cache service reports a load of
     * one of this activity's cache files.
     */
    private void startCacheSyncTask()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    /**
     * rtid is the ringtone kind 1, 2 or 3 and becomes both permissionPosition and the permission
     * request code, so onRequestPermissionsResult can tell the kinds apart; position, the list
     * index, goes into permissionType. When storage permission is already granted the ringtone is
     * saved at once and the pending state cleared; otherwise the system prompt is shown, preceded
     * by a confirm dialog when the platform asks for a rationale.
     */
    private void requestStoragePermission(int rtid, int position)
    {
        permissionPosition = rtid;
        permissionType = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK asks the system for the permission using the stored kind as request
                        // code; Cancel, or any other button, drops the pending request.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24711.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionPosition);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: default:
                                permissionPosition = -1;
                                permissionType = -1;
                                break;
                        }
                    }

                };

                // Dismissing the rationale dialog with back or an outside tap drops the pending
                // request the same way Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionPosition = -1;
                        permissionType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionPosition);
            }
        }
        else
        {
            // Maps the kind to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any
            // other value saves nothing, but the pending state is still cleared.
            switch (rtid)
            {
                case 1:
                    saveRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    saveRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    saveRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionPosition = -1;
            permissionType = -1;
        }

        return;
    }

    /**
     * Used from API 23 when the app can't write system settings: it stores the same kind and index
     * pair and, on OK, opens the system's write-settings screen with request code 50.
     * onActivityResult then checks the grant and continues with requestStoragePermission using the
     * stored pair.
     */
    private void requestWriteSettingsPermission(int rtid, int position)
    {
        permissionPosition = rtid;
        permissionType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: default:
                        permissionPosition = -1;
                        permissionType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionPosition = -1;
                permissionType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, partIndex names an
     * item, the item isn't a live stream, and, for ringtones only, that the device has a phone
     * radio. If all pass, SetRingtoneService receives the item, the playlist folder and the type;
     * each failed check shows its own toast instead.
     */
    private void saveRingtone(int partIndex, int rtid)
    {
        boolean okay = true, storageMounted = isExternalStorageMounted();
        if (storageMounted)
        {
            if (playlist != null)
            {
                AudioItem playingItem = null;
                if (playlist.isValidIndex(partIndex))
                    playingItem = playlist.getItem(partIndex);

                if (playingItem != null)
                {
                    if (playingItem.type.isLiveStream())
                    {
                        String ringtoneTypeName = getRingtoneTypeName(rtid);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                        okay = false;
                    }
                    else if (!hasCellRadio() && rtid == RingtoneManager.TYPE_RINGTONE)
                    {
                        // A device without a phone radio can't ring, so only TYPE_RINGTONE is
                        // refused there; notification and alarm sounds proceed.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        okay = false;
                    }

                    if (okay)
                    {
                        Intent intent = new Intent(Podcast24711.this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", playingItem);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", rtid);
                        startService(intent);
                    }
                }
                else
                {
                    okay = false;
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                okay = false;
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            okay = false;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(rtid)),
                    Toast.LENGTH_LONG).show();
        }
        return;
    }

    /**
     * Sets the playlist's current index first, so the row is selected even when nothing can be
     * played. The item is looked up through the adapter, and playback starts only when that item
     * exists and the audio service is bound: the service gets the playlist, and a play intent
     * carries the track index plus any saved progress. A bind is issued here too when none is in
     * place yet.
     */
    private void playTrackAt(int partIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(partIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(partIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24711.this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", partIndex);
            if (audioCacheService != null)
            {
                // A non-negative progress from the cache becomes SEEK_TO, so a partly heard
                // episode resumes where it stopped and a rewound one, with progress 0, starts from
                // 0. Negative values add no seek.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
            }
            startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
        return;
    }

    /**
     * Only the three RingtoneManager type constants are accepted; anything else throws
     * IllegalArgumentException, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int rtid)
    {
        int rid = R.string.ringtone;
        switch (rtid)
        {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(rtid));
        }
        return getString(rid);
    }

    /**
     * Registered between onStart and onStop for the two results of SetRingtoneService; neither
     * branch changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // hands a loaded playlist to the audio service, keeping its current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Acts only with a bound service and a non-null new playlist. When the service holds no
        // playlist, or one matching this activity's, the new one is handed over without
        // repositioning; a different playlist in the service is left alone. Otherwise the current
        // index is checked against the service's current item and, if it no longer points at it,
        // the item is searched by identity and then by URI; for example, a refresh that adds one
        // episode at the top moves the playing episode from index 3 to 4, and the search finds 4.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // make sure the current position still points at the current track
                    int position = currentPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1)
                                position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            position = -1;
                    }
                    if (newPlaylist.isValidIndex(position))
                        newPlaylist.setCurrentIndex(position);
                }
                // The new playlist takes over the service's playback state, so rows show playing
                // or paused correctly before the next status broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Carries the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
     * playlist, reset its modes and push it to the service and the list; only LOADED writes it
     * back to file, and only EXPANDED stops the refresh spinner. NOT_LOADED falls back to
     * expanding from the resource arrays, and an expansion ERROR stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, so it compares the service's playlist with
                // the old one: the service is updated when it has none or was already on this
                // podcast.
                boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is reset to OFF and shuffle taken from getShuffleMode on every load,
                // whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24711_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylistToFile();
                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Rebuilds the menu so the go-to-current-track item reflects the new playlist.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24711_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so the spinner does not stay on after an
                // expansion broadcast.
                hideRefreshProgress();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException if the extra isn't the name of a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only an expansion failure ends the refresh; other error kinds leave the
                        // UI as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and cache loads redraw it, a
     * load of either cache file also starts a sync run, a deleted file of this playlist is
     * announced, and error messages are toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                        playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The toast appears only when the deleted file's URI belongs to this playlist;
                    // deletions for other podcasts pass silently.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1)
                    {
                        Toast.makeText(Podcast24711.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only loads of the shared cache file or this podcast's own file, the two selected
                // in onStart and on connection, trigger a sync run; a null filename is ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24711_cache.dat")))
                {
                    startCacheSyncTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                // Empty or missing messages produce no toast.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast24711.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Each tick applies timeVisible and then flips it, so the time view alternates: starting from
     * false, the first tick hides it and the second shows it. Ticks before a time view has been
     * found change nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the time label to the service's position and reposts itself every
     * 1000 ms while the service plays; it stops as soon as playback stops, the service is unbound
     * or there is no seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // find the seek bar
                if (seekBar != null)
                {
                    // A position of -1 from the service is put on the seek bar unchanged while the
                    // label shows 0:00; any other value is also formatted by TimeFormatter for the
                    // label.
                    int total = audioService.getPosition();
                    if (total != -1)
                    {
                        seekBar.setProgress(total);
                        if (currentTimeView == null)
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText(TimeFormatter.format(total));
                    }
                    else
                    {
                        seekBar.setProgress(total);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        if (currentTimeView != null)
                            currentTimeView.setText("0:00");
                    }

                    // postDelayed on the seek bar puts the repost on that view's message queue.
                    if (audioService.isPlaying()) // repeat the check every second while playing
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            return;
        }
    };

    /**
     * Drops every player broadcast unless the service holds this activity's playlist, so events
     * from another podcast never touch this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent and is shown on both the seek
                    // bar and the label.
                    int total = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(total);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(total));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action))
            {
                // A player error replaces the track title text and is kept in statusText, so it
                // survives recreation.
                String statusMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                    setStatusText(statusMessage);
            }
        }
    }

    /**
     * Builds an empty skeleton playlist with this podcast's path, source, modes and episode class,
     * hands it to the manager's static slot, then asks the manager service to fill it from the
     * four resource arrays and save it to the same JSON file afterwards. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR; the spinner starts right away.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24711_PlaylistManager.class);

        // create a new Playlist object from resource text arrays plus some additional flags
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path as the direct build in onCreate.
        expander.path = "Podcast24711/podcast_playlist_407387_214224_24711";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711_Episode";
        Playlist tempPlaylist = expander.build();
        Podcast24711_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24711_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24711_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24711_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24711_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24711_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();

        return;
    }

    /**
     * The first call creates the adapter with the playlist and whatever cache is bound; later
     * calls swap in the current playlist and, once bound, the cache. It then restores the saved
     * scroll position and handles a pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24711));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) // not yet set when 'refreshList' is called for the first time
                    adapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        // auto-start a track if requested and the service isn't already playing this playlist
        if (playlist != null && audioService != null)
        {
            // An auto-play request starts only when the service is stopped, or paused on another
            // podcast, and it is consumed either way. For example, launched with AutoPlayTrack 2
            // while the service is paused on this podcast, nothing starts and the request is
            // dropped, so the paused episode is not replaced.
            if (autoPlayTrack >= 0)
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1; // the extra value was already processed once
            }
            else if (autoPlayPending)
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
                {
                    playTrackAt(0);
                }
            }
            else // nothing to do, exit now
                return;
            autoPlayPending = false;
        }
        return;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Uses this activity's own preferences; position 0 on first run, and no scroll when the layout
     * manager is missing.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
        return;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * stored before the method returns.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", first);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * recyclerView and its layout manager are set up before anything calls refreshList, which
     * needs both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24711_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // improve performance by not invalidating the entire list when content changes

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the info-dialog text, status line and refresh flags written by
        // onSaveInstanceState; the keys must match that method's.
        if (savedInstanceState != null)
        {
            // restore local activity data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            // Restoring refreshInProgress lets onCreateOptionsMenu start the spinner again once
            // the refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // load or expand the playlist, or build it straight from the resource arrays
        if (!Podcast24711_PlaylistManager.isLoadingOrExpanding(this)) // still might be expanding it
        {
            // While the manager is idle, an expandable playlist is loaded from the saved JSON, and
            // anything else is built directly from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast24711_track_types, R.array.Podcast24711_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to one day old is requested; when info-dialog state is being
                // restored the age passed is 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS; // one day in milliseconds
                if (showingTrackInfo || pendingAudioItem != null)
                    maxAge = 0;
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // Non-expandable playlists never involve the manager, so no refresh item is kept
                // and the list appears within this call.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24711/podcast_playlist_407387_214224_24711";
                expander = expander.fromResources(this, R.array.Podcast24711_track_files,
                    R.array.Podcast24711_track_titles, R.array.Podcast24711_track_descriptions,
                    R.array.Podcast24711_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711_Episode";
                playlist = expander.build();

                refreshList();
            }
        }
        else // wait for the playlist manager to finish loading or expanding the current playlist
        {
            if (savedInstanceState == null) // not running this code when restoring
            {
                // On a fresh start the flags are computed here; when restoring they came from the
                // bundle. The list is filled when the manager's broadcast arrives.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24711_track_types, R.array.Podcast24711_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion in progress shows the spinner; a plain load does not.
            if (Podcast24711_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load an ad into its container
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        return;
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adsHelper.isAllowed(this, "none");
    }

    /** Inflate the menu; this adds items to the action bar if it is present. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item, when visible, is forced into the action bar with its icon. The refresh
        // item is kept only when needRefreshAction is set, and its reference is stored so
        // showRefreshAction can expand it; otherwise the field is cleared and the item removed,
        // after which showRefreshAction only sets the flag.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current-track is shown only while the service holds this playlist and the playlist
        // has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);

        if (gotoItem != null)
        {
            boolean enable = false;
            if (playlist != null && audioService != null)
            {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (isThisPlaylist && position != -1)
                    enable = true;
            }
            gotoItem.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Handle item selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // result true means the item was handled here; the shuffle items and unknown ids fall
        // through to the base class.
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.share:
            {
                // With an active service the text is the listening_to string of its now-playing
                // text, unless that is empty or equals no_track, followed by a space and the
                // current item's URI. Otherwise the playlist's current item is described by
                // buildNowPlayingText, and an empty result falls back to the app name.
                String sharedText = "";
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0)
                        if (!nowPlayingText.equals(getString(R.string.no_track)))
                            sharedText = getString(R.string.listening_to, nowPlayingText);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null)
                    {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    sharedText = buildNowPlayingText(playlist.getCurrentItem());
                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, lastPlayedIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
            {
                // Repeats the visibility test of onPrepareOptionsMenu, because state may have
                // changed since the menu was prepared.
                boolean enable = false;
                int position = -1;
                if (playlist != null && audioService != null)
                {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    position = playlist.getCurrentIndex();
                    if (isThisPlaylist && position != -1)
                        enable = true;
                }
                if (enable)
                {
                    Intent intent = new Intent(Podcast24711.this, Podcast24711_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);

                    // The episode screen gets only the index in the intent; the playlist travels
                    // through the manager's static slot, set just before launch.
                    Podcast24711_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(Podcast24711.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.shuffle_mode_on:
            {
                result = false;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                result = false;
            }
            break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    result = false;
                break;

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first so the list can return to it when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24711");
            }
            break;

            default:
                result = false;
                break;
        }

        if (result)
            return result;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Composes "title (album, artist, date) uri" from the non-empty parts and wraps it in the
     * listening_to string. For example, title Grace, no album, artist Choir and a date give "Grace
     * (Choir, <formatted date>) <uri>"; without a title the URI alone is used, and a null item
     * yields the wrapper around an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            boolean hasTitle, hasAlbum, hasArtist, hasYear;
            String title = item.title;
            hasTitle = title != null && title.length() > 0;
            if (hasTitle)
            {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                        {
                            // Dates are parsed by DateParser and shown abbreviated in the device's
                            // locale.
                            Date date = DateParser.parse(year);
                            String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            text += ", " + dateText;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            text += ", " + dateText;
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        String dateText = DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        text += dateText;
                    }
                    text += ")";
                }
                // The URI always follows the title part, separated by one space.
                text = ((text.length() > 0) ? (text + " ") : text) + item.uri;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Applies the mode to the service and the playlist, whichever exist, and persists it as
     * REPEAT_MODE in a separate preferences file. Menu choices pass null text and stay silent; the
     * repeat indicator passes a message that is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
            showToast(text);
        return;
    }

    void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
        return;
    }

    /**
     * For expandable playlists only: on returning, an EXPANDED status re-expands and a SAVED
     * status requests a load of a file up to one day old (24 × 60 × 60 × 1000 = 86,400,000 ms);
     * any other status leaves the list as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast24711_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 24 * 60 * 60 * 1000L; // one day in milliseconds
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected final void onPositionChanged(int position, int menuItem)
    {
        // -1 is ignored, so the last real position survives.
        if (position != -1)
            lastPartIndex = position;

        return;
    }

    /**
     * Play, pause and stop go to the service as intents. Previous and next are sent to the service
     * only when it holds this playlist; otherwise they move the selection locally and redraw the
     * list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast each time.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24711.this, audioService.getClass());
                        // With no playlist, track index 0 is sent.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        Analytics.logEvent("Podcast", "Play", "Podcast24711");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24711.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast24711.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast24711.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // update current track
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, Podcast24711.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // update current track
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.indicator_shuffle:
                    break;

                case R.id.indicator_repeat: // cycle through repeat mode
                    // A missing playlist counts as OFF, so a tap then sets ONE_TRACK on the
                    // service and in preferences.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                    {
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
                    break;
            }
        }
    }

    @Override
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24711_activity_title);
    }

    /**
     * The layout must contain the recycler, contentAdLayout and the time and title views that
     * other methods look up.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it shows: the title falls back to
     * track_has_no_title, and each other section shows its heading, divider and text only for a
     * non-empty value, otherwise all three are GONE. Dialog 3 starts the fetch for
     * pendingAudioItem: live streams through Downloader, assets through AssetInfoTask, other URLs
     * through RemoteInfoTask, each reporting to showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading, line;
                    TextView artist, album, year, description, shoutcast;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null && trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null && trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling in the same pass could be limited by the old
                                // content height.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingAudioItem != null)
                {
                    final AudioItem item = pendingAudioItem;
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose URI matches lastBadHtml gets no new request and
                        // shows the dialog with empty info.
                        if (isNewHtml(item.uri))
                        {
                            pendingAudioItem = item;
                            DownloadResultCallback callback = new DownloadResultCallback(item);
                            Downloader downloader = new Downloader(callback);
                            pendingTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingAudioItem = item;
                        InfoResultCallback callback = new InfoResultCallback(item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try
                            {
                                String assetName = item.uri;
                                String pathName = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder: folder sermons and URI
                                // ep1.mp3 open sermons/ep1.mp3; an empty or missing folder opens
                                // the URI as given.
                                if (pathName != null && !"".equals(pathName))
                                    assetName = pathName + "/" + assetName;
                                task.execute(getAssets().openFd(assetName));
                            }
                            catch(IOException e)
                            {
                                // asset file must not exist or something else went wrong; give up
                                e.printStackTrace();
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null)
                                {
                                    // Posted so showing the empty dialog and removing dialog 3
                                    // happen after onPrepareDialog returns.
                                    mainHandler.post(new TrackInfoFailureRunnable(item));
                                }
                            }
                        }
                        else // item is a URL
                        {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item to describe, only the progress dialog is removed, posted for
                    // the same reason.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new TrackInfoMissingRunnable());
                    }
                }
                break;
        }
    }

    /**
     * Dialog 2 is built once around an inflated view kept in trackInfoView, which onPrepareDialog
     * fills and onSaveInstanceState reads the scroll from. Dialog 3 is an indeterminate progress
     * dialog whose cancel aborts the task and removes the dialog so the next showDialog(3) builds
     * a fresh one; a cancel with no task in flight changes nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                              showingTrackInfo = false;
                          }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                          @Override
                          public void onCancel(DialogInterface dialog)
                          {
                              showingTrackInfo = false;
                          }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * False for null and for the remembered URI; any other value counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending fields at once on the calling thread, then posts the UI work: dismiss
     * dialog 3, fill the trackInfo fields, show dialog 2 and put the URI in the status line. A
     * null or empty info shows the item's title alone and an empty stream section.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingAudioItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    if (info == null || info == TrackInfo2.empty()) // no stream metadata
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else // shoutcast metadata
                    {
                        String CRLF = System.getProperty("line.separator");
                        // The song title is appended after a blank line: item "Ep 1" and song
                        // "Live set" give "Ep 1", an empty line, then "Live set"; an empty song
                        // title leaves the item title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + CRLF + CRLF + info.getSongTitle() : item.title;
                        // online 0 is reported as offline and any other value as online; the
                        // listener counts and bitrate follow, one per line.
                        int resId = (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(resId) + CRLF +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + CRLF +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + CRLF +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + CRLF +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    setStatusText(item.uri);
                }
            });
        }
    }

    /**
     * statusText is kept even when the title view isn't found, so onSaveInstanceState still saves
     * it and onCreate can reapply it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Binds to the audio service, starts and binds the cache service, and registers the four
     * receivers, each guarded by a flag or null check so a repeated onStart does not bind or
     * register twice. onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // BIND_AUTO_CREATE creates the audio service if it isn't running; the result arrives in
        // audioServiceConnection.
        if (!serviceBound && !serviceBindRequested)
        {
            // bind to the service, which will create it if it isn't already running
            serviceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, Podcast24711.this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding)
        {
            // start and bind to the cache service
            audioCacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(),
                AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it alive after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // Already bound: selects the shared cache file and merges this podcast's file again,
            // the same calls made on first connection.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24711_cache.dat");
        }

        if (audioCacheServiceReceiver == null)
        {
            String action = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED";
            IntentFilter intentFilter = new IntentFilter(action);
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

        if (audioServiceReceiver == null)
        {
            String action = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED";
            IntentFilter intentFilter = new IntentFilter(action);
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            String action = "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET";
            IntentFilter intentFilter = new IntentFilter(action);
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            String action = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter intentFilter = new IntentFilter(action);
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        return;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists only: the playlist is written back unless the manager is already
        // saving or expanding it.
        if (this.playlistExpandable && !Podcast24711_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache reference before the cache service is unbound below, so rows
        // drawn afterwards do not query a released service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);

        // Requested while audioCacheService is still set; it is nulled a few lines later.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound)
        {
            // Detach our existing connection.
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        // Each receiver registered in onStart is unregistered and its field nulled, so the next
        // onStart registers a fresh one.
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Assumes a radio when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasCellRadio()
    {
        boolean result = true; // assume there is even if we can't find out
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null)
        {
            result = tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean result;
        String state = Environment.getExternalStorageState();
        result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission and name the ringtone kind, while
     * permissionType holds the list index. A grant saves the ringtone; a denial, or a cancelled
     * prompt with an empty results array, does nothing. The pending pair is cleared for every
     * request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveRingtone(permissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveRingtone(permissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    saveRingtone(permissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, results);
            }
        }
        permissionPosition = -1;
        permissionType = -1;
    }

    /**
     * Request code 50 is the write-settings screen; its result code is ignored and the grant is
     * checked directly. With the grant and a pending pair the flow continues to the
     * storage-permission step; without it the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionPosition != -1 && permissionType != -1)
                    requestStoragePermission(permissionPosition, permissionType);
            } else
            {
                permissionPosition = -1;
                permissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause so restoreScrollPosition has a recent value.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while a configuration change retains the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Called to save activity's UI elements (rotation, e.g.). */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here are read back in onCreate. The info dialog's scroll offset is taken
        // from the live view only while the dialog is showing; otherwise that key is not written
        // and onCreate reads 0.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onDestroy()
    {
        // Stops a fetch still in flight; unbinding already happened in onStop, so only the service
        // reference is dropped here.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /** Shows the refresh progress in the action bar, or remembers to do so once the menu item exists. */
    private void showRefreshAction()
    {
        // The flag stays true until the refresh item exists; once it is expanded the flag is
        // cleared, and hideRefreshProgress later collapses it.
        refreshInProgress = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        return;
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, including RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        Intent intent = new Intent(Podcast24711.this, Podcast24711_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24711_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is handed to AdLoader.showInterstitial wrapped in an IntentLauncher instead
        // of calling startActivity directly.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        return;
    }

    /**
     * On connection the service's own copy of this playlist replaces the activity's when it holds
     * a non-empty one with the same identity, so both share one current index and state; otherwise
     * the activity's playlist is given to the service. Then a sync run starts and any pending
     * auto-play is served. A disconnect only clears serviceBound; audioService keeps its last
     * reference until onDestroy.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // With no playlist yet nothing is reconciled here; syncServicePlaylist does that when
            // the playlist manager's broadcast arrives.
            if (playlist != null && audioService != null)
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        // use the service's copy of this playlist
                        playlist = loadedPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(loadedPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Runs on each connection that finds a playlist, so cache statuses reflect the
                // player right after binding.
                startCacheSyncTask();

                // auto-play a track if one was requested
                if (autoPlayTrack >= 0)
                {
                    // Auto-play here starts without checking the player's state, unlike
                    // refreshList, which requires the service to be stopped or paused on another
                    // podcast.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();

            return;
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
            return;
        }
    };

    /**
     * On connection, selects the shared cache file, merges this podcast's file into it, marks the
     * audio service active if it holds this playlist, gives the cache to the adapter and starts a
     * sync run. On disconnection the bound flag and loadedCacheEntry are cleared and the adapter
     * loses the cache, while audioCacheService itself is kept.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24711_cache.dat");
            if (audioService != null)
            {
                if (playlist != null)
                {
                    Playlist loadedPlaylist = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        audioService.setActive(true);
                    }
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            startCacheSyncTask();

            return;
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            if (loadedCacheEntry != null)
                loadedCacheEntry = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
            return;
        }
    };

    /**
     * Group ids name the action (11 download and play, 12 download, 13 cancel, 14 stream, 15 play,
     * 16 pause, 17 stop, 18 rewind, 19 delete, 4 share) and the item id carries the list position,
     * which onContextItemSelected reads back. Remote downloadable items without a local file get
     * download and stream actions; all others get play controls and delete.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            // For example, a remote episode with status NONE that isn't current and has no saved
            // progress offers download and play, download, stream and share.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri))
            {
                // show download actions unless the file is already queued, downloading, downloaded or playing
                if (downloadsEnabled)
                {
                    CacheItem.CacheStatus cachedStatus = audioCacheService.getStatus(item.uri);
                    // Downloading is offered only outside the queued, downloading, downloaded and
                    // playing states; download-and-play is also withheld while streaming.
                    boolean enableDownload = cachedStatus != CacheItem.CacheStatus.QUEUED &&
                            cachedStatus != CacheItem.CacheStatus.DOWNLOADING &&
                            cachedStatus != CacheItem.CacheStatus.DOWNLOADED &&
                            cachedStatus != CacheItem.CacheStatus.PLAYING;
                    if (enableDownload)
                    {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                // add a 'Stream' action unless the item is streaming, downloading, downloaded or playing
                CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream)
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);

                boolean isThisPlaylist, isItemCurrent;
                isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                isItemCurrent = isThisPlaylist && playlist.isCurrentIndex(position);
                // Pause appears only while the service plays this item; stop whenever it plays or
                // is paused, with rewind added once its position is past 0. For any other item
                // rewind depends on saved cache progress.
                if (isItemCurrent && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                if (isItemCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    // rewind possible if not playing but have non-zero progress
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                boolean isThisPlaylist, isItemCurrent;
                isThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                isItemCurrent = isThisPlaylist && playlist.isCurrentIndex(position);
                // This state belongs to the whole playlist, so it is applied only when the item is
                // the current one.
                AudioService.PlaybackState itemStatus = playlist.playbackState;
                if (!isItemCurrent || itemStatus != AudioService.PlaybackState.Playing)
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                if (isItemCurrent)
                {
                    // enable pause if playing or buffering
                    if ((itemStatus == AudioService.PlaybackState.Playing) || (itemStatus == AudioService.PlaybackState.Preparing))
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (itemStatus != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                  // rewind possible if not playing but have non-zero progress
                  if (audioCacheService.getProgress(item.uri) > 0)
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache holds a local copy.
                if (item != null && audioCacheService.hasLocalFile(item.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Items with id -1, and unknown groups, go to the base class; every handled group returns
        // true.
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    AudioItem item = null;
                    if (playlist != null)
                    {
                        item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String sharedText = buildNowPlayingText(item);
                            if (sharedText.length() == 0)
                                sharedText = getString(R.string.listening_to, AppUtils.getAppName(this, lastPlayedIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else
                            Toast.makeText(Podcast24711.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Podcast24711.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            case 11: // Download and play track
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, which the platform would otherwise reuse for an equal intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with the same URI and autoplay data starts it,
                                // so the action works even while unbound.
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }

                            Analytics.logEvent("Podcast", "Play", "Podcast24711");
                        }
                        else
                            Toast.makeText(Podcast24711.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12: // Download track
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // Cancel Download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Stream
            case 15: // Play
                // Stream and play share playTrackAt, so playback resumes from any saved progress.
                playTrackAt(itemId);

                Analytics.logEvent("Podcast", "Play", "Podcast24711");
                break;

            case 16: // Pause
                if (audioService != null && playlist != null)
                {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Podcast24711.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null)
                {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isThisPlaylist && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(), null, Podcast24711.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18: // Rewind
                if (audioService != null && playlist != null)
                {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isItemPlaying = isThisPlaylist && playlist.isCurrentIndex(itemId);
                    boolean updateAdapter = false;
                    // Rewind resets the current item by seeking the player to 0 and zeroing its
                    // cache progress; for other items only the cache progress is zeroed, so the
                    // next playTrackAt sends SEEK_TO 0. The list is redrawn when anything changed.
                    if (isItemPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        updateAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                      audioCacheService.setProgress(playlist.getUri(itemId), 0);
                      updateAdapter = true;
                    }
                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                          Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                              this.getApplicationContext(), AudioCacheService.class);
                          deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                          startService(deleteIntent);
                        }
                    }
                }
                break;

            case 1: // Save sermon as ringtone
                // Each ringtone kind goes through the write-settings screen first when that grant
                // is missing, then through the storage permission, with the kind number as the
                // request code.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2: // Save sermon as notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3: // Save sermon as alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                    } else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;


            case 6: // Show track information from context menu
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        // Setting the pending item before showDialog(3) lets onPrepareDialog pick
                        // it up and start the fetch.
                        pendingAudioItem = item;
                        showDialog(3);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver expand from the resource arrays instead.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24711.PlaylistManager.action.LOAD",
            null, this, Podcast24711_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24711_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
        return;
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel and tells them apart by its which argument; the
        // cancel listener covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int partIndex, String title, int serial)
    {
        // serial is the request code, so each caller's PendingIntent stays distinct; with flags 0
        // an existing matching one is returned with its original extras.
        return PendingIntent.getService(context, serial, buildPlayIntent(context, playlist, partIndex, title), 0);
    }

    private static Intent buildPlayIntent(Context context, Playlist playlist, int partIndex, String title)
    {
        // The play intent names the track, player type 2, the playlist id and the manager's action
        // prefix, and carries a second PendingIntent that starts the manager's load of the saved
        // playlist file, each PendingIntent with a fresh request code.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", partIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24711_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        Intent loaderIntent = Podcast24711_PlaylistManager.createLoadIntent(context, "Podcast24711_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(context, RequestCodes.next(), loaderIntent, 0));

        return intent;
    }

    // receives the shoutcast info of a live stream
    final class DownloadResultCallback implements TrackInfoTask.Listener
    {
        private final AudioItem item;

        DownloadResultCallback(AudioItem audioItem)
        {
            this.item = audioItem;
        }

        /**
         * Both callbacks pass their item and result to showTrackInfoDialog, which posts its UI
         * work through mainHandler.
         */
        @Override
        public void onTrackInfo(TrackInfo2 result)
        {
            showTrackInfoDialog(item, result);
        }
    }

    // receives the tag info of an asset or a remote file
    final class InfoResultCallback implements TrackInfoTask.Listener
    {
        private final AudioItem item;

        InfoResultCallback(AudioItem audioItem)
        {
            this.item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo2 result)
        {
            showTrackInfoDialog(item, result);
        }
    }

    final class TrackInfoFailureRunnable implements Runnable
    {
        private final AudioItem item;

        TrackInfoFailureRunnable(AudioItem audioItem)
        {
            this.item = audioItem;
        }

        @Override
        public void run()
        {
            // A failed asset lookup still shows the dialog with the item's title and description
            // and no stream section.
            showTrackInfoDialog(item, TrackInfo2.empty());
        }
    }

    final class TrackInfoMissingRunnable implements Runnable
    {
        @Override
        public void run()
        {
            // Only closes the progress dialog, for the case where there was no item to describe.
            removeDialog(3);
        }
    }

}
