/*
 * Shows one podcast's episode list and controls playback and downloads for it through two bound
 * services, an audio player service and an audio cache service. The playlist is built from
 * resource arrays right away in onCreate, or, when the arrays describe an expandable list, it
 * comes from a playlist manager service that loads, expands and saves it in the background and
 * reports back through local broadcasts. onStart binds both services and registers four local
 * receivers, and onStop saves, unbinds and unregisters them, so service references are only usable
 * between those two calls. A background cache-status task checks each episode's cache record
 * against the files on disk and against what the player is doing, and the list is redrawn whenever
 * a record changes. Context-menu group ids link the menu entries built for an episode to the code
 * that handles them.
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

public class Podcast24911
        extends AndromoActivity
        implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Static, so every instance reads the same value. It controls whether the download and
     * download-and-play entries are offered in an episode's context menu.
     */
    private static boolean cacheActionsEnabled = true;
    /**
     * A single static gate shared by all instances. shouldShowAds asks it whether ads may be shown
     * on this screen.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Set in onCreate. onStart uses it to register the receivers and onStop uses it to unregister
     * them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is null while its receiver is not registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null, so a receiver is never registered twice.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the track arrays describe a playlist that the manager service must expand. This
     * decides whether onCreate loads the list through the manager or builds it at once, whether
     * onStop saves it, and whether onRestart reloads it. It is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once the audio service connects or once the adapter is set
     * up with a service present. It is cleared after that attempt.
     */
    private boolean playFirstOnConnect;

    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the track info dialog is meant to be on screen. It is saved and restored with the
     * instance state, and while it is set a recreated activity loads the playlist with a zero age
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo text fields hold what the track info dialog shows. setTrackInfo fills them,
     * and they survive recreation through the instance bundle. In onPrepareDialog a null or empty
     * field hides its heading, its divider line and its text view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description. It is read from the live view when state
     * is saved and reapplied after layout when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null from the moment the info action is
     * chosen until the result is shown or cancelled. It is saved in the bundle, so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The metadata fetch currently running. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before a metadata fetch. When the two are equal, no
     * download is started and the dialog opens with empty metadata.
     */
    volatile String lastBadHtml;

    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once it finds the item. It is saved across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu. When it is false, onCreateOptionsMenu
     * removes the item and drops the reference to it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this screen shows. It can be replaced by the manager's loaded playlist. When the
     * service already plays the same list, the service's own object is used, so both sides share
     * one current index and playback state.
     */
    private Playlist playlist;
    private CacheSnapshot pendingCacheData;

    /**
     * Last text put in the track title view. It is kept so it can be saved in the bundle and shown
     * again after recreation.
     */
    private String statusText;
    private int lastRequestedPosition;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
     * Whichever path tries to play it first resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex;
    private int displayRotation;
    /**
     * Play mode read from the preferences on each onStart. Intents and service calls in this class
     * still pass player type 2.
     */
    private PlayMode playerType;

    /**
     * One toast reused for repeat-mode messages, so a new message replaces the old one instead of
     * queuing behind it.
     */
    private Toast toast;

    private int primaryColor;
    private int secondaryColor;

    private BlinkTimer blinkTimer;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Passed to AppUtils.getAppName when a share message needs the app's name as a fallback.
     */
    int shareTrackId = -1;

    /**
     * Together with pendingPermissionTrack, remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which track are waiting while a dialog, a system screen or a
     * permission prompt is open. -1 in both means nothing is pending, and every exit path puts
     * both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Started means a bind has been requested and bound means the connection has arrived. onStart
     * binds only when both are false, so repeated starts do not stack bindings. onStop clears both
     * after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarted;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Same requested/connected pair as above, for the cache service, plus the status task
     * currently running. A new task replaces the field each time, because an AsyncTask can execute
     * only once.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private CacheStatusTask cacheStatusTask;

    /**
     * The three flags gate context-menu groups 1, 2 and 3. A selection in those groups does
     * nothing while its flag is false.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;

    /**
     * shareEnabled adds the share entry to every episode context menu and allows its handler to
     * run. shareMenuVisible decides whether the toolbar share item is shown as an action or
     * removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeVisibleToggle;

    /**
     * Created with the activity, so it posts onto the looper of the thread that builds the
     * activity. Fetch callbacks use it to reach the dialog methods.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the audio service once the bind from onStart or playTrack connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is taken from the binder's reference and checked for null below before
            // it is used.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks takes this screen's playlist. If the service
                // already holds the same playlist, this screen adopts the service's object, so the
                // adapter shows the live index and state. A different non-empty playlist in the
                // service is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Player state is now known, so cache records can be matched against it.
                cacheStatusTask = new CacheStatusTask();

                if (cacheStatusTask != null)
                    cacheStatusTask.execute();

                // A pending autoplay index wins over playFirstOnConnect, and both are cleared once
                // used. Neither runs when the playlist or the service is missing.
                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // onPrepareOptionsMenu depends on the service and the playlist, so the menu is rebuilt
            // to show or hide the go-to-current-track item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its last value until onDestroy
            // sets it to null.
            audioServiceBound = false;
        }
    };

    /**
     * Receives the cache service after onStart starts and binds it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this podcast's own cache file is
            // merged into it. When either file reports LOADED, AudioCacheServiceReceiver runs
            // another status pass.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24911_cache.dat");

            // The player is marked active again only when it is playing this screen's playlist.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                audioService.setActive(true);
            }

            // The adapter reads each row's download state from the cache service, so it receives
            // the service as soon as the service is available.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache(audioCacheService);

            cacheStatusTask = new CacheStatusTask();

            if (cacheStatusTask != null)
                cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The adapter's cache is cleared so rows stop reading a service that is no longer
            // connected.
            cacheBound = false;
            pendingCacheData = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    // Keeps the seek bar and elapsed time in step with the player while it plays
    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getPosition();

                // -1 stands for no known position. The bar is still set to it, and the clock shows
                // 0:00 instead of a formatted time.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Schedules itself again one second later, but only while the player is playing.
                // After a pause or stop the updates end until something posts the runnable again.
                if (audioService.isPlaying())
                    seekBar.postDelayed(seekBarUpdater, 1000L);
            }
        }
    };

    /**
     * Runs in the background and returns a Boolean that says whether any cache record was
     * rewritten. onPostExecute redraws the list only in that case. Each run makes the per-item
     * checks against the cache service for every playlist entry, and stops early if cancelled.
     */
    final class CacheStatusTask
            extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Copies the field into a local, so a null assignment to the field during this pass
            // does not change the reference the loop uses.
            AudioCacheService audioCacheService = Podcast24911.this.audioCacheService;
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null))
            {
                // Files only count as present while external storage is available. Queued
                // downloads only resume when downloads are allowed.
                boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                boolean downloadsEnabled = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    // When the service plays another playlist, the comparison uses an empty item,
                    // so no entry in this list is treated as the one playing.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem = (samePlaylist)
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean itemIsPlaying = item.isSameAs(audioItem);

                            if (audioCacheService.isCached(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // An available record whose file is gone, or whose storage is
                                // unavailable, is marked unavailable. A DOWNLOADED record that is
                                // not marked available becomes available again if its file exists,
                                // and otherwise falls back to NONE. Example: a deleted file flips
                                // available to false and sets changed.
                                if (cacheItem.available)
                                {
                                    if (!(keepDownloads && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setAvailable(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    if (keepDownloads && isCachedFilePresent(cacheItem.fileName))
                                        audioCacheService.setAvailable(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);

                                    changed = true;
                                }

                                // A QUEUED entry restarts its download if downloads are allowed
                                // and the item is downloadable and not a live stream. A PLAYING or
                                // STREAMING record for anything other than the current item of
                                // this playlist becomes STOPPED, so the list never shows two
                                // tracks as playing.
                                CacheItem.CacheStatus status = cacheItem.status;

                                if (downloadsEnabled &&
                                        (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                        audioCacheService.startDownload(item.uri, false);
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING))
                                        && ((!samePlaylist) || (!itemIsPlaying)))
                                {
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the track the service is on, the record follows the player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. A
                            // stopped player leaves the record as it is.
                            if (samePlaylist && itemIsPlaying)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(
                                                url,
                                                CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(
                                                url,
                                                CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(
                                            url,
                                            CacheItem.CacheStatus.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();

                    for (int i = 0; (i < count) && (!isCancelled()); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item == null)
                            continue;

                        String url = item.uri;

                        if (audioCacheService.isCached(url))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(url);

                            if (cacheItem.available)
                            {
                                if (keepDownloads && isCachedFilePresent(cacheItem.fileName))
                                    continue;

                                audioCacheService.setAvailable(url, false);
                            }
                            else
                            {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    continue;

                                if (keepDownloads && isCachedFilePresent(cacheItem.fileName))
                                    audioCacheService.setAvailable(url, true);
                                else
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                            }

                            // Reached only after a record was rewritten. Entries that needed no
                            // change skip past this line with continue.
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object value)
        {
            // doInBackground returns a Boolean on every path, so this unboxing has a value.
            boolean changed = (Boolean)value;

            // The redraw is skipped when the task was cancelled, when nothing changed, or when the
            // list view is gone.
            if ((!isCancelled()) && changed && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    /**
     * -1 in autoPlayIndex and displayRotation stands for "not set". Service flags start false so
     * that the first onStart binds both services.
     */
    public Podcast24911()
    {
        playFirstOnConnect = false;

        autoPlayIndex = -1;
        displayRotation = -1;
        playerType = PlayMode.STREAM;

        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;

        // Each tick flips the elapsed-time view between visible and invisible, which makes it
        // blink. It does nothing until the view has been looked up.
        blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility((timeVisibleToggle)
                            ? View.VISIBLE
                            : View.INVISIBLE);

                    timeVisibleToggle = !timeVisibleToggle;
                }
            }
        });

        audioServiceBound = false;
        audioServiceStarted = false;
        cacheBound = false;
        cacheStarted = false;

        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;

        timeVisibleToggle = false;
    }

    /**
     * Wraps a play intent for AudioService in a PendingIntent that starts the service. It is used
     * as the autoplay callback for download-and-play. With flags 0, a matching existing
     * PendingIntent with the same request code is returned unchanged, so callers pass a fresh code
     * from RequestCodes.next().
     */
    static PendingIntent createServicePendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title,
            int requestCode)
    {
        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, trackIndex, title),
                flags);

        return pendingIntent;
    }

    /**
     * Builds a PLAY intent for the audio service. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, an optional title, and a
     * PendingIntent wrapping the manager's load intent for this podcast's saved playlist file.
     */
    private static Intent createPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title)
    {
        Intent playIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            String playlistId = playlist.id;

            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlistId);
        }

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24911_PlaylistManager.getActionPrefix());

        // A null or empty title is not added, so the extra is present only when it has content.
        if ((title != null) && !title.isEmpty())
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        Intent intent = Podcast24911_PlaylistManager.createLoadIntent(
                context,
                "Podcast24911_playlist.json");

        // Each call draws a new request code, so this nested PendingIntent does not match one made
        // by an earlier call.
        playIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        RequestCodes.next(),
                        intent,
                        0));
        return playIntent;
    }

    /**
     * Builds share text as title, an optional bracket of artist, album and formatted date, then
     * the uri, all wrapped in the listening_to string. Example: title "Talk", artist "Smith",
     * album "Sunday", no date gives "Talk (Smith, Sunday) " followed by the uri. With no title
     * only the uri is used, and a null item gives an empty title.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            title = audioItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveDate = ((date != null) && (date.length() > 0));

                // The bracket is added only when at least one of the three parts exists. Parts are
                // joined with ", ", and a date alone appears without a leading comma.
                if (haveArtist || haveAlbum || haveDate)
                {
                    title += " (";

                    if (haveArtist)
                    {
                        title += artist;

                        if (haveAlbum)
                            title += ", " + album;

                        if (haveDate)
                        {
                            // Dates are shown with FORMAT_SHOW_DATE and FORMAT_ABBREV_ALL, which
                            // gives the date only, with month and weekday names abbreviated for
                            // the device locale.
                            Date d = DateParser.parse(date);

                            title += ", " + DateUtils.formatDateTime(
                                    this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;

                        if (haveDate)
                        {
                            Date d = DateParser.parse(date);

                            title += ", " + DateUtils.formatDateTime(
                                    this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (haveDate)
                        {
                            Date d = DateParser.parse(date);

                            title += DateUtils.formatDateTime(
                                    this,
                                    d.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                title += audioItem.uri;
            }
            else
            {
                title = "";

                String url = audioItem.uri;

                if ((url != null) && (url.length() > 0))
                    title = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Asks the playlist manager to load this podcast's saved playlist JSON, passing an age limit.
     * onCreate passes 0 while the info dialog is being restored and one day otherwise, and
     * onRestart passes one day. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.action.LOAD",
                null,
                Podcast24911.this,
                Podcast24911_PlaylistManager.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24911_playlist.json");

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back or
     * an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Collapses the refresh item's action view and clears the pending-spinner flag, so a later
     * menu rebuild does not start the spinner again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    /**
     * Called by the fetch listeners. The task and pending item are cleared first, so saved state
     * does not ask for the fetch again. The dialog work is posted through the handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so its next showDialog
                    // builds a fresh one. The info dialog then shows from the top with the new
                    // fields.
                    removeDialog(DID_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DID_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and the optional stream metadata. Artist, album and
     * year are always cleared here, so onPrepareDialog hides those sections. Example: a song title
     * "Live Hour" makes the title the item title, two line breaks, then "Live Hour".
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata)
    {
        String shoutcastInfo;

        // Metadata equal to the shared empty instance is treated like null. Only real metadata
        // produces the five status lines for online state, listeners, peak, maximum and bitrate.
        if ((metadata != null) && (metadata != TrackInfo2.empty()))
        {
            String endLine = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + endLine + endLine + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            shoutcastInfo = getString(
                    (metadata.online != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + endLine
                    + getString(
                    R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)
                    + endLine
                    + getString(
                    R.string.metadata_peak_listeners,
                    metadata.peakListeners)
                    + endLine
                    + getString(
                    R.string.metadata_max_listeners,
                    metadata.maxListeners)
                    + endLine
                    + getString(
                    R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml. A null uri gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * A file counts as present only when the cache service is bound, the name is non-empty, and a
     * file exists at the path the service resolves for it.
     */
    private boolean isCachedFilePresent(String filename)
    {
        AudioCacheService audioCacheService = this.audioCacheService;
        return (audioCacheService != null)
                && (filename != null)
                && (filename.length() > 0)
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Second step of setting a track as a sound: write access to external storage. When access is
     * missing, a rationale dialog or the system prompt is shown, using the type (1 to 3) as the
     * request code answered in onRequestPermissionsResult. When access is granted, the sound is
     * set at once.
     */
    private void requestSetRingtonePermission(final int type, final int position)
    {
        pendingPermissionCode = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(
                Podcast24911.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The system reports whether the user declined before. In that case the explanation
            // dialog comes first, and only OK leads on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Podcast24911.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast24911.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Podcast24911.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Request codes and sound types differ for the alarm: code 3 becomes sound type 4,
            // which getSoundTypeName maps to the alarm string. Codes 1 and 2 pass through
            // unchanged.
            switch (type)
            {
                case 1:
                    setItemAsSound(position, 1);
                    break;

                case 2:
                    setItemAsSound(position, 2);
                    break;

                case 3:
                    setItemAsSound(position, 4);
                    break;

                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Finds the title view on first use and keeps it. playTrack and onStop clear it so it is
     * looked up again.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * First step when the app may not change system settings. It explains why, then opens the
     * system write-settings screen for this app with request code 50. onActivityResult picks the
     * flow up from there using the remembered type and track.
     */
    private void requestWriteSettingsPermission(final int type, final int position)
    {
        pendingPermissionCode = type;
        pendingPermissionTrack = position;

        final DialogInterface.OnClickListener dialogListener =
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                            }
                            break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                dialogListener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and a ringtone only on a device with a phone radio. Any failure shows a
     * toast. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setItemAsSound(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(position))
                        ? playlist.getItem(position)
                        : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularService() && (type == 1))
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the index current in the local playlist, hands the playlist to the service, and starts
     * a PLAY intent for that index. If the cache service has saved progress (0 or more), the
     * intent also carries a seek position. Nothing is sent when the adapter has no item at that
     * index or when the service is missing.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            trackItem = (AudioItem)adapter.getItem(trackIndex);

        if ((trackItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null)
            {
                int position = audioCacheService.getProgress(trackItem.uri);

                if (position >= 0)
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            }

            startService(playIntent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleView = null;

            // If the service is not connected yet, the same play intent is used to bind it, and
            // the connection callback then fills audioService.
            if (!audioServiceBound)
            {
                audioServiceStarted = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Accepts 1 (ringtone), 2 (notification) and 4 (alarm) and throws for anything else. Callers
     * therefore turn permission code 3 into 4 before calling.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;

        switch (type)
        {
            case 1:
                resourceId = R.string.ringtone;
                break;

            case 2:
                resourceId = R.string.notification_sound;
                break;

            case 4:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Creates the adapter the first time and updates the playlist and cache of an existing one
     * after that, then restores the saved scroll row. A pending autoplay runs only when the
     * service is active, or is paused on another playlist. The index is cleared either way, for
     * example index 2 with an idle service is dropped without playing.
     */
    private void setUpAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast24911));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isActive()) ||
                        ((audioService.isPaused() && (!samePlaylist))))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            }
            else if (playFirstOnConnect)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isActive()) ||
                        ((audioService.isPaused() && (!samePlaylist))))
                    playTrack(0);
            }
            else
                return;

            // Cleared after the attempt, whether or not the track was started.
            playFirstOnConnect = false;
        }
    }

    /**
     * Supplies the shuffle mode that onCreate, refreshPlaylist and the playlist receiver stamp
     * onto every playlist they build or receive.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;

        if (playOrder == null)
        {
            if (playlist != null)
                playOrder = playlist.shuffleMode;
            else if (audioService != null)
                playOrder = audioService.getShuffleMode();
            else
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Reads the row index saved by saveListPosition from this activity's private preferences,
     * defaulting to 0, and scrolls there.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's playback state name and
     * current index. When no row is fully visible, for example a single row taller than the
     * screen, the index becomes 0. commit writes before returning.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        String stateName = playlist.playbackState.name();

                        editor.putString("playerState", stateName);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service holds the same playlist. The receivers and
     * the previous/next buttons use it to decide whether the service or the local list handles the
     * action.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            ok = Settings.System.canWrite(this);

        return ok;
    }

    /**
     * A missing telephony manager counts as having service. Only PHONE_TYPE_NONE, a device with no
     * phone radio, returns false.
     */
    private boolean hasCellularService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it records the
     * request so onCreateOptionsMenu can start the spinner once the menu is built.
     */
    private void startRefreshAnimation()
    {
        boolean pending;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        refreshSpinning = pending;
    }

    /**
     * Applies the mode to the service and the playlist when they exist, and stores its name under
     * REPEAT_MODE in a named shared preferences file. A non-empty message is shown in the reused
     * toast, and null or empty shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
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

    // Hands the freshly loaded playlist to the audio service, keeping its current track in step
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // The steps below move the service's current track into the new list, so the track
                // the service plays keeps its highlight after a reload.
                Playlist.prepare();

                // Runs when the service's playlist does not match the screen's current object. A
                // different playlist ends the method before the handover. For the same playlist,
                // the index is kept if it still points at the service's item. Otherwise the item
                // is searched for by equality, then by uri. Example: a new episode added at the
                // top moves index 3 to 4.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int position = servicePlaylist.getCurrentIndex();

                    if ((position == -1) ||
                            !AudioItem.areSame(
                                    loadedPlaylist.getItem(position),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            position = loadedPlaylist.indexOf(audioItem);

                            if (position == -1)
                                position = loadedPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // An index that is not found (-1) or out of range leaves the loaded list's
                    // current index unchanged.
                    if (loadedPlaylist.isValidIndex(position))
                        loadedPlaylist.setCurrentIndex(position);
                }

                // The loaded list takes the service's playback state, so the menus and rows show
                // the real state.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // The service takes the loaded list even when it had no playlist before.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Opens the episode screen for the tapped row, after any interstitial ad is handled. The
     * playlist is passed through the manager's static holder, not in the intent. Negative
     * positions are ignored.
     */
    @Override // EpisodeListeners.ItemClickListener
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast24911_Episode.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast24911_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(Podcast24911.this, new IntentLauncher(this, intent));
    }

    /**
     * Only records the last requested position. -1 leaves the previous value in place.
     */
    @Override // AndromoActivity
    protected final void applyThemeColors(int position, int duration)
    {
        if (position != -1)
            lastRequestedPosition = position;
    }

    /**
     * Builds the long-press menu. The item id of each entry is the row position, and the group
     * picks the action handled in onContextItemSelected: 11 download and play, 12 download, 13
     * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Everything
     * except share needs a bound cache service.
     */
    @Override // EpisodeListeners.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
            menu.setHeaderTitle(item.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null)
        {
            // Add download options if applicable

            if ((item != null) &&
                    item.isDownloadable() &&
                    (!item.isAsset()) &&
                    (!audioCacheService.hasLocalFile(item.uri)))
            {
                // Add cache actions if enabled

                if (cacheActionsEnabled)
                {
                    boolean canAdd;
                    String url = item.uri;
                    CacheItem.CacheStatus status;

                    if (audioCacheService == null)
                    {
                        canAdd = false;
                    }
                    else
                    {
                        // Downloading is offered only when the record is not already queued,
                        // downloading, downloaded or playing. Download-and-play is also hidden
                        // while the track is streaming.
                        if (((status = audioCacheService.getStatus(url))
                                != CacheItem.CacheStatus.QUEUED) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING))
                        {
                            canAdd = true;
                        }
                        else
                        {
                            canAdd = false;
                        }
                    }

                    if (canAdd)
                    {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(
                                    11,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(
                                12,
                                position,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }

                String url = item.uri;
                boolean isDownloading = (audioCacheService != null) &&
                        (audioCacheService.getStatus(url)
                                == CacheItem.CacheStatus.DOWNLOADING);

                // Cancel appears only while the status is DOWNLOADING.
                if (isDownloading)
                {
                    menu.add(
                            13,
                            position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }

                String itemUri = item.uri;
                boolean canStream;
                CacheItem.CacheStatus cacheStatus;

                if (audioCacheService == null)
                {
                    canStream = false;
                }
                else
                {
                    // Streaming is offered only when the track is not already streaming,
                    // downloading, downloaded or playing.
                    if (((cacheStatus = audioCacheService.getStatus(itemUri))
                            != CacheItem.CacheStatus.STREAMING) &&
                            (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                            (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                            (cacheStatus != CacheItem.CacheStatus.PLAYING))
                    {
                        canStream = true;
                    }
                    else
                        canStream = false;
                }

                if (canStream)
                {
                    menu.add(
                            14,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                }

                // A row is the current track only when the service holds this playlist and the row
                // is its current index.
                boolean samePlaylist = ((audioService != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())));

                boolean currentTrack = (samePlaylist && (playlist.isCurrentIndex(position)));

                // Add playback control options

                if (currentTrack && audioService.isPlaying())
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);

                // Stop appears while the current track plays or is paused, and rewind appears when
                // its position is past 0. A track that is not current gets rewind when the cache
                // service has saved progress above 0 for it.
                if (currentTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(
                            17,
                            position,
                            0,
                            R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                    {
                        menu.add(
                                18,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0)
                {
                    menu.add(
                            18,
                            position,
                            0,
                            R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // Add a play track item to the menu.

                boolean samePlaylist = ((audioService != null)
                        && (playlist.isSamePlaylist(audioService.getPlaylist())));
                boolean currentTrack = (samePlaylist && (playlist.isCurrentIndex(position)));
                // Assets and files already stored locally use the playlist's playback state, which
                // matches the service's once the two lists are synced.
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is hidden only while this row is the current track and playing. Pause
                // appears while playing or preparing, and stop appears in any state other than
                // Stopped.
                if (!currentTrack || (state != AudioService.PlaybackState.Playing))
                    menu.add(15, position, 0, R.string.audio_context_menu_play);

                if (currentTrack)
                {
                    if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    if (state != AudioService.PlaybackState.Stopped)
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                else
                {
                    int playPosition = audioCacheService.getProgress(item.uri);

                    if (playPosition > 0)
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items that have a local file in the cache.
                if ((item != null) && (audioCacheService.hasLocalFile(item.uri)))
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }

        // Add sharing action if enabled

        if (shareEnabled)
        {
            // Added whenever sharing is enabled, including when the cache service is not bound.
            menu.add(
                    4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    // ----------------------------------------------------------------------
    // AndromoActivity
    // ----------------------------------------------------------------------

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
    protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24911_activity_title);
    }

    @Override // AndromoActivity
    protected final boolean shouldShowAds()
    {
        // Ads follow the static gate, queried with the key "none".
        return adHelper.isAllowed(this, "none");
    }

    @Override // AndromoActivity
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        // Loads the banner into the content ad container after the base class loads its own ads.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // ----------------------------------------------------------------------
    // Activity
    // ----------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed and a type and track are still
        // pending, the flow continues to the storage-permission step. Otherwise the pending pair
        // is cleared. The base class still receives every result.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionCode != -1) && (pendingPermissionTrack != -1))
                    requestSetRingtonePermission(pendingPermissionCode, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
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
     * Handles the transport buttons. Play restarts the playlist's current index (0 without a
     * playlist). Pause and stop are forwarded to the service. Previous and next go to the service
     * only when it plays this list; otherwise they just move the local current index and redraw
     * the rows. Repeat cycles through its modes.
     */
    @Override // View.OnClickListener
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed over before the intent, so the index refers to this
                    // list and not to one the service held before.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    int trackIndex;

                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;

                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Podcast24911.this,
                        audioService.getClass());

                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // -- Analytics --------------------------------


                    // -- Analytics --------------------------------

                    Analytics.logEvent(
                            "Podcast",
                            "Play",
                            "Podcast24911");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Podcast24911.this,
                            audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Podcast24911.this,
                            audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Podcast24911.this,
                            audioService.getClass());

                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Podcast24911.this,
                            audioService.getClass());

                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist counts as OFF, so a tap goes to ONE_TRACK, then ALL_TRACKS,
                // then back to OFF, each with its toast. Example: from ONE_TRACK a tap stores
                // ALL_TRACKS and shows repeating_all_songs.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the row position that onCreateItemContextMenu put there, and the group id
     * picks the action. Any handled group returns true. Unknown groups and a -1 id go to the base
     * class.
     */
    @Override // Context
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();

        if (position != -1)
        {
            int groupId = menuItem.getGroupId();

            switch (groupId)
            {
                // Setting a sound first needs permission to change system settings. When that is
                // missing, the settings screen comes first. With it, the flow goes straight to the
                // storage permission. Groups 2 and 3 below follow the same pattern.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestSetRingtonePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestSetRingtonePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestSetRingtonePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;

                // Download without autoplay. When the cache service is not bound, a DOWNLOAD
                // intent starts it with the uri and autoplay off.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream()))
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        item.uri);

                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                            else
                                audioCacheService.startDownload(item.uri, false);
                        }
                    }

                    break;

                // Download-and-play. A PendingIntent that plays this index, with a fresh request
                // code, goes to the cache service as its autoplay callback, either by direct call
                // or inside a DOWNLOAD intent when the service is not bound. Live streams and
                // items that cannot be downloaded are ignored.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream()))
                        {
                            int requestCode = RequestCodes.next();

                            PendingIntent autoPlayIntent = createServicePendingIntent(
                                    this,
                                    playlist,
                                    position,
                                    item.title,
                                    requestCode);

                            if (autoPlayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownloadWithAutoplay(
                                            item.uri,
                                            false,
                                            true,
                                            autoPlayIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            item.uri);

                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                            true);

                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);

                                    startService(intent);
                                }

                                // -- Analytics --------------------------------


                                // -- Analytics --------------------------------

                                Analytics.logEvent(
                                        "Podcast",
                                        "Play",
                                        "Podcast24911");
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Cancelling needs a bound cache service. Without one the selection does nothing.
                case 13:
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem item = playlist.getItem(position);

                            if (item != null)
                                audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;

                // Stream and play both go through playTrack, which resumes from any saved
                // progress.
                case 14:
                case 15:
                    playTrack(position);

                    // -- Analytics --------------------------------


                    // -- Analytics --------------------------------

                    Analytics.logEvent(
                            "Podcast",
                            "Play",
                            "Podcast24911");
                    break;

                // Rewind sends the current track's player to 0 and clears its saved progress. For
                // other tracks only the saved progress is cleared. With no cache service and a
                // track that is not current there is nothing to change, so the redraw is skipped.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = (samePlaylist
                                && (playlist.isCurrentIndex(position)));

                        if (currentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        else
                        {
                            break;
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    break;

                // Pause and stop (the next case) act only on the current track of this playlist.
                // Before the intent is sent, the player is marked active with type 2.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = (samePlaylist
                                && (playlist.isCurrentIndex(position)));

                        if (currentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    Podcast24911.this,
                                    audioService.getClass());

                            startService(pauseIntent);
                        }
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean currentTrack = (samePlaylist
                                && (playlist.isCurrentIndex(position)));

                        if (currentTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    Podcast24911.this,
                                    audioService.getClass());

                            startService(stopIntent);
                        }
                    }

                    break;

                // Deletes the cached copy, directly when bound or through a DELETE intent that
                // starts the cache service.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        item.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;

                // Shares describeTrack's text as plain text. A missing playlist or item shows a
                // toast and starts nothing.
                case 4:
                    if (shareEnabled)
                    {
                        String message = "";
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);

                            if (item != null)
                            {
                                message = describeTrack(item);

                                if (message.length() == 0)
                                {
                                    String title = AppUtils.getAppName(this, shareTrackId);

                                    message = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Only records the item and opens the progress dialog. onPrepareDialog starts the
                // actual fetch.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            pendingTrackInfoItem = item;

                            showDialog(DID_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads any autoplay
     * index, then picks where the playlist comes from. Services are not touched here; onStart
     * binds them.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24911_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needGetTrackInfo = false;

        if (bundle != null)
        {
            needGetTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needGetTrackInfo;
            // Each key must match the one written in onSaveInstanceState, or the value comes back
            // null or false.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");

            // A fetch that was cut short counts as a showing dialog, so the playlist is loaded
            // with a zero age limit.
            if (pendingTrackInfoItem != null)
                needGetTrackInfo = true;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is not already loading: an expandable playlist is loaded in the
        // background, and a fixed one is built from the resource arrays and shown at once. If a
        // load is running, for example after recreation, this screen waits for the manager's
        // broadcast and restarts the spinner while it expands.
        if (!Podcast24911_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast24911_track_types,
                    R.array.Podcast24911_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 0 while the info dialog is showing or being fetched, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                loadPlaylist((showingTrackInfo || needGetTrackInfo)
                        ? 0L
                        : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24911/podcast_playlist_407387_214224_24911";

                expander = expander.fromResources(
                        this,
                        R.array.Podcast24911_track_files,
                        R.array.Podcast24911_track_titles,
                        R.array.Podcast24911_track_descriptions,
                        R.array.Podcast24911_track_types);

                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911_Episode";
                playlist = expander.build();
                setUpAdapter();
            }
        }
        else
        {
            // With a saved bundle, the restored expandable and refresh flags are kept. Only a
            // fresh start reads them from the resources.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast24911_track_types,
                        R.array.Podcast24911_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Podcast24911_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation of the default display at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. OK and
     * cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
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

            case DID_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);

                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the pending item, and
                // removes the dialog so the next request builds a new one. Nothing happens if no
                // task is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DID_GETTING_TRACK_INFO);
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
     * Share becomes an always-shown action when enabled and is removed otherwise. The refresh item
     * is kept only when a refresh action is needed, and a spinner deferred by
     * startRefreshAnimation starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running fetch and drops the service reference, so later callbacks find null and
     * skip their work.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                break;
            }

            // While the service is active, the message is its now-playing text, unless that text
            // is the no_track string, followed by the current item's uri. Otherwise the playlist's
            // current item is described. Example: an empty now-playing text leaves just the uri.
            case R.id.share:
            {
                String message = "";
                String title;

                if ((audioService != null) && audioService.isActive())
                {
                    title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track))))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if (playingItem != null)
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += playingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                // An empty message falls back to the app name inside the listening_to string.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to,
                            AppUtils.getAppName(this, shareTrackId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(stopIntent);
                }

                break;

            // Repeat entries need a playlist. Without one the item is left unhandled and the base
            // class receives it.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;

                break;

            case R.id.shuffle_mode_on:
            {

                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {

                handled = false;
                break;
            }

            // The list position is saved first, so the rebuilt adapter reopens on the same row.
            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();

                // -- Analytics --------------------------------


                // -- Analytics --------------------------------

                Analytics.logEvent(
                        "Podcast",
                        "Refresh",
                        "Podcast24911");
                break;

            // Opens the episode screen for the service's current track only when the service holds
            // this playlist and the index is set. This is the same test onPrepareOptionsMenu uses
            // to show the item.
            case R.id.goto_current_track:
            {
                boolean ok = false;
                int index = -1;

                if ((playlist != null) && (audioService != null))
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    index = playlist.getCurrentIndex();

                    if (samePlaylist && (index != -1))
                        ok = true;
                }

                if (ok)
                {
                    Intent intent = new Intent(this, Podcast24911_Episode.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", index);

                    Podcast24911_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            }

            default:
                handled = false;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, so the row position survives the activity being closed.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown. Each section hides
     * its heading, line and text when its field is null or empty. The second dialog id starts the
     * metadata fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DID_TRACK_INFO:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // An empty title is shown as the track_has_no_title string instead of a
                        // blank line.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll is applied after the dialog's views are laid
                            // out, restoring the position saved across recreation.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }

                break;
            }

            // Chooses a fetcher. A live stream downloads stream metadata, unless its uri equals
            // lastBadHtml, in which case empty metadata is shown at once. A bundled asset reads
            // its own file descriptor. Any other item is fetched remotely. With no pending item
            // the progress dialog is simply removed.
            case DID_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingTrackInfoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };

                            Downloader downloader = new Downloader(listener);

                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, TrackInfo2.empty());
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);

                            trackInfoTask = task;

                            try
                            {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" with uri "ep1.mp3" opens "audio/ep1.mp3", while an empty
                                // or missing folder leaves the uri as it is.
                                if ((folder != null) && !"".equals(folder))
                                    url = folder + "/" + url;

                                task.execute(getAssets().openFd(url));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DID_GETTING_TRACK_INFO);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DID_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);

                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Shows go-to-current-track only when the service plays this playlist and a current index is
     * set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);

        if (gotoMenuItem != null)
        {
            boolean enabled = false;

            if ((playlist != null) && (audioService != null))
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (samePlaylist && (index != -1))
                    enabled = true;
            }

            gotoMenuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending sound types. A grant sets the remembered track as
     * ringtone (1), notification (2) or alarm (code 3, sound type 4), and a denial does nothing.
     * Other codes go to the base class. The pending pair is cleared in every case.
     */
    @Override // android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingPermissionTrack, 1);
                }

                break;
            }

            case 2:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingPermissionTrack, 2);
                }

                break;
            }

            case 3:
            {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingPermissionTrack, 4);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist the ad loader is reset. Then the manager's status decides: an
     * expanded list is expanded again, and a saved one is reloaded with a one-day age limit. Any
     * other status does nothing.
     */
    @Override // Activity
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast24911_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override // Activity
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override // Activity
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a non-configuration instance is being handed over. onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The info dialog's scroll position is read from the
     * live view only while the dialog is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);

            if (scrollContainer != null)
            {
                trackInfoScrollY = scrollContainer.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Rereads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. When the cache is already bound, the two cache files are
     * selected and merged again instead.
     */
    @Override // android.app.Activity
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioServiceBound && !audioServiceStarted)
        {
            audioServiceStarted = true;

            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started. If nothing else has started it,
            // the bound service ends once its last client unbinds; playTrack starts it so playback
            // continues.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;

            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);

            // Starting the cache service before binding keeps it running after onStop unbinds, and
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            if (cacheBound && (audioCacheService != null))
            {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24911_cache.dat");
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override // Activity
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if ((playlistExpandable) && (!Podcast24911_PlaylistManager.isSaving(this)))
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
            audioServiceStarted = false;
        }

        // The adapter's cache is cleared before unbinding, so rows do not read a service that is
        // going away.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // Called before audioCacheService is set to null, so the save request still receives the
        // service.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so they are looked up again after the next start, and any
        // deferred spinner request is cancelled.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override // Activity
    protected void onUserLeaveHint()
    {
    }

    /**
     * Publishes the playlist through the manager's static holder, then asks the manager to save it
     * to this podcast's JSON file. The manager reads the list from that holder.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.action.SAVE",
                        null, this, Podcast24911_PlaylistManager.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24911_playlist.json");

        Podcast24911_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a fresh playlist from the source path and settings, publishes it, and asks the
     * manager to expand it using the resource arrays and then save the result. The spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void refreshPlaylist()
    {
        Intent intent =
                new Intent(
                        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Podcast24911_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24911/podcast_playlist_407387_214224_24911";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911_Episode";
        Podcast24911_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24911_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24911_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24911_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24911_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24911_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshAnimation();
    }

    // ----------------------------------------------------------------------
    //                    CLASS Podcast24911.AudioServiceReceiver
    // ----------------------------------------------------------------------

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        // ------------------------------------------------------------------
        // BroadcastReceiver implementation
        // ------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service is playing this playlist. A state change
            // redraws the rows, a position change moves the seek bar and clock, and an error
            // message replaces the title text.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION",
                            0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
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
                    setStatusText(errorMessage);
            }
        }
    }

    // ----------------------------------------------------------------------
    //                    CLASS Podcast24911.AudioCacheServiceReceiver
    // ----------------------------------------------------------------------

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        // ------------------------------------------------------------------
        // BroadcastReceiver implementation
        // ------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A status change redraws the rows. A deletion shows a toast only when the uri belongs
            // to this playlist. LOADED for either cache file runs a new status pass and a redraw.
            // An error with a non-empty message is shown as a toast.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fileName != null) && (fileName.length() > 0) && (playlist != null))
                    playlist.indexOfUri(fileName);
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
            {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if ((fileName != null) && (fileName.length() > 0)
                        && (playlist != null) && (playlist.indexOfUri(fileName) != -1))
                {
                    Toast.makeText(Podcast24911.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
            {
                String file = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if ((file != null) &&
                        (file.equals("audio_cache.dat") ||
                                file.equals("Podcast24911_cache.dat")))
                {
                    cacheStatusTask = new CacheStatusTask();

                    if (cacheStatusTask != null)
                        cacheStatusTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if ((errorMessage != null) && (errorMessage.length() > 0))
                    Toast.makeText(Podcast24911.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }


    // ----------------------------------------------------------------------
    //                    CLASS Podcast24911.SetRingtoneReceiver
    // ----------------------------------------------------------------------

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        // ------------------------------------------------------------------
        // BroadcastReceiver implementation
        // ------------------------------------------------------------------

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


    // ----------------------------------------------------------------------
    //                    CLASS Podcast24911.PlaylistManagerReceiver
    // ----------------------------------------------------------------------

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The manager reports results here. LOADED and EXPANDED adopt the manager's playlist
            // with repeat off and the current shuffle mode, sync it to the service, and rebuild
            // the adapter. NOT_LOADED starts an expansion instead.
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Worked out before playlist is replaced, so the service is compared with the list
                // this screen showed until now. It is true when the service had no playlist or
                // held that same one.
                boolean syncService =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast24911_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setUpAdapter();
                    // A loaded list is saved again right away. EXPANDED skips this step because
                    // its request already asked for a save after expanding.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                refreshPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean syncService =
                        ((audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Podcast24911_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setUpAdapter();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Stopped even when the manager supplies no playlist, so the spinner never keeps
                // running after expansion ends.
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24911.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // The status string must be the name of a PlaylistStatus constant, since
                    // valueOf throws for any other. Only ERROR_EXPANDING changes anything, by
                    // stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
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
     * Ids for the two managed dialogs. showDialog, onCreateDialog and onPrepareDialog all use
     * them.
     */
    private static final int DID_TRACK_INFO = 2;
    private static final int DID_GETTING_TRACK_INFO = 3;

}
