/*
 * Runs one podcast's episode list: it obtains a playlist, either built directly from resource
 * arrays or loaded and expanded through Podcast24803_PlaylistManager, shows it through
 * PlaylistAdapter, and controls playback by sending action intents to a bound AudioService. A
 * bound AudioCacheService holds download status and saved progress, which CacheStatusTask
 * reconciles with files on disk and with the player. Local broadcast receivers registered in
 * onStart and removed in onStop feed service and manager events back into the list and menus.
 * Playlists pass between components through the manager's static current-playlist slot, so
 * setCurrentPlaylist must run before starting whatever reads it.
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
 * The activity is itself the click, context-menu and cache listener for the adapter, which is why
 * setupAdapter passes this three times to the PlaylistAdapter constructor.
 */
public class Podcast24803 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener
{
    /**
     * Set from the binder in audioServiceConnection and cleared in onDestroy; most actions check
     * it for null because binding is asynchronous and the service may not be connected yet when a
     * user acts.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBound is true once connected, cacheServiceBinding from the moment bindService is
     * called; together they keep onStart from binding a second time while a connection is pending
     * or open.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Latest reconciliation task; each new start replaces the reference, and onStop cancels only
     * the one held here.
     */
    private CacheStatusTask cacheStatusTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text shown in the title view, kept so onSaveInstanceState can hand it to the recreated
     * activity.
     */
    private String statusText;
    /**
     * Last position other than -1 reported to onPositionChanged.
     */
    private int selection;
    int appId = -1;
    /**
     * pendingType holds the sound kind awaiting a permission (1 ringtone, 2 notification, 3 alarm,
     * as in the switch of requestWriteStoragePermission) and doubles as the permission request
     * code; both pending fields are -1 when nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Interval in milliseconds at which progressUpdater reposts itself while playing.
     */
    private static final int UPDATE_PLAYER_MS = 1000;
    /**
     * 86,400,000 ms; passed to the playlist manager as the maximum-age extra when loading the
     * saved playlist.
     */
    private static final long ONE_DAY = DateUtils.DAY_IN_MILLIS;

    /**
     * File the playlist manager writes in savePlaylist and reads in loadPlaylist; expandPlaylist
     * also saves into it.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24803_playlist.json";
    /**
     * Cache data merged into the cache service after it selects its shared cache; a LOADED
     * broadcast naming either file re-runs CacheStatusTask.
     */
    private static final String CACHE_FILENAME = "Podcast24803_cache.dat";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu offers neither
     * download entry.
     */
    private static boolean downloadEnabled =
            true;

    /**
     * Static gate shared by all instances and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * The list's source of truth; replaced whole when the manager broadcasts a loaded or expanded
     * playlist, and swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist currentPlaylist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSnapshot playlistAdapterHolder;
    private Toast toast = null;
    /**
     * Refresh action item, kept only while needRefreshAction is true; expanding its action view is
     * how the refresh progress indicator is shown.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh starts before the options menu exists, so onCreateOptionsMenu can start
     * the indicator later; carried across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; follows whether the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * When true, track 0 is played once the service and playlist are both ready; an explicit
     * autoPlayTrack takes precedence.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the track resource arrays describe a playlist that the manager must load or expand
     * rather than one built directly; saved across recreation and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;

    private int defaultFlagX = -536870913;

    private int defaultFlagY = -536870913;

    /**
     * audioServiceBinding is set just before bindService and cleared together with
     * audioServiceBound in onStop, so onStart and playTrack skip binding while a connection is
     * open or pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Gates for the ringtone, notification and alarm actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed =
            false;
    private boolean notificationAllowed =
            false;
    private boolean alarmAllowed =
            false;

    /**
     * shareEnabled controls the per-row share entry and its action; shareMenuEnabled controls the
     * share item in the options menu.
     */
    private boolean shareEnabled =
            true;
    private boolean shareMenuEnabled =
            true;

    /**
     * Visibility applied to the time text on progressHider's next run, then inverted.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread creating the
     * activity; track-info results are posted through it to reach the UI.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; reset to -1 once
     * consumed by setupAdapter or by the service connection.
     */
    private int autoPlayTrack = -1;

