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
 * Serves as its own item-click, context-menu, adapter-click and adapter-cache listener;
 * refreshRecyclerView builds the PlaylistAdapter with this activity passed in three listener
 * positions.
 */
public class Podcast24883 extends AndromoActivity implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so the value is shared by every instance; while true, onCreateItemContextMenu offers
     * the download entries for remote files that are not stored locally.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it travels
     * through startActivityForResult and not through the permission API, whose request codes here
     * are the ringtone types 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Every save, load and expand request sent to the playlist manager carries this name, so all
     * three operate on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME =
            "Podcast24883_playlist.json";
    /**
     * Merged into the shared "audio_cache.dat" by loadAndMerge whenever the cache service is bound
     * or onStart runs while it is already bound; a LOADED broadcast triggers a refresh when it
     * names either file.
     */
    private static final String CACHE_FILENAME    =
            "Podcast24883_cache.dat";

    /**
     * Managed-dialog ids passed to showDialog and removeDialog; onCreateDialog builds the dialog
     * for each id and onPrepareDialog fills it on every showing.
     */
    private static final int DIALOG_TRACK_INFO  = 2;
    private static final int DIALOG_WAIT_INFO   = 3;

    // --- Player ---
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * When true, track 0 is started either once the audio service connects or when
     * refreshRecyclerView runs with the service present; both paths set it false again after
     * acting, and onCreate starts it as false.
     */
    private boolean playOnResume;
    /**
     * True when the track resources describe a playlist the manager must expand; it decides
     * whether onCreate loads through the manager, whether onRestart reloads or re-expands, and
     * whether onStop saves. It is kept across recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    // --- UI + controllers ---
    private TextView trackTitleView;
    /**
     * Looked up by id only when a position must be shown, in progressUpdater and the
     * POSITION_CHANGED handler, so it can stay null until the first position update.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Static ad gate shared by every instance; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate activityHelper = new AndromoActivity.AdGate();
    /**
     * Last status or error text put in the title view by setStatusText; it is saved and, on
     * recreation, shown again in onCreate.
     */
    private String statusText;
    private int lastHeaderColor;
    int currentIndex = -1;

    private int textColor = -536870913;
    private int highlightTextColor = -536870913;

    // --- Service connections ---
    private AudioService audioService;
    /**
     * Set when onServiceConnected delivers the service and cleared in onServiceDisconnected or
     * onStop; onStop unbinds only while it is true.
     */
    private boolean audioServiceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it together with audioServiceBound.
     */
    private boolean audioBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * On connection it adopts the service, decides which playlist instance both sides share,
     * starts a cache refresh and then performs any pending automatic playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds a reference to the service; get() can yield null, in which case
            // only the bound flag and the menu are updated below.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            audioServiceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's playlist. If it
                // already holds one, the screen switches to the service's instance only when the
                // two match, so the list shows the service's own current index and state; a
                // non-matching service playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter!=null){
                            adapter.setPlaylist( servicePlaylist);
                        }
                    }
                }
                // Runs on every connection with a playlist, so row statuses reflect which item the
                // service is now playing or has paused.
                cacheTask = new CacheRefreshTask();
                if(cacheTask!=null){
                    cacheTask.execute();
                }
                // An index from the launching intent wins over playOnResume, and both are cleared
                // so playback starts only once. Example: AutoPlayTrack 3 gives playTrack(3), then
                // the index becomes -1 and a later refreshRecyclerView does nothing more.
                if( autoPlayTrackIndex >=0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playOnResume = false;
                }
                else if( playOnResume) {
                    playTrack(0);
                    playOnResume = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
            // goto_current_track for the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays in place until onDestroy
            // sets it to null.
            audioServiceBound = false;
        }
    };

    // --- Receivers ---
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    // --- Cache + tasks ---
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * On connection it points the service at the shared cache file, merges this screen's cache
     * into it, gives the adapter the cache, and schedules a refresh of all row statuses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // selectCache comes first so the merge lands in the shared cache; onStart repeats the
            // same two calls when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);

            // Sync with current audio playback state
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Refresh adapter with cache data
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter needs the cache service to show each row's download state;
            // refreshRecyclerView also hands it over when it creates or updates the adapter.
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Rerun because the merged cache may now disagree with files on disk and with the
            // current playback.
            cacheTask  = new CacheRefreshTask();
            if(cacheTask != null)
            { cacheTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The cacheService reference itself is kept here; only onStop sets it to null after
            // unbinding.
            cacheServiceBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);  // reset to "no cache" state
            }
        }
    };
    /**
     * Walks the playlist on a worker thread, brings each cache entry into line with the files on
     * disk and, when the audio service exists, with playback; it returns true when any entry
     * changed so onPostExecute redraws the list once.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask(){};
        @Override
        protected Boolean doInBackground(Void... params) {
            // Read into a local once, so the loop keeps using one service even if onStop later
            // sets the field to null.
            AudioCacheService cacheService = Podcast24883.this.cacheService;

            Boolean result = false;
            // Run on background thread- don't access UI!
            Playlist myPlaylist = playlist;
            if ((myPlaylist == null) || (cacheService == null)) {
                return false;
            }
            // When external storage is unavailable every check below sees no file: each available
            // entry is marked unavailable and each DOWNLOADED entry falls back to NONE, all with
            // result true.
            boolean checkFiles = StorageUtils.isExternalStorageAvailable();
            // Only when downloads are allowed do QUEUED entries start downloading from this loop.
            boolean auto = StorageUtils.isDownloadAllowed();

            // With an audio service, playback statuses are reconciled as well; the else branch
            // only checks files on disk.
            if (audioService != null) {
                // True only when the service is playing this screen's playlist; otherwise
                // AudioItem.empty() is the item compared against each row.
                boolean isPlaying = myPlaylist.matches(audioService.getPlaylist());
                AudioItem currentItem = isPlaying
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();

                int numTracks = myPlaylist.size();
                for (int i = 0; i < numTracks; i++) {
                    // Checked before each item so onStop's cancel(true) ends the walk early;
                    // AsyncTask then runs onCancelled instead of onPostExecute, so a partial
                    // result redraws nothing.
                    if(isCancelled()){break;}
                    AudioItem item = myPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            // An entry marked available whose file name is null or empty, or whose
                            // file no longer exists, is marked unavailable. Example: fileName ""
                            // makes available false, so setAvailable(uri, false) runs and result
                            // becomes true.
                            if (cacheItem.available) {
                                // Item is available, but is the file really still on disk?
                                boolean available = checkFiles
                                        && ((cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))
                                        .exists()));

                                if(!available)
                                {
                                    cacheService.setAvailable(uri,false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // Item is not available, but is the file now there?
                                boolean available = checkFiles
                                        && ((cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))
                                        .exists()));
                                // A DOWNLOADED entry whose file has reappeared becomes available
                                // again; one whose file is missing drops to NONE, which the
                                // context menu treats as downloadable again. Either way the list
                                // needs a redraw.
                                if (available) {
                                    cacheService.setAvailable(uri,true);
                                }
                                else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Starts the queued download here only for remote items that are not
                            // live streams; other queued entries stay queued.
                            if (auto && (status == CacheItem.CacheStatus.QUEUED)) {
                                // Item is queued for download, start the download
                                if (item.isRemote() && (!item.type.isLiveStream())) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item in this playlist is set to STOPPED, so
                                // only one row shows as playing.
                                if (!isPlaying || !isCurrentItem) {
                                    // Mark item as stopped
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // Runs whether or not the uri was already cached. The current item gets
                        // STREAMING or PLAYING while the service plays and PAUSED while it is
                        // paused; in any other service state its status is left as it is.
                        if (isPlaying) {
                            if (isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    cacheService.setStatus(uri,
                                            audioService.isStreaming()
                                                    ? CacheItem.CacheStatus.STREAMING
                                                    : CacheItem.CacheStatus.PLAYING);
                                    result = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Without an audio service only the disk checks run; playing, streaming and queued
                // statuses are left untouched.
                int numTracks = myPlaylist.size();
                for (int i = 0; i < numTracks; i++) {
                    if(isCancelled()){break;}
                    AudioItem item = myPlaylist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (cacheService.isCached(uri)) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available) {
                                // Item is available, but is the file really still on disk?
                                boolean available = checkFiles
                                        && ((cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))
                                        .exists()));

                                if (!available) {
                                    cacheService.setAvailable(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // Item is not available, but is the file now there?
                                boolean available = checkFiles
                                        && ((cacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(cacheService.getFilePath(cacheItem.fileName))
                                        .exists()));
                                if (available) {
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // True means at least one entry changed and the adapter must redraw.
            return result;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Boolean needRefresh)
        {
            // Redraws only when something changed and the list and its adapter exist.
            if( !isCancelled() ) {
                if (needRefresh && (recyclerView != null)) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Holds the most recently started refresh task; onStop cancels and clears this one.
     */
    CacheRefreshTask cacheTask;

    // --- Playlist ---
    private Playlist playlist;

    private CacheSnapshot cacheSnapshot;

    // Shared objects and helpers
    private final Handler handler = new Handler();
    /**
     * Created once by setRepeatMode and then reused, so quick repeated taps replace the text
     * instead of stacking toasts.
     */
    private Toast toast = null;

    // --- State flags ---
    private boolean ringtoneAllowed = false;
    /**
     * With ringtoneAllowed and alarmAllowed these gate the context-menu groups 1, 2 and 3 in
     * onContextItemSelected; while false those groups do nothing.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the Share entry added by onCreateItemContextMenu and its handling in group 4.
     */
    private boolean shareAllowed = true;
    /**
     * When true the options-menu share item is pinned as an always-visible action; when false it
     * is removed.
     */
    private boolean showShareAction = true;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist is expandable
     * and it survives recreation under "NeedRefreshAction".
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts the animation once the item is found, and stopRefreshAnimation clears the request.
     */
    private boolean progressPending;
    private boolean configChanging;
    /**
     * Flipped by the blinker on every run, so two runs make one blink of the time label.
     */
    private boolean indicatorVisible = false;
    private int displayRotation = -1;
    /**
     * -1 means no request; otherwise the track index from the launching intent, used by whichever
     * comes first of the service connection and refreshRecyclerView while the service is present.
     */
    private int autoPlayTrackIndex = -1;

    // --- Local UI elements ---
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Toggles the current-time view to make it blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is set from the flag before the flag flips: starting from false, the first
            // run hides the label and the second shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service position, then posts itself again after
     * 1000 ms only while the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((audioService != null) ) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means none is known: the bar is set to -1, which a SeekBar
                    // clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if(currentTimeView == null){
                            currentTimeView = ((TextView) (findViewById(R.id.time_current)) );
                        }
                        if(currentTimeView != null){
                            currentTimeView.setText( TimeFormatter.format(position) );
                        }
                    } else {
                        seekBar.setProgress(position);
                        if(currentTimeView == null){
                            currentTimeView = ((TextView) (findViewById(R.id.time_current)) );
                        }
                        if(currentTimeView != null){
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so each update runs on the UI thread; onStop
                        // sets seekBar to null, which turns later runs into no-ops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapsing the refresh action view ends the animation, and clearing progressPending stops a
     * later onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The intent carries only the file name, so the playlist reaches the manager through its
     * current-playlist slot, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.action.SAVE", null,
                this, Podcast24883_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * PendingIntents that differ only in their extras are treated as the same one, so callers pass
     * a fresh RequestCodes.next() value to keep each play intent and its track index distinct.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist
            playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service carrying the track index, the player type, the
     * playlist id when there is a playlist, the manager's action prefix, an optional title, and a
     * PendingIntent that asks the manager to load PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist
            playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24883_PlaylistManager.getActionPrefix());

        // The title extra is added only when it is non-empty, so a null or empty title leaves it
        // out.
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent loadIntent = Podcast24883_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // Takes its own fresh request code so this load intent stays distinct from other pending
        // intents.
        PendingIntent loadPendingIntent = PendingIntent.getService
                (context, RequestCodes.next(), loadIntent,0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds share text as title, an optional parenthesised detail, then the uri, all wrapped in
     * the listening_to string. Example: title "Grace", album "Acts", artist "Speaker", no date
     * gives "Grace (Acts, Speaker) " followed by the uri.
     */
    private String buildNowPlayingText(AudioItem currentItem ) {

        String nowPlayingText= "";
        if (currentItem != null) {
            String title = currentItem.title;
            if ( (title != null) && (title.length() > 0) )
            {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String date = currentItem.date;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveDate = (date != null) && (date.length() > 0);

                // The parentheses appear only when at least one of album, artist or date is set; a
                // date is formatted with an abbreviated month and follows a comma unless it stands
                // alone.
                if (haveAlbum || haveArtist || haveDate) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveDate) {
                            // DateParser.parse is used as returned and its time is read directly.
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveDate) {
                            Date d = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        Date d = DateParser.parse( date);
                        title += DateUtils.formatDateTime(this, d.getTime(),
                                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }

                    title += ")";
                }

                if (title.length() > 0) {
                    title += " ";
                }

                // The uri is always appended after the titled part, separated by the space added
                // above.
                nowPlayingText = title + currentItem.uri;
            }
            else
            {
                // Without a title the uri alone is used; if it is empty too, the wrapped text
                // still comes from listening_to with an empty argument.
                if( (currentItem.uri != null) && (currentItem.uri.length() > 0) ) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }

        // The result comes from the resource format, so its length depends on listening_to as well
        // as on the item.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The manager answers with PLAYLIST_LOADED when it has a stored playlist within the age limit,
     * or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist again; a
     * limit of 0 accepts a stored playlist of any age.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.action.LOAD", null,
                this, Podcast24883_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Registered in onStart and unregistered in onStop through the local broadcast manager; it
     * reacts to the cache service's broadcasts by redrawing, refreshing or showing toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change for any entry only needs the list redrawn from the cache.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted uri belongs to this screen's
                // playlist, that is when indexOfUri finds it.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (playlist != null)) {
                    int index = playlist.indexOfUri(fromUri);

                    if (index != -1) {
                        Toast.makeText(Podcast24883.this, R.string.downloaded_file_deleted ,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only a reload of the shared cache or of this screen's own cache file triggers a
                // full status refresh and a redraw.
                if ((fileName != null) && (fileName.equals("audio_cache.dat") ||
                        fileName.equals(CACHE_FILENAME))) {
                    cacheTask  = new CacheRefreshTask();
                    if(cacheTask != null)
                    { cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // Only a non-empty message is shown, for a long duration.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast24883.this, errorMessage ,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so playback
     * started elsewhere does not move this seek bar or status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Ignore
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int player = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A state change only redraws the rows; the state and player type extras are read
                // but not used for anything further.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter !=null){
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing, so the bar and
                    // label then show the start.
                    int newPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(newPosition);

                    if(currentTimeView == null){
                        currentTimeView = ((TextView) (findViewById(R.id.time_current)) );
                    }
                    if(currentTimeView != null){
                        currentTimeView.setText( TimeFormatter.format(newPosition) );
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // A non-null error replaces the status text in the title view and is kept for
                // recreation.
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and takes no
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
     * is synced with the service, a missing one triggers expansion, and expansion errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it is playing ours, or nothing
                boolean matches = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                // matches was computed above against the previous playlist, before the field is
                // replaced below; it is also true when the service has no playlist at all.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The stored repeat and shuffle settings are overridden: repeat is forced OFF and
                // shuffle comes from getPlaybackOrder.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist tempPlaylist = Podcast24883_PlaylistManager
                        .getCurrentPlaylist();
                // When the manager's slot is empty nothing changes, not even the menu.
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync first so the new list takes the service's current index and state, then
                    // redraw, then save; the expanded path below skips the save because
                    // expandPlaylist asks the manager to save after expanding.
                    syncWithServicePlaylist(playlist);
                    refreshRecyclerView();
                    savePlaylist();
                    // The service gets the new instance only if it was playing the previous
                    // playlist or nothing.
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We need to expand, or re-expand, the playlist
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but it also ends the refresh animation.
                boolean matches = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist tempPlaylist = Podcast24883_PlaylistManager
                        .getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshRecyclerView();
                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Outside the null check, so the animation stops even when no playlist arrived.
                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusCode != null) {
                    // The status extra must be the name of a PlaylistStatus constant, since
                    // valueOf throws IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

                    switch (status) {
                        // Only an expansion error ends the refresh animation; other statuses are
                        // ignored.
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

    // Copies the service's state into the new playlist and hands the playlist to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // With a service and a new playlist, it carries the service's current item and playback
        // state into the new playlist when both describe the same playlist, then always makes the
        // service use the new instance.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compares with the playlist field, not the parameter; both receiver callers
                // assign the field before calling, so the two are the same object there.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Update current index accordingly
                    int newServiceIndex = servicePlaylist.getCurrentIndex();

                    // The service index is kept only if the new list holds the same item there.
                    // Example: the service is at index 2 and the refreshed list gained an episode
                    // at the top; the item at 2 now differs, the current item is found at 3, and 3
                    // becomes the new current index.
                    if ((newServiceIndex == -1) ||
                            !AudioItem.areSame(newPlaylist.getItem(newServiceIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Lookup is by item first and by uri second, so an item rebuilt with
                            // the same uri is still found.
                            newServiceIndex = newPlaylist.indexOf(currentItem);

                            if (newServiceIndex == -1) {
                                newServiceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newServiceIndex = -1;
                        }
                    }

                    // An index of -1 or out of range is not applied, and the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(newServiceIndex)) {
                        newPlaylist.setCurrentIndex(newServiceIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, whether or not
                // its index was recalculated.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so the service always ends up with
            // the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }


    /**
     * The track-info dialog's fields are filled by showTrackInfo, drawn by onPrepareDialog, and
     * written to and read from the saved instance state.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * The item whose info is being fetched; it is saved under "GettingTrackInfo", and a restored
     * one makes onCreate accept a stored playlist of any age.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelling the wait dialog or onDestroy cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose info could not be read; preparing the wait dialog for the
     * same uri again skips the fetch and shows empty info.
     */
    volatile String lastErrorHtml;
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be visible; it is saved across recreation and
     * cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * Called from the fetch listeners and from the asset error path; it clears the pending fetch
     * at once and posts the dialog work to the handler, which was created with the activity on the
     * main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;        // We are done

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the wait-dialog
                    removeDialog(DIALOG_WAIT_INFO);
                    String shoutcast;

                    // Null info and the TrackInfo2.empty() instance, compared by reference, both
                    // count as no data: only the item title is shown and the stream section stays
                    // empty.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // A known song title goes below the item title after two line separators.
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // The stream section lists online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line.
                        shoutcast = getString((info.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New info always opens scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Show it
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the views from the fields set
                    // above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Starts the refresh animation now if the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Start it once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists it, and shows the message only
     * when one is given; the options-menu callers pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode =
                    repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored as the enum constant name, for example ALL_TRACKS.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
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
     * -1 means no header colour, so lastHeaderColor keeps the last one.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != -1) {
            lastHeaderColor = headerColor;
        }
    }

    /**
     * Checks if html is a new error html.
     *
     * @param html to check
     * @return true if this is a different html than the last error html.
     */
    private boolean isNewErrorHtml(String html) {
        // A null html always gives false, and while lastErrorHtml is null any non-null html counts
        // as new.
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * A ringtone request parked while permission dialogs are open; -1 means none. Every outcome,
     * whether it sets the sound, is refused or is cancelled, resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * Records the request and, without storage permission, asks for it, showing a rationale dialog
     * first when the platform suggests one; with permission already granted it sets the sound
     * straight away.
     */
    private void requestStoragePermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Cancel
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    // The ringtone type doubles as the permission request code, so
                                    // onRequestPermissionsResult knows which sound to set; the
                                    // item index waits in pendingItemIndex.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // OK
                                        ActivityCompat.requestPermissions(Podcast24883.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Same request code trick as the rationale path, without the dialog.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission already granted
            switch (ringtoneType) {
                // Types 1, 2 and 3 map to ringtone, notification and alarm sounds; any other type
                // only clears the pending request.
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * On OK it opens the system write-settings screen for this app's package; onActivityResult
     * then continues with requestStoragePermission if the permission was granted, and clears the
     * pending request otherwise.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist, when
     * the index is invalid, for live streams, and for ringtones on a device without a phone;
     * otherwise it hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                // An invalid index gives a null item, which leads to the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // Notification and alarm sounds are still allowed without a phone; only the
                    // ringtone type is refused there.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Podcast24883.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Podcast24883.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Podcast24883.this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Podcast24883.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast24883.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Podcast24883.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Makes the index current on the playlist, hands the playlist to the service and sends a play
     * intent with any saved progress; nothing plays unless both the adapter item and the service
     * exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so without an adapter nothing is
        // played, although the playlist's current index has already moved.
        AudioItem item = (adapter != null)?(AudioItem)adapter.getItem(index):null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast24883.this, audioService
                    .getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resumes from the cached progress when it is 0 or more. Example: progress 90000
                // adds SEEK_TO 90000, while -1 leaves the extra out.
                int progress = cacheService.getProgress(item.uri);

                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Set to null so setStatusText looks the view up again on its next call.
            trackTitleView = null;

            // Binds with the same play intent when no connection exists yet, and marks the bind as
            // requested so onStart does not bind again.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types; the callers in this class
     * only pass those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(stringId);
    }

    /**
     * Builds the playlist skeleton, places it in the manager's current-playlist slot, and sends
     * the track resource ids with a save-after-expanding flag; the result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24883_PlaylistManager.class);
        Playlist localPlaylist;

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Uses the same path as the one onCreate gives its directly built playlist.
        expander.path = "Podcast24883/podcast_playlist_407387_214224_24883";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName =
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883_Episode";
        localPlaylist = expander.build();

        Podcast24883_PlaylistManager.setCurrentPlaylist(localPlaylist);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24883_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24883_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24883_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24883_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Negative positions are ignored; otherwise the episode screen opens at that index, with this
     * playlist placed in the manager's slot before launch and the launch going through the
     * interstitial ad loader.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent myIntent = new Intent(this, Podcast24883_Episode.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("TRACK_INDEX", position);
        Podcast24883_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this,new IntentLauncher(this, myIntent));
    }

    /**
     * Adds entries under group ids that onContextItemSelected dispatches on, with the row position
     * as the item id; an invalid position gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the Share entry can appear.
            if (cacheService != null) {
                // Remote, non-live files with no local copy get download and stream choices; every
                // other item falls into the else branch with play, pause, stop, rewind and delete.
                if ((item != null) && item.isRemote() && !item.isLiveStream() &&
                        !cacheService.hasLocalFile(item.uri)) {
                    // Remote file that is not stored locally
                    if (downloadsEnabled) {

                        String uri = item.uri;

                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(uri);
                            // Downloads are offered unless the item is queued, downloading,
                            // downloaded or playing. Example: a STREAMING item can be downloaded,
                            // but the download-and-play entry is left out below because it is
                            // already streaming.
                            canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
                                    (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                    (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                    (status != CacheItem.CacheStatus.PLAYING);
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    String uri = item.uri;

                    // Cancel is offered only while the item is downloading.
                    boolean isDownloading = ((cacheService != null) &&
                            (cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING));

                    if (isDownloading) {
                        menu.add(13, position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    uri = item.uri;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = (status != CacheItem.CacheStatus.STREAMING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING);
                    }

                    if (canStream) {
                        menu.add(14, position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // Is this the track the service is playing?
                    boolean isPlaying = (audioService != null) && (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);

                    // Pause needs the service to be playing this row of this playlist; stop also
                    // appears while it is paused. Rewind appears for that row when the position is
                    // above 0, and for any other row when its saved progress is above 0.
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(16, position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local items are judged by the playlist's playbackState, which
                    // syncWithServicePlaylist copies from the service, instead of asking the
                    // service.
                    boolean isPlaying = (audioService != null) && (playlist.matches(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;

                    // Offer play option if not now playing
                    if (!isPlaying || (playbackState != AudioService.PlaybackState.Playing)) {
                        // Play is offered unless this row is the service's current item and the
                        // state is Playing.
                        menu.add(15, position, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (isPlaying) {
                        // Pause appears while playing or preparing, stop in any state but Stopped.
                        if ((playbackState == AudioService.PlaybackState.Playing) ||
                                (playbackState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items with a local file.
                    if ((item != null) && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added outside the cache checks, so it appears even without a cache service.
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from the resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24883_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads show only when the shared gate allows them for the key "none".
        return activityHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, layout);
    }

    /**
     * Handles only the write-settings result: if the permission is now granted and a request is
     * parked, it continues with requestStoragePermission, which may show the storage prompt next;
     * otherwise the parked request is dropped. The base class always sees the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // The user allowed write-settings permission
                if((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view){

        if(view!= null){

            int thisId = view.getId();

            if(thisId == R.id.play){

                if(audioService != null)
                {
                    // Play hands the playlist to the service and starts it at the playlist's
                    // current index, or at 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Podcast24883.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24883");
                }
            }
            else if(thisId == R.id.pause){

                if(audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getPauseAction(), null,
                                    Podcast24883.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(thisId == R.id.stop){

                if(audioService != null)
                {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    Podcast24883.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(thisId == R.id.prev){

                // Previous and next go through the service only when it plays this playlist;
                // otherwise only the playlist's own cursor moves and the rows are redrawn, and
                // without a playlist an error toast appears.
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent
                            (audioService.getPreviousAction(), null,
                                    Podcast24883.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }

                }
                else
                {
                    Toast.makeText(Podcast24883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(thisId == R.id.next){

                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Podcast24883.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null){
                        adapter.notifyDataSetChanged();
                    }

                }
                else
                {
                    Toast.makeText(Podcast24883.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(thisId == R.id.indicator_shuffle){

                Playlist.ShuffleMode mode = getPlaybackOrder();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            else  if(thisId == R.id.indicator_repeat){

                String repeatText;
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each;
                // without a playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        repeatText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, repeatText);
                        break;
                    }

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, repeatText);
                        break;
                    }

                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        repeatText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, repeatText);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu, so the base class handles it.
        int position = item.getItemId();

        if(position != -1){

            AudioItem audioItem;

            int itemGroup = item.getGroupId();

            /* Handle item selection */
            switch (itemGroup) {
                case 1: {
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Where system settings can be written, which below Android M is always
                        // the case, the flow goes straight to the storage permission; otherwise it
                        // asks for write-settings access first.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }

                case 4: {
                    // Share
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text uses the item's details; the app-name text is
                                // used only if that text comes out empty.
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if( nowPlaying.length() == 0)
                                {
                                    nowPlaying =getString(R.string.listening_to,
                                            AppUtils.getAppName(this, currentIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Podcast24883.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast24883.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: {
                    // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Save "pending" items
                            pendingItem = audioItem;

                            // Only the pending item is recorded here; showing the wait dialog runs
                            // onPrepareDialog, which starts the fetch.
                            showDialog(DIALOG_WAIT_INFO);
                        }
                    }
                    break;
                }

                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // A fresh request code keeps this play PendingIntent apart from
                            // earlier ones with other extras.
                            int next = RequestCodes.next();
                            PendingIntent pi = createPlayPendingIntent(this, playlist,
                                    position, selectedItem.title, next);
                            if (pi != null) {
                                // Download remote files, and play on completion
                                if (cacheService != null) {
                                    // With a bound cache service the download starts directly;
                                    // otherwise an intent starts the cache service with the same
                                    // autoplay PendingIntent, which plays the track once the
                                    // download completes.
                                    cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, pi);
                                }
                                else {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24883");
                            } else {
                                Toast.makeText(Podcast24883.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: {
                    // Download for later
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            // Same two routes as download-and-play, but without autoplay.
                            if (cacheService == null) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.startDownload(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancel download
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                // Stream and play both go through playTrack; whether the item streams or plays
                // from disk is decided by the service.
                case 14:
                case 15: {
                    // Stream or play
                    playTrack(position);
                    Analytics.logEvent("Podcast", "Play", "Podcast24883");
                    break;
                }

                case 16: {
                    // Pause
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // Acts only on the row the service is currently playing from this
                        // playlist; other rows are ignored.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Podcast24883.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    // Stop
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Podcast24883.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 18: {
                    // Rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        // On the playing row it seeks to 0 and clears the saved progress; on any
                        // other row it only clears the saved progress, which needs the cache
                        // service. The rows are redrawn when either happened.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Deletes through the bound service when there is one, or through a
                            // DELETE intent to the cache service.
                            if (cacheService == null) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Unknown groups return the base class's answer instead of true.
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24883_activity_title);

        boolean showTrack = false;

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the track-info state; a restored pending item means a fetch was running, which
        // later makes a stored playlist of any age acceptable.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the keys written in onSaveInstanceState.
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Now showing Track Info?
            if (pendingItem != null) {
                showTrack = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, meaning no automatic playback.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean startFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        playOnResume = false;
        // If the manager is not busy, an expandable playlist is loaded through it, asking for one
        // no older than a day, while a fixed playlist is built from resources right away. If it is
        // busy, its coming broadcast will deliver the playlist, so only the flags and the
        // animation are set here.
        if (!Podcast24883_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24883_track_types,
                    R.array.Podcast24883_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

                if (showingTrackInfo || showTrack) {
                    // Accept a stored playlist of any age
                    maxAgeMillisecs = 0L;
                }

                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24883/podcast_playlist_407387_214224_24883";
                expander = expander.fromResources(this,
                        R.array.Podcast24883_track_files,
                        R.array.Podcast24883_track_titles,
                        R.array.Podcast24883_track_descriptions,
                        R.array.Podcast24883_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName =
                        "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883_Episode";
                playlist = expander.build();
                refreshRecyclerView();
            }
        } else {
            // On a fresh start the expandable flag is computed now; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24883_track_types,
                        R.array.Podcast24883_track_files);
                needRefresh = playlistExpandable;
            }

            if (Podcast24883_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.loadBanner(this, adLayout);

        // Remember the display rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

    }

    /**
     * A managed dialog is built here once per id, until removeDialog discards it; onPrepareDialog
     * fills it in before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // OK and cancel both clear the flag, so a recreation after closing
                                // does not reopen the dialog.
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

            case DIALOG_WAIT_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the fetch and removes the dialog, so the next
                // showDialog builds a new one; without a running task the dialog closes but stays
                // cached.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_INFO);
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
     * Cancels any running fetch and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the menu, pins or removes the share item, and keeps the refresh item only when
     * needRefresh is set, starting its animation if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start the progress animation that was requested before the menu existed
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns the base class's createOptionsMenu result built from the same inflater and menu.
        return super.createOptionsMenu(inflater,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        // Handle item selection
        switch (item.getItemId()) {
            // Opens the current episode only when the service plays this playlist and a current
            // index exists; onPrepareOptionsMenu hides the item under the same condition.
            case R.id.goto_current_track: {
                int currentIndex = -1;
                boolean isPlaying = false;

                if ((playlist != null) && (audioService != null)) {
                    isPlaying = playlist.matches(audioService.getPlaylist());
                    currentIndex = playlist.getCurrentIndex();
                }

                if (isPlaying && (currentIndex != -1)) {
                    Intent myIntent = new Intent(this, Podcast24883_Episode.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast24883_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(myIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                return true;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            // The scroll position is saved first, so refreshRecyclerView can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24883");
                return true;
            }

            // Sets the mode without a toast; without a playlist the item falls through to the base
            // class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }

            // With an active service the text is its now-playing text, unless that is the no-track
            // placeholder, plus the current uri. Without one it comes from the playlist's current
            // item, and when both give nothing the app-name text is shared.
            case R.id.share: {
                String prompt = "";

                if ((audioService != null) && audioService.isActive()) {
                    String titleText = audioService.getNowPlayingText();

                    if ((titleText != null) && (titleText.length() > 0) &&
                            !titleText.equals(getString(R.string.no_track))) {
                        prompt = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (prompt.length() > 0) {
                            prompt += " ";
                        }

                        prompt += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    prompt = buildNowPlayingText(playlist.getCurrentItem());
                }

                // No track now playing
                if (prompt.length() == 0) {
                    prompt = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, prompt);
                startActivity(intent);
                return true;
            }

            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
                return true;
            }

            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private Playlist.ShuffleMode getPlaybackOrder(){
        // Starts from SEQUENTIAL, and SEQUENTIAL is what every caller here receives as the shuffle
        // mode for the playlists and expanders it builds.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if( mode == null){

            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService!=null){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Saves the scroll position and playback summary each time the screen leaves the
        // foreground.
        saveListPosition();

        configChanging = false;
    }

    private void saveListPosition()
    {
        if(layoutManager != null){

            // -1 means no row is fully visible, so 0 is stored. The playlist's playback state name
            // and current index are stored alongside when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( index == -1){
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist!= null){
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {

            // Defaults to the top row when nothing was saved.
            int index = prefs.getInt("listIndex", 0);

            if(layoutManager!=null){
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when both the service and the playlist exist and the service's playlist
        // matches this one.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M no write-settings permission is needed, so the result is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * For track info, each section's heading, divider line and text are shown together when its
     * text is non-empty and hidden together otherwise. For the wait dialog, preparing it starts
     * the fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set title
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the no-title string instead.
                        textView.setText((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Set artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set Metadata
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set track info
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Scroll it when ready
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_WAIT_INFO: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams are fetched only when the uri differs from the last one that
                    // failed; a repeat shows empty info at once.
                    if (item.type.isLiveStream()) {
                        // Ignore duplicate errors
                        if (isNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Listener liveListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    if (info == null) {
                                        // The page is remembered only when it could not be read,
                                        // and that gates the next live-stream fetch.
                                        lastErrorHtml = item.uri;
                                    }
                                    showTrackInfo(item, (info != null) ? info : TrackInfo2.empty());
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(liveListener);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }

                        break;
                    }

                    pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Assets are opened inside the playlist folder when one is set. Example:
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3". An IOException shows
                    // empty info through the handler instead.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filename = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;        // We are done

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a live stream nor an asset is fetched by uri as
                        // a remote file.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                } else {
                    // Nothing to fetch
                    if (handler != null) {
                        // Posted, so the removal runs after showDialog has finished showing the
                        // dialog it is preparing.
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_WAIT_INFO);
                            }
                        });
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);

        if (menuItem != null) {
            boolean isPlaying = false;
            int currentIndex = -1;

            if ((playlist != null) && (audioService != null)) {
                isPlaying = playlist.matches(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
            }

            // Visible only when the service plays this playlist and it has a current index, the
            // same test goto_current_track uses.
            menuItem.setVisible((currentIndex != -1) && isPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermission and pick the sound type; other codes go
        // to the base class. The parked request is cleared after every result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED stored status re-expands,
        // SAVED reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24883_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        // Marks a configuration change in progress; onPause sets it back to false.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Save "pending" items
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView  = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, so a recreated dialog opens
                // at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Bind to Service
        if (!audioServiceBound && !audioBindRequested) {
            // Both flags are checked so a bind already requested, for example by playTrack, is not
            // repeated.
            audioBindRequested = true;

            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after onStop unbinds;
            // BIND_WAIVE_PRIORITY keeps this binding from raising the service's priority.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE |
                    Context.BIND_WAIVE_PRIORITY);
        } else if (cacheServiceBound && (cacheService != null)) {
            // Already bound: the cache is reselected and remerged, since it may have changed while
            // the screen was stopped.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Register for cache broadcasts
        if (cacheServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop clears the
            // fields, so there is one registration per start and stop cycle.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if(cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // Register for Service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for SetRingtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint () {
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, since expansion
        // saves on its own.
        if (playlistExpandable &&
                !Podcast24883_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the services are released, so the task stops its walk early and its
        // result redraws nothing.
        if(cacheTask!=null){
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }

        // The adapter drops its cache reference before the service is unbound and the field is set
        // to null.
        PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            adapter.setCache(null);
        }

        // Asks for the cache to be saved while the service reference is still held.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister broadcasts
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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

        // Clear any references
        trackTitleView = null;
        // With seekBar null, progressUpdater and the POSITION_CHANGED handler skip their updates
        // until a new seek bar is assigned.
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stores the text for recreation and shows it in the title view, looking the view up again
     * when the cached reference was cleared.
     */
    private void setStatusText(String newValue) {
        statusText = newValue;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newValue);
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, giving it the
     * cache only when the cache service is bound; it then restores the scroll position and may
     * start automatic playback.
     */
    private void refreshRecyclerView(){
        if( recyclerView == null){return;}
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,cacheService,R.layout.podcast_list_row_podcast24883));
        }
        else
        {
            PlaylistAdapter adapter =  (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService!=null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Start the requested track unless the service is busy with our playlist
            if(autoPlayTrackIndex >=0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // A requested track starts only if the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist, nothing restarts, yet the
                // request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without an automatic-play request or playOnResume there is nothing to start, so
                // the method returns here.
                if(playOnResume == false) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

            }
            playOnResume = false;

        }

    }

}