    /**
     * Stops the refresh indicator and also drops any deferred start, so a later
     * onCreateOptionsMenu will not restart it.
     */
    private void collapseRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static slot rather than inside the intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.action.SAVE",
                null, this, Podcast24803_PlaylistManager.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        Podcast24803_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent; callers pass a fresh request code from
     * RequestCodes.next() so PendingIntents for different tracks are not merged. It is the
     * autoplay callback handed to the cache service's download.
     */
    static PendingIntent buildPlayPendingIntent (Context context, Playlist playlist,
                                                 int trackIndex, String title,
                                                 int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context,
                requestCode, intent, 0);
    }

    /**
     * The play intent picks the track by index with player type 2, names the playlist by id only
     * when one is given and adds the title only when non-empty. It also carries a PendingIntent
     * that starts the manager's load of PLAYLIST_FILENAME, created under its own request code.
     */
    private static Intent buildPlayIntent(
            Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24803_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        Intent playlistIntent = Podcast24803_PlaylistManager.createLoadIntent(
                context, PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));
        return intent;
    }

    /**
     * Builds the share text. With a title, metadata follows in parentheses in album, artist, date
     * order, then the uri: title T, album A, artist B and a date give "T (A, B, <date>) <uri>";
     * title T with only a date gives "T (<date>) <uri>". Without a title the uri alone is used,
     * and a null item, or one with neither title nor uri, gives empty text. Each result is wrapped
     * in R.string.listening_to.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";

        if (audioItem == null)
            return getString(R.string.listening_to, text);

        if (audioItem.title != null &&
                audioItem.title.length() > 0)
        {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.date;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            text = audioItem.title;

            // The parentheses appear only when at least one field is present, so a bare title is
            // followed directly by a space and the uri.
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
                        // The date string goes through DateParser and is shown as an abbreviated
                        // date, not as the raw text.
                        Date yearDate = DateParser.parse(year);
                        text += ", " + DateUtils.formatDateTime(
                                this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasArtist)
                {
                    text += artist;
                    if (hasYear)
                    {
                        Date yearDate = DateParser.parse(year);
                        text += ", " + DateUtils.formatDateTime(
                                this, yearDate.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_ALL);
                    }
                }
                else if (hasYear)
                {
                    Date yearDate = DateParser.parse(year);
                    text += DateUtils.formatDateTime(
                            this, yearDate.getTime(),
                            DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                }
                text += ")";
            }

            // Separates the title part from the uri.
            if (text.length() > 0)
                text += " ";
            text += audioItem.uri;
        }
        else if (audioItem.uri != null &&
                audioItem.uri.length() > 0)
        {
            text = audioItem.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file; the result comes back as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. The argument
     * travels as the MAX_AGE_MILLISECS extra: onRestart passes ONE_DAY, and onCreate passes
     * ONE_DAY unless it is restoring a track-info dialog or fetch, when it passes 0.
     */
    private void loadPlaylist (long loadIfLessThanMsAgo)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.action.LOAD",
                null, this, Podcast24803_PlaylistManager.class);

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadIfLessThanMsAgo);

        startService(intent);
    }

    /**
     * Both buttons report to one listener, which tells them apart by its which argument; the
     * cancel listener covers dismissal by back press or outside touch, which sends no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reached from the track-info tasks' listener, or directly with TrackInfo2.empty() or null. It
     * clears the task fields at once, then on the UI thread removes the progress dialog (id 3),
     * fills the trackInfo fields and shows the info dialog (id 2), whose views onPrepareDialog
     * fills from those fields.
     */
    private void showTrackInfoLoading(final AudioItem itemToGet, final TrackInfo2 trackInfo)
    {

        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler == null)
            return;
        uiHandler.post(new Runnable() {

            @Override
            public void run()
            {

                removeDialog(3);

                String title, album, artist, year, shoutcast, description, status;
                // Two separators put the stream's song title in its own paragraph below the item
                // title.
                String lineSep = System.getProperty("line.separator");
                // Listener statistics are built only for real info. Null or TrackInfo2.empty()
                // yield just the title and description.
                if (trackInfo != null && trackInfo != TrackInfo2.empty())
                {
                    title = itemToGet.title;
                    if (trackInfo.getSongTitle().length() > 0)
                        title += lineSep + lineSep + trackInfo.getSongTitle();
                    album = "";
                    artist = "";
                    year = "";

                    // online is an int flag, so any non-zero value counts as online. The block
                    // then lists status, current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    status = getString(trackInfo.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
                    shoutcast = status + lineSep
                            + getString(
                                    R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + lineSep
                            + getString(
                            R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + lineSep
                            + getString(
                                    R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + lineSep
                            + getString(
                                    R.string.metadata_bitrate, trackInfo.bitrate);
                }
                else
                {
                    title = itemToGet.title;
                    album = "";
                    artist = "";
                    year = "";
                    shoutcast = "";
                }

                // The description comes from the item in both branches, so it shows even when no
                // statistics were fetched.
                description = itemToGet.description;

                trackInfoTitle = title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = shoutcast;
                trackInfoDescription = description;
                // Reset so onPrepareDialog shows the new content from the top.
                trackInfoScrollY = 0;
                // Set before showDialog so onPrepareDialog fills the views; the dialog's OK and
                // cancel handlers clear it.
                showingTrackInfo = true;

                showDialog(2);

                String uri = itemToGet.uri;

                isNewHtml(uri);
            }
        });
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml (String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * The view lookup is cached; playTrack and onStop reset trackTitleView to null so the next
     * call looks it up again.
     */
    private void showStatusText (String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Records the request as pending, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
     * already granted, sets the sound at once and clears the pending state. The type doubles as
     * the permission request code, so the cases 1, 2 and 3 of onRequestPermissionsResult map back
     * to the same sound kinds.
     */
    private void requestWriteStoragePermission(final int type, final int trackIndex)
    {
        pendingType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request runs only after the user
            // confirms; declining or cancelling the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingType is the request code matched by
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast24803.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingType);
            }
        }
        else
        {
            // Permission already held: 1, 2 and 3 map to the RingtoneManager ringtone,
            // notification and alarm types; any other type sets nothing but still clears the
            // pending state.
            switch (type)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Looks the view up lazily and does nothing when the layout has no time_current view.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView == null)
            return;

        timeCurrentView.setText(text);
    }

    /**
     * Used where canWriteSettings is false. On confirmation it opens the system page where the
     * user can grant this package the write-settings permission, with request code 50;
     * onActivityResult then re-checks and continues to the storage permission for the remembered
     * type and index.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(
                        R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for the ringtone type, that the device has telephony. Each failure
     * shows a toast and stops; a passing item goes to SetRingtoneService with the playlist folder
     * and type. ringtoneType must be one of the three RingtoneManager types, because
     * ringtoneTypeName throws for any other value on the error paths.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist != null)
        {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(position))
                item = currentPlaylist.getItem(position);

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are allowed on
                // devices without telephony.
                if (!hasCellularPhone() && ringtoneType == 1)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                        currentPlaylist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * On connect the service is reached through the binder's serviceRef. With no playlist in the
     * service it is given this one; with the same playlist the activity adopts the service's
     * instance and repoints the adapter; a different playlist keeps playing untouched. Cache
     * status is then refreshed and any pending autoplay runs, autoPlayTrack taking precedence over
     * autoPlayPending.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            audioServiceBound = true;

            if (currentPlaylist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service playlist is treated the same as none.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (currentPlaylist.isSamePlaylist(serviceList))
                {
                    // Taking the service's instance makes the current index and playback state
                    // shared rather than copied.
                    currentPlaylist = serviceList;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null)
                    cacheStatusTask.execute();

                // Both autoplay requests are cleared once used, so a later reconnection does not
                // replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

            // Runs even without a playlist, so onPrepareOptionsMenu re-evaluates the
            // go-to-current-track item against the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

    /**
     * Selects the shared cache, merges this screen's CACHE_FILENAME into it, reactivates the audio
     * service when it holds this playlist, attaches the cache to the existing adapter and starts a
     * CacheStatusTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            if (audioService != null && currentPlaylist != null &&
                    currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setActive(true);

            // Assign the new service to the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            // The adapter does not exist yet if no playlist has arrived; setupAdapter attaches the
            // cache when it creates or updates it.
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null)
                cacheStatusTask.execute();
        }

        // Clears the bound flag and detaches the cache from the adapter so rows stop reading it;
        // audioCacheService keeps its reference until onStop.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            playlistAdapterHolder = null;

            // Detach the existing adapter from the service
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Marks the track current first, so the playlist reflects it even with no service connected.
     * Playback needs an adapter item at that index and a connected service; the service then gets
     * this playlist and a play intent with the track index, plus a SEEK_TO extra when the cache
     * recorded progress for the uri. Example: saved progress 90000 is sent as SEEK_TO 90000; a
     * negative value sends no seek extra.
     */
    private void playTrack(int trackIndex)
    {
        // Play the selected track
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem trackItem = null;

        if (adapter != null)
            trackItem = (AudioItem) adapter.getItem(trackIndex);

        if (trackItem != null && audioService != null)
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                int lastPos = audioCacheService.getProgress(trackItem.uri);
                if (lastPos >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", lastPos);
            }

            // startService keeps the service running past unbinding; bindService is added only
            // when no connection is open yet.
            startService(intent);
            // Makes showStatusText look the title view up again.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Seeds the manager's static slot with a base playlist carrying the path, MANUAL source,
     * shuffle and repeat modes and the episode class name, then asks it to expand from the four
     * track resource arrays and save into PLAYLIST_FILENAME. The refresh indicator starts here and
     * is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24803_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24803/podcast_playlist_407387_214224_24803";
        builder.source = Playlist.PlaylistSource.MANUAL;
        // Repeat starts OFF here, matching what the receiver applies to every loaded or expanded
        // playlist.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803_Episode";

        Podcast24803_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24803_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24803_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24803_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24803_track_types);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist and
     * cache, then restores the saved scroll position. Autoplay runs only when the service is
     * stopped, or paused on a different playlist, so a track already playing or paused here is not
     * interrupted. Example: autoPlayTrack 4 while the service is paused on this playlist plays
     * nothing and just clears the request.
     */
    private void setupAdapter()
    {
        // Called from onCreate after the RecyclerView lookup and from the playlist receiver.
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter = null;
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();

        if (currentAdapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, audioCacheService, R.layout.podcast_list_row_podcast24803);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        restoreListPosition();

        boolean playlistMatches = false;

        if (currentPlaylist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                playlistMatches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // No autoplay requested: return, leaving autoPlayPending as it is.
                if (!autoPlayPending)
                    return;

                playlistMatches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistMatches))
                {
                    playTrack(0);
                }
            }
            // Reached only with a connected service; otherwise the request survives for
            // audioServiceConnection to consume.
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode for new and loaded playlists; as written it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null)
        {
            if (currentPlaylist != null)
            {
                mode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the activity-private listIndex written by saveListPosition, defaulting to the top row
     * 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's playback state name and current index. commit writes synchronously before
     * returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and holds the same playlist; gates the service
     * broadcasts and the prev and next buttons.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) the permission is granted at install, so this reports true; from M on it
     * asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone()
    {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With a refresh item its action view is expanded now; without one the request is remembered
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        boolean wait = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            wait = false;
        }
        startProgressWhenReady = wait;
    }

    /**
     * Negative positions are ignored. The episode screen gets the index in TRACK_INDEX and the
     * playlist through the manager's static slot, and opens after any interstitial through
     * IntentLauncher; CLEAR_TOP brings back an existing episode screen instead of stacking
     * another.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast24803_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24803_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected void onPositionChanged(int selection, int extra)
    {
        if (selection != -1)
            this.selection = selection;
    }

    /**
     * Each entry encodes its action as the group id and the row position as the item id, and
     * onContextItemSelected decodes both. Apart from share, entries are offered only while the
     * cache service is bound. Remote items not held locally get download, cancel and stream
     * choices from the cache status; local or cached items get play, pause, stop, rewind and
     * delete from the playlist's playback state.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position))
            return;

        AudioItem audioItem = currentPlaylist.getItem(position);
        if (audioItem != null)
            menu.setHeaderTitle(audioItem.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            boolean isCurrent = true;

            // Remote item with no local file and no local copy in the cache: choices follow the
            // uri's cache status.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                    !audioCacheService.hasLocalFile(audioItem.uri))
            {
                if (downloadEnabled)
                {
                    CacheItem.CacheStatus status;
                    // Download is offered unless the uri is queued, downloading, downloaded or
                    // playing; download-and-play is also left out while the uri is streaming.
                    boolean canDownload = audioCacheService != null &&
                            (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload)
                    {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService != null &&
                        audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                CacheItem.CacheStatus streamStatus;
                // Stream is offered unless the uri is already streaming, downloading, downloaded
                // or playing.
                boolean canStream = audioCacheService != null &&
                        (streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        streamStatus != CacheItem.CacheStatus.PLAYING;
                if (canStream)
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);

                // isCurrent stays true only when the service plays this playlist and the position
                // is the current one, so audioService is non-null wherever isCurrent is true.
                if (!(audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) ||
                        !currentPlaylist.isCurrentIndex(position))
                    isCurrent = false;

                if (isCurrent && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);

                // Stop needs the current track to be playing or paused; rewind needs a position
                // above 0, or on any other row saved progress above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            else
            {
                if (!(audioService != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist())) ||
                        !currentPlaylist.isCurrentIndex(position))
                    isCurrent = false;

                // This branch reads state from the playlist rather than the service, so Preparing
                // also earns a pause entry.
                AudioService.PlaybackState state = currentPlaylist.playbackState;

                // Play is offered unless this row is the current one and already Playing.
                if (!isCurrent || state != AudioService.PlaybackState.Playing)
                    menu.add(15, position, 0, R.string.audio_context_menu_play);

                if (isCurrent)
                {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0)
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);

                // Delete appears only when the cache holds a local file for the uri.
                if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected boolean isHomeActivity()
    {

        return false;
    }

    @Override
    public String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24803_activity_title);
    }

    @Override
    protected boolean shouldShowAds()
    {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds()
    {
        super.loadAds();

        // Adds the banner into contentAdLayout after the superclass has loaded its ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If the
     * permission is now held and a request is pending, the flow moves on to the storage
     * permission; otherwise the pending request is dropped. Every code still reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingType != -1) && (pendingTrackIndex != -1))
                {
                    requestWriteStoragePermission(pendingType, pendingTrackIndex);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and starts its current track, or
     * track 0 without a playlist; pause and stop send the service's own actions. Prev and next go
     * to the service only when it plays this playlist; otherwise they move the playlist's current
     * index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24803");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (currentPlaylist != null)
                {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast
                // naming the new mode; with no playlist the mode counts as OFF, so a tap selects
                // ONE_TRACK.
                Playlist.RepeatMode currentMode = (currentPlaylist != null) ?
                        currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentMode)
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
            }
        }
    }

    /**
     * Item id is the row position and group id the action, as set in onCreateItemContextMenu.
     * Position -1 and unknown groups go to the superclass; handled actions return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        int type = item.getGroupId();
        Intent intent;

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (type)
        {
            // Download and play: the download carries a PendingIntent that starts this track in
            // AudioService when it fires. A bound cache service gets it directly; otherwise a
            // DOWNLOAD intent with the uri, the autoplay flag and the PendingIntent starts the
            // service. Non-remote items and live streams are ignored.
            case 11:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = buildPlayPendingIntent(this,
                                currentPlaylist, position, audioItem.title, requestCode);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownloadWithAutoplay(
                                        audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(cacheIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24803");
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Download only: the same two paths as download-and-play, with autoplay false.
            case 12:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel needs the bound cache service; without it this choice does nothing.
            case 13:
                if (currentPlaylist != null && audioCacheService != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Stream (14) and play (15) both go through playTrack.
            case 14:
            case 15:
                playTrack(position);
                Analytics.logEvent("Podcast", "Play", "Podcast24803");
                break;

            // Pause and stop act only on the current track of the playlist the service is playing;
            // any other row is ignored.
            case 16:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null &&
                        currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(position))
                {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewind: for the current track of the playing playlist the service seeks to 0 and
            // saved progress is cleared; for any other row only the saved progress is cleared,
            // which needs the cache service. The list is redrawn when either happened.
            case 18:
                if (audioService != null && currentPlaylist != null)
                {
                    boolean updateProgress = false;

                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);

                        updateProgress = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        updateProgress = true;
                    }

                    if (updateProgress)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Sound actions 1 to 3 run only when their flag allows. With write-settings access
            // they go on to the storage permission step; without it to the write-settings step,
            // which returns to the storage step through onActivityResult.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestWriteStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestWriteStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestWriteStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;


            // Track info: stores the item and shows the progress dialog (id 3), whose
            // onPrepareDialog starts the fetch. A missing item returns true without showing
            // anything.
            case 6:
                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(position);

                    if (audioItem != null)
                        gettingTrackInfoItem = audioItem;
                    else
                        return true;

                    showDialog(3);
                }
                break;

            // Shares one row: describeItem builds the text, which goes out as a plain-text
            // ACTION_SEND; toasts report a missing item or playlist.
            case 4:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    String message = "";

                    if (currentPlaylist != null)
                    {
                        AudioItem shareItem = currentPlaylist.getItem(position);
                        if (shareItem != null)
                        {
                            message = describeItem(shareItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Applies the mode to the service and playlist, stores its name under REPEAT_MODE in a named
     * preferences file and shows the message when given. The Toast is created once and reused, so
     * quick successive taps replace its text instead of queueing toasts; menu callers pass null to
     * skip it.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (currentPlaylist != null)
            currentPlaylist.repeatMode = newMode;

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Restores track-info and refresh state, reads an autoplay track from the launch intent and
     * then obtains the playlist. With the manager idle, an expandable playlist is loaded from its
     * saved file and the receiver sets up the adapter, while a fixed one is built straight from
     * the resource arrays. With the manager busy, only the refresh flags are restored and progress
     * shows when it is expanding; its pending broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;
        boolean justInCase = false;

        setActivityTitle(R.string.Podcast24803_activity_title);

        // The recycler and its layout manager must exist before setupAdapter and
        // restoreListPosition use them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null)
        {
            showingTrackInfo = (savedInstanceState.getBoolean("ShowingTrackInfo"));
            // justInCase becomes true when a track-info dialog was showing or a fetch was in
            // progress, which makes the load below pass 0 instead of ONE_DAY.
            justInCase = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                justInCase = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                showStatusText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }

        intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast24803_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast24803_track_types, R.array.Podcast24803_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The load result arrives through PlaylistManagerReceiver, which builds the
                // adapter.
                loadPlaylist((!showingTrackInfo && !justInCase) ? ONE_DAY : 0);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24803/podcast_playlist_407387_214224_24803";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Podcast24803_track_files, R.array.Podcast24803_track_titles,
                        R.array.Podcast24803_track_descriptions, R.array.Podcast24803_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803_Episode";

                currentPlaylist = resourceBuilder.build();

                setupAdapter();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability; a recreated activity keeps the values
            // restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast24803_track_types, R.array.Podcast24803_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast24803_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Id 2 is the track-info dialog, inflated once and refilled by onPrepareDialog; its OK and its
     * cancel both clear showingTrackInfo. Id 3 is the indeterminate progress dialog; cancelling it
     * cancels the running task and removes the dialog so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            showingTrackInfo = false;
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh item stays only when
     * needRefreshAction is set, and a refresh requested before the menu existed starts its
     * indicator here; otherwise refreshItem is cleared so startRefreshProgress defers.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareEpisodeItem = menu.findItem(R.id.share);
            if (shareEpisodeItem != null)
            {
                shareEpisodeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareEpisodeItem != null)
                {
                    shareEpisodeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareEpisodeItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Contents of the track-info dialog: filled by showTrackInfoLoading, read by onPrepareDialog,
     * and carried through onSaveInstanceState and onCreate so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; when non-null at save time it makes onCreate treat the
     * state as a fetch in progress.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from any thread is seen by the UI thread; a live-stream uri equal to it
     * is not fetched again.
     */
    volatile String lastBadHtml;

    /**
     * Cancels any running info task and drops the service reference before the activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled items leave result false, which lets the superclass try them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        boolean result = true;

        switch (item.getItemId())
        {
            case R.id.preferences:
                {
                    Intent intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.goto_current_track:
                {
                    // Opens the current track only when the service plays this playlist and it has
                    // a current index; otherwise a toast says there is no current track.
                    boolean shown = false;
                    if (currentPlaylist != null && audioService != null)
                    {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        int index = currentPlaylist.getCurrentIndex();
                        if (samePlaylist && index != -1)
                        {
                            Intent intent = new Intent(this, Podcast24803_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", index);
                            Podcast24803_PlaylistManager.setCurrentPlaylist(currentPlaylist);
                            startActivity(intent);
                            shown = true;
                        }
                    }
                    if (!shown)
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The scroll position is saved first, so setupAdapter restores it when the refreshed
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24803");
                break;

            case R.id.share:
                {
                    Intent shareIntent = null;
                    String message = "";
                    AudioItem currentItem;

                    // With an active service, the message is its now-playing text, unless that is
                    // the no_track placeholder, followed by the current item's uri; otherwise the
                    // playlist's current item is described. The app name is the fallback when both
                    // give nothing.
                    if (audioService != null && audioService.isActive())
                    {
                        String trackName = audioService.getNowPlayingText();
                        if (trackName != null && trackName.length() > 0 &&
                                !trackName.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, trackName);
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (message.length() > 0)
                                message += " ";
                            message += currentItem.uri;
                        }
                    }
                    else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                    {
                        currentItem = currentPlaylist.getCurrentItem();
                        message = describeItem(currentItem);
                    }

                    if (message.length() == 0)
                        message = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Menu repeat choices set the mode without a toast and fall through to the superclass
            // when there is no playlist.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    result = false;
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    result = false;
                break;

            // Shuffle choices are not handled here and go to the superclass.
            case R.id.shuffle_mode_on:
                {
                }
                result = false;
                break;

            case R.id.shuffle_mode_off:
                {
                }
                result = false;
                break;

            default:
                result = false;
                break;

        }
        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the list position on every pause and clears the configuration-change flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * views, hiding the heading, rule and text of each empty section. For id 3 it starts the fetch
     * that fits the item: Downloader for live streams, AssetInfoTask for bundled assets and
     * RemoteInfoTask otherwise, each reporting back through showTrackInfoLoading.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText, artistText, albumText, yearText, shoutcastText, descriptionText;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
                    }

                    View artistHeading, artistLine;
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading, albumLine;
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading, yearLine;
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading, shoutcastLine;
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading, descriptionLine;
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted rather than run at once, so the saved offset is applied after
                            // the new text has been laid out.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            AudioItem itemToGet = gettingTrackInfoItem;

            if (itemToGet != null)
            {
                if (itemToGet.type.isLiveStream())
                {
                    // A uri equal to lastBadHtml is not fetched again. The dialog is shown with
                    // TrackInfo2.empty(), which leaves out the listener statistics.
                    if (isNewHtml(itemToGet.uri))
                    {
                        final AudioItem fItem = itemToGet;
                        gettingTrackInfoItem = fItem;
                        final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfoLoading(fItem, info);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                            }
                        };

                        Downloader downloader = new Downloader(trackInfoListener);
                        trackInfoTask = downloader;
                        downloader.execute(fItem.uri);
                    }
                    else
                    {
                        showTrackInfoLoading(itemToGet, TrackInfo2.empty());
                    }
                }
                else // !itemToGet.live
                {
                    final AudioItem fItem = itemToGet;
                    gettingTrackInfoItem = fItem;

                    final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackInfo2 info)
                        {
                            showTrackInfoLoading(fItem, info);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                        }
                    };

                    // Asset paths are prefixed with the playlist folder when it is non-empty:
                    // folder "a" and uri "b.mp3" open "a/b.mp3".
                    if (fItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = fItem.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String fullPath = (folder != null && !"".equals(folder)) ?
                                    (folder + "/" + uri) : uri;
                            task.execute(getAssets().openFd(fullPath));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened the dialog still appears, with null
                            // info, so only the title and description show.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (uiHandler == null)
                                return;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoLoading(fItem, null);
                                }
                            });
                        }
                    }
                    else // !fItem.isAsset()
                    {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(fItem.uri);
                    }
                }
            }
            else
            {
                // No item to fetch: the task fields are cleared on the UI thread.
                if (uiHandler == null)
                    return;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                    }
                });
            }
        }
    }

    /**
     * Go-to-current-track is visible only when the service plays this playlist and that playlist
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean isPlaylistCurrent = false;

        MenuItem gotoTrack = menu.findItem(R.id.goto_current_track);
        if (gotoTrack != null)
        {
            if (currentPlaylist != null && audioService != null)
            {
                isPlaylistCurrent = currentPlaylist.isSamePlaylist(
                        audioService.getPlaylist());
                int index = currentPlaylist.getCurrentIndex();
                if (!isPlaylistCurrent || index == -1)
                    isPlaylistCurrent = false;
            }
            gotoTrack.setVisible(isPlaylistCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values used by requestWriteStoragePermission. A
     * grant sets the matching sound for pendingTrackIndex; every code, handled or not, ends with
     * the pending state cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists the manager's stored status decides what happens on return:
     * EXPANDED starts a fresh expansion and SAVED a load limited by ONE_DAY; other statuses do
     * nothing. Ads are reset first.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus status =
                    Podcast24803_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(ONE_DAY);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info contents and flags under the keys onCreate reads back. The scroll
     * offset is written only while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service (or, if already bound, re-merges
     * the cache file) and registers four local receivers. The flag and null checks keep repeated
     * onStart calls from double-binding or double-registering; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        Intent intent;

        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;

            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here; playTrack starts it when a track plays.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;

            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well keeps it running beyond this binding.
            startService(intent);

            // BIND_IMPORTANT asks the system to treat the service as important as this foreground
            // client.
            bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the status task, unbinds both services, detaches the cache from the
     * adapter, asks the cache service to save, unregisters the receivers, drops cached views and
     * stops the refresh indicator.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast24803_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        if (adapter != null)
        {
            // Detach the existing adapter from the service
            adapter.setCache((CacheSnapshot) null);
        }

        // Requested before unbinding, while audioCacheService still holds the bound instance.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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

        trackTitleView = null;
        seekBar = null;

        collapseRefreshItem();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Hands a freshly loaded playlist to the audio service, keeping the
     * currently playing track selected if the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();

                // Callers assign currentPlaylist to this same playlist beforehand, so this
                // compares the service's list with the new one. When they differ but describe the
                // same playlist, the current index is carried over; when the service plays a
                // different playlist the method returns without handing it this one.
                if (!serviceList.matches(currentPlaylist))
                {
                    // Try to find the playing track in the new playlist.
                    if (!serviceList.isSamePlaylist(playlist))
                        return;

                    // The service's index is kept if the new playlist has the same item there;
                    // otherwise the item is searched by identity, then by uri. Example: the
                    // service is on index 3 but the new playlist holds that item at 5, so indexOf
                    // gives 5.
                    int newCurrentIndex = serviceList.getCurrentIndex();

                    if (newCurrentIndex == -1 ||
                            !AudioItem.areSame(
                                    playlist.getItem(newCurrentIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newCurrentIndex = playlist.indexOf(item);
                            if (newCurrentIndex == -1)
                                newCurrentIndex = playlist.indexOfUri(item.uri);
                        }
                        else
                            newCurrentIndex = -1;
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it is.
                    if (playlist.isValidIndex(newCurrentIndex))
                        playlist.setCurrentIndex(newCurrentIndex);
                }

                // Synchronize state between service and new playlist
                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Copies the service position into the seek bar and time text, then reposts itself every
     * UPDATE_PLAYER_MS while the service is playing; a -1 position shows 0:00. It stops once
     * playback stops, or when audioService or seekBar is null (onStop clears seekBar).
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
                return;

            int pos = audioService.getPosition();

            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setTimeText(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, UPDATE_PLAYER_MS);
        }
    };

    /**
     * Each run applies blinkVisible to the time text and then inverts it, so successive runs
     * alternate visible and invisible.
     */
    private BlinkTimer progressHider =
            new BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    if (timeCurrentView == null)
                        return;

                    timeCurrentView.setVisibility(blinkVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            });

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and,
     * when a service is connected, with what it is playing. doInBackground reads the activity's
     * fields from a worker thread and returns whether any record changed; onPostExecute then
     * redraws the list. Cancellation is checked before each item.
     */
    final class CacheStatusTask
            extends AsyncTask
    {
        public CacheStatusTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean haveChange = false;
            // A local copy keeps the loop on one instance even if the field changes meanwhile.
            final AudioCacheService audioCacheService = Podcast24803.this.audioCacheService;

            if (currentPlaylist == null || audioCacheService == null)
                return false;

            // With keepCache false (no external storage) every cached file counts as missing;
            // resumeQueued allows queued downloads to be restarted.
            boolean keepCache = StorageUtils.isExternalStorageAvailable();
            boolean resumeQueued = StorageUtils.isDownloadAllowed();

            // Bring the cache states in line with the files and the player
            if (audioService != null)
            {
                boolean playing = currentPlaylist.isSamePlaylist(
                        audioService.getPlaylist());

                // When the service plays another playlist, items are compared against
                // AudioItem.empty() instead of its current item.
                AudioItem currentItem = (playing) ?
                        audioService.getCurrentItem() : AudioItem.empty();

                int size = currentPlaylist.size();

                for (int trackIndex = 0; trackIndex < size; trackIndex++)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = currentPlaylist.getItem(trackIndex);
                    if (item == null)
                        continue;

                    String uri = item.uri;

                    boolean isCurrent = item.isSameAs(currentItem);

                    if (audioCacheService.isCached(uri))
                    {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        boolean available = false;

                        // A record marked available whose file is gone, or whose storage is
                        // unavailable, is marked unavailable.
                        if (cacheItem.available)
                        {
                            if (keepCache && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists())
                                available = true;
                            if (!available)
                            {
                                audioCacheService.setAvailable(uri, false);
                                haveChange = true;
                            }
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            // A DOWNLOADED record not yet marked available becomes available when
                            // its file exists; otherwise it drops back to NONE.
                            if (keepCache && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists())
                                available = true;

                            if (available)
                            {
                                audioCacheService.setAvailable(uri, true);
                            }
                            else
                            {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            haveChange = true;
                        }
                        CacheItem.CacheStatus status = cacheItem.status;

                        // Queued downloads restart when downloads are allowed, for remote non-live
                        // items only. A PLAYING or STREAMING record that is not the service's
                        // current item becomes STOPPED.
                        if (resumeQueued &&
                                status == CacheItem.CacheStatus.QUEUED)
                        {
                            if (item.isRemote() && !item.type.isLiveStream())
                                audioCacheService.startDownload(item.uri, false);
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING ||
                                status == CacheItem.CacheStatus.STREAMING) &&
                                (!playing || !isCurrent))
                        {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                            haveChange = true;
                        }
                    }

                    // The current item's record follows the player: STREAMING or PLAYING while
                    // playing, PAUSED when paused.
                    if (playing && isCurrent)
                    {
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                            else
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                            haveChange = true;
                        }
                        else if (audioService.isPaused())
                        {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                            haveChange = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service only file availability is reconciled; continue skips
                // haveChange for records that need no update.
                int size = currentPlaylist.size();
                for (int trackIndex = 0; trackIndex < size; trackIndex++)
                {
                    if (isCancelled())
                        break;

                    AudioItem item = currentPlaylist.getItem(trackIndex);
                    if (item == null)
                        continue;

                    String uri = item.uri;

                    if (audioCacheService.isCached(uri))
                    {
                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        boolean available = false;

                        if (cacheItem.available)
                        {
                            if (keepCache && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists())
                                available = true;
                            if (available)
                                continue;
                            audioCacheService.setAvailable(uri, false);
                        }
                        else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            if (keepCache && audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists())
                                available = true;

                            if (available)
                                audioCacheService.setAvailable(uri, true);
                            else
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                        }
                        else
                            continue;
                        haveChange = true;
                    }
                }
            }

            return haveChange;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * result is the Boolean returned by doInBackground; a cancelled task or an unchanged cache
         * leaves the list alone.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changedResult = (Boolean) result;

            if (!isCancelled() && changedResult)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts: status changes redraw the list, deleting a uri that is
     * in this playlist shows a toast, a LOADED naming either cache file re-runs CacheStatusTask
     * and redraws, and an error with text shows a toast.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (currentPlaylist != null)
                    {
                        currentPlaylist.indexOfUri(uri);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (currentPlaylist != null)
                    {
                        int trackIndex = currentPlaylist.indexOfUri(uri);
                        if (trackIndex != -1)
                        {
                            Toast.makeText(Podcast24803.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String dataName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (dataName != null && (dataName.equals("audio_cache.dat") ||
                        dataName.equals(CACHE_FILENAME)))
                {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null)
                        cacheStatusTask.execute();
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
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast24803.this,
                            errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * list, position changes move the seek bar and time text, and errors replace the status text.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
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
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    showStatusText(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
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

    /**
     * Receives the manager's results. Loaded and expanded playlists both replace currentPlaylist
     * with repeat OFF and the default shuffle, sync with the service and rebuild the adapter; a
     * loaded one is saved again and an expanded one also stops the refresh indicator. A playlist
     * that was not loaded is rebuilt by expanding, and an ERROR_EXPANDING status stops the
     * indicator.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist result;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // wasPlaying is taken before currentPlaylist is replaced: true when the service
                // has no playlist or holds the old one. In that case the service is handed the new
                // playlist below, even when syncServicePlaylist returned early.
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(
                                        currentPlaylist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                result = Podcast24803_PlaylistManager.getCurrentPlaylist();

                if (result != null)
                {
                    // Transfer state to newly-created playlist

                    currentPlaylist = result;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    setupAdapter();
                    // Written back to PLAYLIST_FILENAME right after loading.
                    savePlaylist();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When the saved playlist is not loaded, expansion from the resource arrays
                // rebuilds it.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean wasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(
                                        currentPlaylist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                result = Podcast24803_PlaylistManager.getCurrentPlaylist();

                if (result != null)
                {
                    // Transfer state to newly-created playlist
                    currentPlaylist = result;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    setupAdapter();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                collapseRefreshItem();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24803.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
