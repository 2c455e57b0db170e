/*
 * Runs one podcast's episode list screen: it gets a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback and downloads through two bound services, AudioService and
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves, unbinds and unregisters them again, so the service fields are filled only by the
 * connection callbacks. Expandable playlists arrive later from Podcast24847_PlaylistManager as
 * broadcasts, which replace the playlist field, hand it to the audio service and redraw the rows.
 * Context menu groups, options items and transport buttons become service intents, while a
 * CacheSyncTask reconciles cache records with files on disk and with the player's state. Track
 * info and ringtone requests are multi-step flows whose progress is held in fields such as
 * pendingTrack, pendingRequestType and pendingItemId.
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

public class Podcast24847 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener
{
    /**
     * Index handed to AppUtils.getActivityName to name this screen in share text when nothing
     * better is available; it starts at -1.
     */
    int activityIndex = -1;

    /**
     * These two carry a ringtone request across the asynchronous permission steps: the type is one
     * of the SET_RINGTONE_* values and the id is a playlist position. Both are -1 when no request
     * is in flight, and every dialog, result or cancel path resets them together.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences in onStart each time the activity becomes visible.
     */
    private PlayMode playerType = PlayMode.STREAM;

    /**
     * Shared by every instance; shouldShowAds asks it whether ads are allowed for the "none" key.
     */
    private static AndromoActivity.AdGate featureChecker = new AndromoActivity.AdGate();
    /**
     * Static switch read by onCreateItemContextMenu; when false, the Download and
     * Download-and-play entries are not offered.
     */
    private static boolean downloadEnabled = true;

    /**
     * Updated by onPositionChanged with any id other than -1.
     */
    private int selectedPosition;

    // Playlist

    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar progressBar;
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last status line shown by showStatus; saved and restored so an error message survives
     * recreation of the activity.
     */
    private String statusText;
    private int unsetPosition = -536870913;
    private int unsetDuration = -536870913;

    /**
     * Registers the receivers for app-local broadcasts from the audio, cache, ringtone and
     * playlist manager services.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // Audio service
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBinding turns true as soon as
     * bindService is called, so onStart and playTrack do not bind twice while a connection is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Cache service

    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Same pair of flags for the cache service connection; onStop also nulls audioCacheService
     * after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Gate the ringtone, notification and alarm actions in onContextItemSelected; while a flag is
     * false its group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the Share context entry and its handler; showShareAction decides whether
     * the Share options item is shown as an always-visible action or removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled each time
     * in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
     * onSaveInstanceState persists it with the strings below so onPrepareDialog can refill the
     * dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the dialog's scroll view; captured in onSaveInstanceState and reapplied
     * once the description has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * saved across recreation, and cleared when info arrives, the fetch fails or the user cancels.
     */
    AudioItem pendingTrack;
    /**
     * Fetch started in onPrepareDialog; cancelled by the waiting dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose info fetch last failed with one of the error codes TrackInfoCallback
     * keeps. isNewHtml compares against it so that stream is not fetched again; volatile so a
     * write from any thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * True when the track type and file arrays describe a playlist that the playlist manager must
     * expand instead of one built directly; it controls the refresh item, saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshList or the audio connection to start track 0 once both the playlist and the
     * service exist; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Shows the playlist rows; whenever an adapter is set it is a PlaylistAdapter and is cast as
     * one throughout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh indicator
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu expands the refresh item later; saved across recreation.
     */
    private boolean showProgressOnRefresh;
    /**
     * Whether the options menu keeps the refresh item; set true only for expandable playlists.
     */
    private boolean needRefreshAction;

    // Life cycle

    @Override public void onCreate(Bundle savedState)
    {
        // Restores saved UI state, reads the auto-play request and starts getting a playlist. An
        // expandable one is requested from the playlist manager and arrives later by broadcast,
        // while a fixed one is built here from resource arrays and shown at once. If the manager
        // is already loading or expanding, no new request is made and the broadcast for the
        // running job delivers the result.
        super.onCreate(savedState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24847_activity_title);

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it skips re-measuring itself on each update.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // savedState is non-null only when the activity is being recreated; the keys read here
        // match the ones written in onSaveInstanceState.
        if (savedState != null)
        {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedState.getString("LastBad7Html");

            pendingTrack = savedState.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was interrupted; this later changes the max age
            // passed to loadPlaylist from a day to zero.
            if (pendingTrack != null) gettingTrackInfo = true;

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            // Shows the saved status line in the track title view again.
            if (statusText != null) showStatus(statusText);

            showProgressOnRefresh = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // Track to start once both the playlist and the audio service are ready, or -1 for
            // none; consumed by refreshList or by the audio connection.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast24847_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist.isExpandable decides from the type and file arrays whether this goes
            // through the manager or is built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24847_track_types,
                    R.array.Podcast24847_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The max age is one day normally and zero while the info dialog is showing or a
                // fetch was pending at save time. Example: rotating the screen during a fetch
                // restores pendingTrack, so gettingTrackInfo is true and 0 is passed.
                long maxAgeMsecs = 0L;
                if ((!showingTrackInfo) && (!gettingTrackInfo)) maxAgeMsecs = DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAgeMsecs);
            }
            else
            {
                // Fixed playlist built synchronously from the four parallel resource arrays, with
                // the same path, source, shuffle mode and episode class as expandPlaylist and
                // repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24847/podcast_playlist_407387_214224_24847";
                expander = expander.fromResources(this, R.array.Podcast24847_track_files, R.array.Podcast24847_track_titles,
                        R.array.Podcast24847_track_descriptions, R.array.Podcast24847_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847_Episode";
                playlist = expander.build();
                // The adapter is created now because a fixed playlist gets no manager broadcast
                // that would do it later.
                refreshList();
            }
        }
        else
        {
            // On a fresh start the flags come from the resource arrays; after recreation they were
            // already restored from savedState.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24847_track_types,
                        R.array.Podcast24847_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows progress for an expansion already under way; if the menu is not built yet,
            // updateRefreshAction defers it through showProgressOnRefresh.
            if (Podcast24847_PlaylistManager.isExpanding(this)) updateRefreshAction();
        }

        // While this screen is in front the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the current screen rotation in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    /**
     * For expandable playlists, checks what the manager last did while the activity was stopped:
     * an EXPANDED status starts a new expansion and a SAVED status reloads the saved file with a
     * one-day max age, while other statuses change nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdLoader.reset();

            PlaylistStatus status = Podcast24847_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list position and the playlist's player state to preferences each time the
     * activity leaves the foreground, then clears retainingConfig.
     */
    @Override public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    /**
     * Binds the audio and cache services and registers the four local receivers. Each step is
     * guarded by a flag or a null receiver field, so a repeated onStart without an onStop in
     * between does not bind or register twice.
     */
    @Override public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START action and player type 2 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running, and audioConnection receives it.
            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;

            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(cacheIntent);

            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if ((cacheBound) && (audioCacheService != null))
        {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24847_cache.dat");
        }

        // Each receiver is created only while its field is null, and onStop nulls the field after
        // unregistering, which keeps registration and unregistration paired.
        if (cacheReceiver == null)
        {
            // Covers download, status, already-cached, delete, load, cancel and error broadcasts
            // from the cache service.
            IntentFilter cacheIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, cacheIntentFilter);
        }

        // Covers state, now-playing text, position, track and error broadcasts;
        // AudioServiceReceiver drops them all unless the service holds this playlist.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
        }

        // These actions carry this podcast's prefix, so only its own playlist manager results
        // match this filter.
        if (playlistReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
        }
    }

    /**
     * Undoes onStart in order: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the sync task, unbinds the audio service, detaches the cache from the
     * adapter, asks the cache service to save, unbinds the cache service, unregisters all four
     * receivers and drops cached views.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast24847_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Cancelling makes the sync loop stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // audioService is not cleared here, so code running while unbound can still see the last
        // service instance; only onDestroy nulls it.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter gets a null CacheSnapshot so it stops reading from the cache service that is
        // about to be unbound.
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        PlaylistAdapter pa;
        if (recyclerAdapter != null)
        {
            pa = (PlaylistAdapter)recyclerAdapter;
            pa.setCache((CacheSnapshot)null);
        }

        // Called while audioCacheService still refers to the bound service, because the unbind
        // below sets it to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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

        // showStatus looks the title view up again the next time it is needed.
        trackTitleView = null;
        progressBar = null;

        // Collapses any refresh progress and clears a deferred request for it.
        hideRefreshProgress();
    }

    /**
     * Reloads the banner into the content ad layout after the base class has reloaded its ads.
     */
    @Override public final void loadAds()
    {
        super.loadAds();

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the progress started by updateRefreshAction and cancels any deferred request; before
     * the menu exists only the flag is cleared, since a null refreshMenuItem is skipped.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        showProgressOnRefresh = false;
    }

    /**
     * Returns true only for a non-null address that differs from lastBadHtml; null gives false.
     * Example: once a stream's fetch fails, its address is in lastBadHtml, so the next info
     * request for it gets false and shows empty info instead of fetching again.
     */
    private boolean isNewHtml(String pageHtml)
    {
        if (pageHtml != null) return (!pageHtml.equals(lastBadHtml));

        return false;
    }

    @Override protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the track info, fetch and refresh state under the keys onCreate reads back. The
     * scroll offset is read from the live dialog only while it is showing; otherwise no offset is
     * written and onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // pendingTrack is stored as a Parcelable; onCreate uses its presence to learn that a fetch
        // was interrupted.
        if (pendingTrack != null) state.putParcelable("GettingTrackInfo", pendingTrack);

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", showProgressOnRefresh);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Marks that state is being retained for a configuration change; onPause clears the mark
     * again.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any track info fetch and drops the pending track and the audio service before the
     * base teardown. The fetch callbacks hold a reference to this activity.
     */
    @Override public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    // UI

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the list menu, then keeps or removes the share and refresh items according to
        // showShareAction and needRefreshAction. Refresh progress that was requested before the
        // menu existed is shown now through updateRefreshAction, and the base class's
        // createOptionsMenu finishes the setup.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction)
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
        else menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            // Kept so updateRefreshAction and hideRefreshProgress can expand or collapse its
            // action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showProgressOnRefresh) updateRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * "Go to current track" is visible only when the audio service is connected, its playlist is
     * the same as this screen's, and that playlist has a current index other than -1.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    int currentTrack = playlist.getCurrentIndex();
                    if ((playingThisPlaylist) && (currentTrack != -1)) visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options items and returns false for unknown ids or actions that cannot run,
     * passing those to the base class. Repeat items need a playlist, and the shuffle items are
     * always passed on.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent;

        switch (item.getItemId())
        {
            // Opens the episode screen at the playing track when this playlist is the one in the
            // service; otherwise control falls through to the "no current track" toast. CLEAR_TOP
            // brings back an episode screen already in the task instead of stacking another, and
            // the playlist is handed over through Podcast24847_PlaylistManager.setCurrentPlaylist.
            case R.id.goto_current_track:
                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    int currentTrack = playlist.getCurrentIndex();
                    if ((playingThisPlaylist) && (currentTrack != -1))
                    {
                        intent = new Intent(this, Podcast24847_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast24847_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the position first so refreshList can restore it after the rebuild, then
            // starts an expansion, which also shows refresh progress.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24847");

                break;

            // Builds share text: while the service is active, its now-playing text (unless that is
            // the "no track" string) plus the current item's uri; otherwise the playlist's current
            // item through describeItem; with neither, a "listening to" line naming this screen.
            // The text goes out as plain text through ACTION_SEND.
            case R.id.share:
                String listeningTo = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track))))
                    {
                        // Example: now-playing text "Ep 1" gives the listening_to line for "Ep 1",
                        // then a space and the current item's uri.
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningTo = describeItem(audioItem);
                }

                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppUtils.getActivityName(this, activityIndex));
                }

                Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                twitterIntent.setType("text/plain");
                twitterIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(twitterIntent);
                break;

            case R.id.shuffle_mode_off:
            {
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;

            // Sends the service's stop action as a start command; before the service connects
            // nothing is sent.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs before each showDialog of a managed dialog. For the info dialog it fills the five
     * sections from the trackInfo fields; for the waiting dialog it starts the fetch for
     * pendingTrack, so showing that dialog is what begins the work.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section below (artist, album, year, stream status, description) is shown only
            // when its string is non-empty; otherwise its heading, rule and text are hidden
            // together.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null)
                {
                    String titleString;
                    // A null or empty title shows the "no title" text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) titleString = trackInfoTitle;
                    else titleString = getString(R.string.track_has_no_title);

                    trackTitle.setText(titleString);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; a ScrollView limits scrollTo to its current content height, so
                        // scrolling earlier could stop short.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Fetching takes one of three paths: live streams download from the stream address,
            // assets go through an AssetInfoTask on an opened descriptor, and other items through
            // a RemoteInfoTask on the uri. The task is kept in trackInfoTask so it can be
            // cancelled.
            if (pendingTrack != null)
            {
                AudioItem track = pendingTrack;

                if (track.type.isLiveStream())
                {
                    String html = track.uri;
                    // A stream whose address last failed is not fetched again; empty info is shown
                    // at once instead.
                    if (isNewHtml(html))
                    {
                        pendingTrack = track;

                        TrackInfoCallback callback = new TrackInfoCallback(this, track);

                        Downloader downloadTask = new Downloader(callback);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(html);
                    }
                    else
                    {
                        TrackInfo2 fakeTrackInfo = TrackInfo2.empty();
                        showTrackInfo(track, fakeTrackInfo);
                    }
                }
                else
                {
                    pendingTrack = track;

                    MetadataCallback callback = new MetadataCallback(this, track);

                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fileTrack = track.uri;
                            // Asset paths are relative to the playlist folder when there is one:
                            // folder "a" and uri "b.mp3" open "a/b.mp3", while a null or empty
                            // folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) fileTrack = folder + "/" + fileTrack;

                            AssetFileDescriptor fd = getAssets().openFd(fileTrack);
                            assetTask.execute(fd);
                        }
                        catch (IOException ex)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // waiting dialog is removed by a handler runnable, which runs after
                            // this preparation returns.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) handler.post(new AssetErrorHandler(this));
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            }
            else
            {
                // With no pending track there is nothing to fetch; the posted NoItemHandler
                // removes the dialog and shows an error toast.
                if (handler != null) handler.post(new NoItemHandler(this));
            }
        }
    }

    /**
     * Creates each managed dialog once; its content is filled in onPrepareDialog on every show.
     * Other ids go to the base class.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // record the dialog as open.
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next showDialog
                // recreates it and runs onPrepareDialog again; with no task running the cancel
                // only closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            Podcast24847.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Request codes are the SET_RINGTONE_* values passed by requestStoragePermission, so each case
     * finishes its sound type for pendingItemId once writing to storage is granted. A denial, or
     * an empty result from an interrupted request, sets nothing. The pending pair is reset after
     * every result, including ones handed to the base class.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case SET_RINGTONE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_RINGTONE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_RINGTONE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Returns from the system write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed and a request is pending, it moves on to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingRequestType != -1) && (pendingItemId != -1))
                        requestStoragePermission(pendingRequestType, pendingItemId);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the text in statusText for saving and puts it into the track title view, looking the
     * view up once and reusing it until onStop or playTrack clears the reference.
     */
    private void showStatus(final String text)
    {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Finishes a stream info fetch. The fetch fields are cleared at once and the dialog work is
     * posted to the handler, which was created on the main thread with the activity, so the UI is
     * touched there whatever thread called this. The title gains the stream's song title and a
     * status section lists online state, listeners and bitrate; both are skipped when info is null
     * or the TrackInfo2.empty() instance.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTrack = null;
        trackInfoTask = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    String newline = System.getProperty("line.separator");
                    String trackTitle = item.title;

                    // Compared by reference with TrackInfo2.empty(). Example: item title "Live"
                    // and song title "Hymn" give "Live", two line separators, then "Hymn".
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        if (info.getSongTitle().length() > 0) trackTitle += newline + newline + info.getSongTitle();

                        // The online line picks one of two strings by whether info.online is
                        // non-zero; listener counts and bitrate each get their own line, joined by
                        // the system line separator.
                        shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A freshly filled dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel dialog that uses the same listener for both buttons, which tells them
     * apart by the which argument; the cancel listener covers a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks the user to allow writing system settings. OK opens
     * the system screen for this package with startActivityForResult so onActivityResult can
     * continue; Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int pendingRequest, final int position)
    {
        pendingRequestType = pendingRequest;
        pendingItemId = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemId = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void requestStoragePermission(final int pendingRequest, final int position)
    {
        pendingRequestType = pendingRequest;
        pendingItemId = position;

        // With storage writing not yet granted, a rationale dialog comes first when the system
        // says one should be shown; otherwise the permission is requested directly. Either way the
        // request code is the pending type.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24847.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
            }
        }
        else
        {
            // Permission already held, so the request runs at once; a type outside the three cases
            // sets nothing, and the pair is still cleared.
            switch (pendingRequestType)
            {
                case SET_RINGTONE_RINGTONE:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_RINGTONE_NOTIFICATION:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_RINGTONE_ALARM:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for the ringtone type only, that the device has
     * telephony; each failure shows a toast naming the problem. On success SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An invalid position leaves audioItem null and ends in the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }
                    else
                    {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type is refused.
                        if ((!hasTelephony) && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        }
                    }

                    // The extras carry the Parcelable item, the playlist folder and the
                    // RingtoneManager type as one of its three constants.
                    Intent intent = new Intent(Podcast24847.this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String ringtoneTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings is an install-time permission, so the
     * check passes; from 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    // A missing telephony service counts as a phone
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount or absent storage both give false.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Popup menu

    @Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for one row. Every entry uses the row position as its item id
        // and its action as its group id, which onContextItemSelected reads back. Playback and
        // cache entries need the cache service; without it only Share can appear.
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null) menu.setHeaderTitle(item.title);
            else menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null)
            {
                boolean cached = false;
                // isCurrent can become true only when audioService is non-null, which the
                // isPlaying and isPaused calls further down rely on.
                boolean isCurrent = false;

                if (item != null) cached = audioCacheService.isCached(item.uri);

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    isCurrent = playingThisPlaylist && playlist.isCurrentIndex(position);
                }

                // First branch: items that play without downloading (not downloadable, a local
                // file, or already cached). Second branch: remote downloadable items, whose
                // download, cancel and stream entries depend on the cache status.
                if ((item == null) || (!item.isDownloadable()) || (item.isLocalFile()) || (cached))
                {
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this row is the current track and its playlist is
                    // already in the Playing state.
                    if ((!isCurrent) || (state != AudioService.PlaybackState.Playing))
                        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);

                    if (isCurrent)
                    {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing))
                            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        // Rewind appears for the current track once the player has moved past 0,
                        // and for other tracks when the cache service holds a stored progress
                        // above 0.
                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    if ((item != null) && (audioCacheService.isCached(item.uri)))
                        menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
                else
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download entries are hidden while the item is queued, downloading,
                        // downloaded or playing, and Download-and-play is also hidden while it
                        // streams. Example: status NONE offers both entries, status STREAMING
                        // offers only Download.
                        boolean canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload)
                        {
                            boolean streaming = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.STREAMING;
                            if (!streaming)
                                menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean downloading = audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (downloading)
                        menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean stream = (streamStatus != CacheItem.CacheStatus.STREAMING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                            (streamStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                            (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (stream)
                        menu.add(GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);

                    if (isCurrent && audioService.isPlaying())
                        menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);

                    // In this branch pause, stop and rewind for the current track follow the
                    // service's playing or paused state rather than the playlist's playbackState.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0))
                            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else
                    {
                        int progress = audioCacheService.getProgress(item.uri);
                        if (progress > 0) menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

            // Share is added for any valid row while shareEnabled holds, with or without the cache
            // service.
            if (shareEnabled)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a context entry: the item id is the playlist position and the group id the action.
     * Id -1 and unknown groups go to the base class; every handled group returns true, even when
     * its guard stopped it from acting.
     */
    @Override public boolean onContextItemSelected(MenuItem items)
    {
        int menuItemIndex = items.getItemId();

        if (menuItemIndex != -1)
        {
            AudioItem audioItem;

            switch (items.getGroupId())
            {
                case GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent twitterIntent = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(menuItemIndex);

                            if (audioItem != null)
                            {
                                String listeningTo = describeItem(audioItem);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to, AppUtils.getActivityName(this,
                                            activityIndex));

                                twitterIntent = new Intent(Intent.ACTION_SEND);
                                twitterIntent.setType("text/plain");
                                twitterIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (twitterIntent != null) this.startActivity(twitterIntent);
                    }

                    break;

                case GROUP_RINGTONE:
                    // Ringtone, notification and alarm share one flow: with settings access, go
                    // straight to the storage permission step, otherwise ask for settings access
                    // first.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings()) requestStoragePermission(SET_RINGTONE_RINGTONE, menuItemIndex);
                        else requestWriteSettingsPermission(SET_RINGTONE_RINGTONE, menuItemIndex);
                    }

                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings()) requestStoragePermission(SET_RINGTONE_NOTIFICATION, menuItemIndex);
                        else requestWriteSettingsPermission(SET_RINGTONE_NOTIFICATION, menuItemIndex);
                    }

                    break;

                case GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings()) requestStoragePermission(SET_RINGTONE_ALARM, menuItemIndex);
                        else requestWriteSettingsPermission(SET_RINGTONE_ALARM, menuItemIndex);
                    }

                    break;

                // pendingTrack is set before showDialog because onPrepareDialog starts the fetch
                // for whatever pendingTrack holds.
                case GROUP_INFO:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null)
                        {
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                // Live streams are skipped. A PendingIntent that plays this position is built and
                // given to the cache service as the autoplay intent with the download; without a
                // bound service the same request goes out as a DOWNLOAD intent that starts the
                // service.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                boolean local = audioItem.type.isLiveStream();
                                if (!local)
                                {
                                    // Each call takes a fresh request code so this PendingIntent
                                    // is not merged with an earlier one for a different track.
                                    int requestCode = RequestCodes.next();
                                    PendingIntent intent = buildPlayPendingIntent(this, playlist, menuItemIndex,
                                            audioItem.title, requestCode);
                                    if (intent != null)
                                    {
                                        if (audioCacheService != null)
                                            audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, intent);
                                        else
                                        {
                                            Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", intent);
                                            startService(downloadIntent);
                                        }

                                        Analytics.logEvent("Podcast", "Play", "Podcast24847");
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;

                // Plain download without autoplay; live streams are skipped. It goes through the
                // bound service when there is one, otherwise through a DOWNLOAD intent that starts
                // it.
                case GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                boolean local = audioItem.type.isLiveStream();
                                if (!local)
                                {
                                    if (audioCacheService == null)
                                    {
                                        Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                    else audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                        }
                    }

                    break;

                // Needs the bound cache service; without it nothing is sent.
                case GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;

                // Stream and Play both go through playTrack, which also picks up stored progress
                // as the start position.
                case GROUP_STREAM:
                case GROUP_PLAY:
                    playTrack(menuItemIndex);

                    Analytics.logEvent("Podcast", "Play", "Podcast24847");

                    break;

                // Pause, stop and rewind act only when this row is the service's current track in
                // this playlist; the service is marked active with player type 2 before the
                // command is sent.
                case GROUP_PAUSE:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex);
                            if (isCurrent)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                case GROUP_STOP:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex);
                            if (isCurrent)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                // On the current track, rewind seeks the player to 0 and clears stored progress;
                // on any other row it only clears stored progress, which needs the cache service.
                // The rows are redrawn when anything changed.
                case GROUP_REWIND:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = playingThisPlaylist && playlist.isCurrentIndex(menuItemIndex);
                            boolean anyChange = false;
                            if (isCurrent)
                            {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);

                                anyChange = true;
                            }
                            else
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                    anyChange = true;
                                }
                            }

                            if (anyChange)
                            {
                                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                                PlaylistAdapter pa;
                                if (recyclerAdapter != null)
                                {
                                    pa = (PlaylistAdapter)recyclerAdapter;
                                    pa.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;

                // Removes the cached copy through the bound service or, when unbound, through a
                // DELETE intent that starts it.
                case GROUP_DELETE:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(menuItemIndex);

                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else audioCacheService.deleteItem(audioItem.uri);
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(items);

            }
        }
        else {
            return super.onContextItemSelected(items);
        }

        return true;
    }

    @Override protected final boolean isHomeActivity()
    {
        return false;
    }

    @Override public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType()
    {
        return "Podcast";
    }

    @Override protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24847_activity_title);
    }

    @Override protected final boolean shouldShowAds()
    {
        return featureChecker.isAllowed(this, "none");
    }

    @Override protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists its enum name under
     * REPEAT_MODE in the shared preference file, and shows the message in a toast when one is
     * given. commit writes synchronously, so the value is stored before this returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences settings = getSharedPreferences(PREFERENCE_SHARED_STRING, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(P_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if (message != null && message.length() > 0)
            {
                // One toast is created lazily and reused, so quick repeated taps replace its text
                // instead of queueing several toasts.
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    // Other UI

    @Override public void onClick(View control)
    {
        // Handles the transport and indicator buttons. Play hands this playlist to the service and
        // starts at its current index, or 0 without a playlist. Previous and next go to the
        // service when it is playing this playlist; otherwise they only move this playlist's
        // current index and redraw the rows.
        if (control != null)
        {
            int id = control.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int initialTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", initialTrack);
                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

                    startService(serviceIntent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24847");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Only when the service holds this playlist is the command sent;
                // isPlayingThisPlaylist also guarantees audioService is non-null here.
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // Moves the selection in this playlist only; the service is not told.
                    playlist.previous();

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    PlaylistAdapter pa;
                    if (recyclerAdapter != null)
                    {
                        pa = (PlaylistAdapter)recyclerAdapter;
                        pa.notifyDataSetChanged();
                    }
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    PlaylistAdapter pa;
                    if (recyclerAdapter != null)
                    {
                        pa = (PlaylistAdapter)recyclerAdapter;
                        pa.notifyDataSetChanged();
                    }
                }
                else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode currentShuffle = currentShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    currentShuffle = Playlist.ShuffleMode.SHUFFLE;
                }
                else
                {
                    currentShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each step with its
                // toast; a missing playlist counts as OFF, so the first tap asks for ONE_TRACK.
                Playlist.RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeat)
                {
                    case ONE_TRACK:
                        currentRepeat = Playlist.RepeatMode.ALL_TRACKS;
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;

                    case ALL_TRACKS:
                        currentRepeat = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;

                    case OFF:
                        currentRepeat = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override protected void onUserLeaveHint()
    {
    }

    // List UI

    private void updateRefreshAction()
    {
        // Shows refresh progress by expanding the refresh item's action view; when the menu is not
        // built yet it sets showProgressOnRefresh so onCreateOptionsMenu does it later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showProgressOnRefresh = false;
        }
        else showProgressOnRefresh = true;
    }

    /**
     * Scrolls to the position saved by saveScrollPosition, or to the top when none was saved. This
     * uses the activity's own preferences, separate from the shared file in setRepeatMode.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt(P_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: with the list scrolled so row 7 is the first whole row, 7 is stored; when
            // no row is fully visible, -1 becomes 0.
            if (index == -1) index = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null)
                {
                    settingsEditor.putInt(P_LIST_INDEX, index);

                    if (playlist != null)
                    {
                        settingsEditor.putString(P_PLAYER_STATE, playlist.playbackState.name());
                        settingsEditor.putInt(P_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    settingsEditor.commit();
                }
            }

        }
    }

    /**
     * Opens the episode screen for the tapped row through AdLoader.showInterstitial, which
     * receives an IntentLauncher for the intent. The playlist is published through
     * Podcast24847_PlaylistManager.setCurrentPlaylist first; negative positions are ignored.
     */
    @Override public final void onItemClick(int position)
    {
        if (position < 0) return;

        Intent episodeIntent = new Intent(this, Podcast24847_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast24847_PlaylistManager.setCurrentPlaylist(playlist);

        IntentLauncher launcher = new IntentLauncher(this, episodeIntent);
        AdLoader.showInterstitial(this, launcher);
    }

    /**
     * Keeps the last real item id; -1 is ignored.
     */
    @Override protected final void onPositionChanged(int itemId, int itemPosition)
    {
        if (itemId != -1) selectedPosition = itemId;
    }

    // Playlist helpers

    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title,
                                                int requestCode)
    {
        // Wraps the intent from buildPlayIntent as a service PendingIntent. The caller supplies
        // the request code, and distinct codes keep PendingIntents for different tracks apart,
        // since extras alone do not distinguish them.
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and any non-empty title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24847_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty()))
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        // Also carries a PendingIntent for a manager LOAD of Podcast24847_playlist.json, created
        // under its own fresh request code.
        Intent loadIntent = Podcast24847_PlaylistManager.createLoadIntent(context, "Podcast24847_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Makes trackNumber current, takes the item at that row from the adapter and, when both the
     * item and the service exist, sends a PLAY command with the track index. Nothing is sent when
     * the adapter or the item is missing.
     */
    private void playTrack(int trackNumber)
    {
        if (playlist != null) playlist.setCurrentIndex(trackNumber);

        AudioItem audioItem = null;
        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        PlaylistAdapter pa;
        if (recyclerAdapter != null)
        {
            pa = (PlaylistAdapter)recyclerAdapter;
            audioItem = (AudioItem)pa.getItem(trackNumber);
        }

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackNumber);

                // A stored progress of 0 or more becomes the SEEK_TO start position; negative
                // values add no extra.
                if (audioCacheService != null)
                {
                    int initialPosition = audioCacheService.getProgress(audioItem.uri);
                    if (initialPosition >= 0)
                        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", initialPosition);
                }

                startService(serviceIntent);

                // Makes showStatus look the title view up again.
                trackTitleView = null;

                // If the connection was lost, the service is bound again with the same PLAY intent
                // and audioConnection.
                if (!serviceBound)
                {
                    serviceBinding = true;

                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Builds share text from an item: the title, then whichever of album, artist and abbreviated
     * date exist in parentheses joined by commas, then a space and the uri, all wrapped in the
     * listening_to string. Example: title "Ep 1", artist "Choir", no album or date give "Ep 1
     * (Choir) " followed by the uri. Without a title only the uri is used, and a null item gives
     * the wrapper around an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if ((hasAlbum) || (hasArtist) || (hasYear))
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    else if (hasYear)
                    {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0) title += " ";
                title += item.uri;

                description = title;
            }
            else
            {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Position to auto-play, or -1; read from the launch intent in onCreate and set back to -1
     * once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Shuffle mode for built and loaded playlists; it returns SEQUENTIAL, the value the local
     * starts with.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Asks the playlist manager service to load Podcast24847_playlist.json with the given max age
     * in milliseconds; the outcome is handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxMsecs)
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.action.LOAD",
                null, this, Podcast24847_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24847_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMsecs);
        startService(intent);
    }

    /**
     * Starts a manager EXPAND from the four track resource arrays, with saving to
     * Podcast24847_playlist.json afterwards. A template playlist matching the fixed build in
     * onCreate is placed in the manager first. Refresh progress stays up until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24847_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24847/podcast_playlist_407387_214224_24847";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847_Episode";

        Podcast24847_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24847_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24847_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24847_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24847_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24847_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Attaches a PlaylistAdapter on first use, or gives the existing one the new playlist and
     * cache, then restores the scroll position. With a playlist and a connected service it honours
     * a pending auto-play: the requested track, or track 0 for autoPlayPending, starts when the
     * service is stopped or paused on a different playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
        PlaylistAdapter pa;
        if (recyclerAdapter == null)
        {
            // Passes this activity three times along with the playlist, the cache service (null if
            // not yet connected) and this podcast's row layout.
            recyclerAdapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24847);
            recyclerView.setAdapter(recyclerAdapter);
        }
        else
        {
            pa = (PlaylistAdapter)recyclerAdapter;
            if (pa != null)
            {
                pa.setPlaylist(playlist);
                // A null cache service is not passed on, so the adapter keeps its previous cache
                // until the connection supplies one.
                if (audioCacheService != null) pa.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean playerHasCurrent = audioService.isStopped();
                boolean playlistIsPlaying = audioService.isPaused();
                // Example: service paused on another podcast with autoPlayTrack 3 gives
                // playTrack(3), while a service that is playing gives no call; autoPlayTrack is
                // reset either way.
                if ((playerHasCurrent) || ((playlistIsPlaying) && (!playingThisPlaylist))) playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean playerHasCurrent = audioService.isStopped();
                boolean playlistIsPlaying = audioService.isPaused();
                if ((playerHasCurrent) || ((playlistIsPlaying) && (!playingThisPlaylist))) playTrack(0);
            }
            else return;

            // Reached only after one of the two auto-play branches; autoPlayPending is cleared
            // even when the state check declined to play.
            autoPlayPending = false;
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through
     * setCurrentPlaylist before the SAVE is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.action.SAVE",
                null, this, Podcast24847_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24847_playlist.json");
        Podcast24847_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Hands the given playlist to the audio service, carrying over its current track and player state
    private void setServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist does not match this screen's and is a different playlist
        // from newPlaylist, the method returns and the service keeps its own. Otherwise the
        // service's current index is kept if newPlaylist holds the service's current item there,
        // else that item is looked up by identity and then by uri. Example: the service was at 5
        // and a refresh inserted one episode above it, so indexOf finds the playing item at 6.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    int current = servicePlaylist.getCurrentIndex();
                    if ((current == -1) ||
                            (!AudioItem.areSame(newPlaylist.getItem(current), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) current = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else current = -1;
                    }

                    if (newPlaylist.isValidIndex(current)) newPlaylist.setCurrentIndex(current);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * True when the service is connected, this screen has a playlist, and isSamePlaylist says the
     * service's playlist is this one; receivers and buttons use it to decide whether service
     * events apply here.
     */
    private boolean isPlayingThisPlaylist()
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            return playlist.isSamePlaylist(servicePlaylist);
        }

        return false;
    }

    // Listeners

    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Connection for AudioService. On connect it gives the service this playlist when the service
     * has none, or adopts the service's playlist object when both are the same playlist. It then
     * starts a cache sync, runs any pending auto-play, and rebuilds the options menu so "go to
     * current track" reflects the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // serviceBound is set even if audioService came back null; the playlist steps below
            // then do nothing.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The adapter and this screen now share the service's playlist object, so
                    // index and state changes made by the service are seen here.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    PlaylistAdapter pa;
                    if (recyclerAdapter != null)
                    {
                        pa = (PlaylistAdapter)recyclerAdapter;
                        pa.setPlaylist(servicePlaylist);
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) cacheSyncTask.execute();

                // Auto-play here does not check the player state, unlike refreshList, and clears
                // both auto-play requests.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            supportInvalidateOptionsMenu();
        }

        // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the shared cache file, merges this
     * podcast's cache file into it, marks the audio service active when it holds this playlist,
     * gives the adapter the cache and starts a sync. On disconnect the adapter loses the cache and
     * cacheSnapshot is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Same order as onStart's reuse path; the cache receiver resyncs when a LOADED
            // broadcast names either file.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24847_cache.dat");

            if (audioService != null)
            {
                if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) audioService.setActive(true);
            }

            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            PlaylistAdapter pa;
            if (recyclerAdapter != null)
            {
                pa = (PlaylistAdapter)recyclerAdapter;
                pa.setCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) cacheSyncTask.execute();
        }

        @Override public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSnapshot = null;

            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            PlaylistAdapter pa;
            if (recyclerAdapter != null)
            {
                pa = (PlaylistAdapter)recyclerAdapter;
                pa.setCache((CacheSnapshot)null);
            }

        }
    };

    // Time

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current-time view between visible and invisible, once that view has
        // been found.
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);

                timeBlinkState = !timeBlinkState;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then schedules itself again
     * 1000 ms later while the service is playing, so it stops on its own when playback stops. A
     * position of -1 shows 0:00. It does nothing while progressBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService != null)
            {
                int currentTime;
                if (progressBar != null)
                {
                    currentTime = audioService.getPosition();

                    String timeText;
                    if (currentTime != -1)
                    {
                        progressBar.setProgress(currentTime);

                        timeText = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        progressBar.setProgress(currentTime);

                        timeText = "0:00";
                    }

                    if (currentTimeView == null)
                        currentTimeView = (TextView)Podcast24847.this.findViewById(R.id.time_current);
                    if (currentTimeView != null) currentTimeView.setText(timeText);

                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private boolean timeBlinkState = false;

    // Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Drops every audio broadcast unless the service holds this screen's playlist.
         * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label to
         * SEEK_POSITION (0 when absent), and ERROR shows the message as status text.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action))
                {
                    intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                    intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                    // Refresh the list
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    PlaylistAdapter pa;
                    if (recyclerAdapter != null)
                    {
                        pa = (PlaylistAdapter)recyclerAdapter;
                        pa.notifyDataSetChanged();
                    }
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (progressBar != null)
                    {
                        int seekPos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                        progressBar.setProgress(seekPos);
                        if (currentTimeView == null)
                            currentTimeView = (TextView)Podcast24847.this.findViewById(R.id.time_current);
                        if (currentTimeView != null) currentTimeView.setText(TimeFormatter.format(seekPos));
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
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (error != null) showStatus(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * STATUS_CHANGE redraws the rows; DELETED shows a toast when the uri belongs to this
         * playlist; LOADED for the shared or this podcast's cache file starts a new sync and
         * redraws; ERROR shows a non-empty message as a toast.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            RecyclerView.Adapter recyclerAdapter;
            PlaylistAdapter pa;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null)
                {
                    pa = (PlaylistAdapter)recyclerAdapter;
                    pa.notifyDataSetChanged();
                }
            }
            else
            {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
                {
                    String fromURL = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if ((fromURL != null) && (fromURL.length() > 0))
                    {
                        if (playlist != null) playlist.indexOfUri(fromURL);
                    }
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action))
                {
                    String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
                    {
                        // indexOfUri gives -1 for a uri outside this playlist, which suppresses
                        // the toast.
                        int track = playlist.indexOfUri(fromUri);
                        if (track != -1)
                            Toast.makeText(Podcast24847.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action))
                {
                    String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                    if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast24847_cache.dat"))))
                    {
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) cacheSyncTask.execute();

                        recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            pa = (PlaylistAdapter)recyclerAdapter;
                            pa.notifyDataSetChanged();
                        }
                    }
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action))
                {
                }
                else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0))
                        Toast.makeText(Podcast24847.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playlist manager's results. LOADED and EXPANDED both take the manager's
         * current playlist, force repeat OFF and the current shuffle mode, pass it to the service
         * through setServicePlaylist and redraw, and LOADED also saves it. NOT_LOADED starts an
         * expansion, and an ERROR with status ERROR_EXPANDING hides the refresh progress.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds this one, in which case the service is given the new
                // object afterwards.
                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast24847_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the screen unchanged and skips saving.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                }
                else return;

                refreshList();

                savePlaylist();

                if (playingThisPlaylist)
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Podcast24847_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);

                    refreshList();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs even when the manager had no playlist, so progress stops after every
                // expansion broadcast.
                hideRefreshProgress();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) ;
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24847.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                    }
                }
            }
        }
    }

    // Async tasks

    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        public CacheSyncTask()
        {

        }

        @Override protected final void onCancelled()
        {
        }

        /**
         * Runs on a background thread, reads the cache service once and the rest directly. It
         * reconciles each cached entry with the files on disk and with what the player is doing,
         * and returns true when any entry was changed.
         */
        @Override protected final Boolean doInBackground(Object... params)
        {
            // The cache service is copied to a local once, so onStop nulling the field does not
            // change the reference this run uses.
            AudioCacheService audioCacheService = Podcast24847.this.audioCacheService;
            boolean anyChange = false;

            if ((playlist != null) && (audioCacheService != null))
            {
                // With freeSpace false no file is checked and every file counts as missing.
                // Example: with storage unmounted, an available item is marked unavailable and a
                // DOWNLOADED one falls back to NONE.
                boolean freeSpace = StorageUtils.isExternalStorageAvailable();
                // When cancelQueued is true, queued downloadable items that are not live streams
                // are started during the loop.
                boolean cancelQueued = StorageUtils.isDownloadAllowed();

                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingThisPlaylist = playlist.isSamePlaylist(servicePlaylist);
                    // For another playlist the comparison item is AudioItem.empty(), so isSameAs
                    // is checked against that instead of the real playing item.
                    AudioItem streamingTrack = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = playlist.size();

                    for (int track = 0; track < playlistLength; track++)
                    {
                        if (isCancelled()) break;

                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            boolean currentTrack = (audioItem.isSameAs(streamingTrack));

                            if (audioCacheService.isCached(itemUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                // An available entry whose file is gone becomes unavailable; an
                                // unavailable entry still marked DOWNLOADED becomes available if
                                // its file exists, else its status drops to NONE. The second case
                                // always counts as a change.
                                if (cacheItem.available)
                                {
                                    boolean fileExists = false;
                                    if ((freeSpace) && (audioCacheService != null))
                                    {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            fileExists = new File(path).exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        audioCacheService.setAvailable(itemUri, false);
                                        anyChange = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((freeSpace) && (audioCacheService != null))
                                    {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            fileExists = new File(path).exists();
                                        }
                                    }

                                    if (fileExists) audioCacheService.setAvailable(itemUri, true);
                                    else audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);

                                    anyChange = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                if ((cancelQueued) && (cacheStatus == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        boolean itemIsLive = audioItem.type.isLiveStream();
                                        if (!itemIsLive) audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (cacheStatus == CacheItem.CacheStatus.STREAMING))
                                {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is reset to STOPPED.
                                    if ((!playingThisPlaylist) || (!currentTrack))
                                    {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                        anyChange = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, chosen by isStreaming, PAUSED while paused, and
                            // unchanged otherwise.
                            if ((playingThisPlaylist) && (currentTrack))
                            {
                                CacheItem.CacheStatus streamingStatus = null;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming()) streamingStatus = CacheItem.CacheStatus.STREAMING;
                                    else streamingStatus = CacheItem.CacheStatus.PLAYING;
                                }
                                else if (audioService.isPaused())
                                {
                                    streamingStatus = CacheItem.CacheStatus.PAUSED;
                                }

                                if (streamingStatus != null)
                                {
                                    audioCacheService.setStatus(itemUri, streamingStatus);
                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; play states are left as
                    // they are.
                    int playlistLength = playlist.size();

                    for (int track = 0; track < playlistLength; track++)
                    {
                        if (isCancelled()) break;

                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            String itemUri = audioItem.uri;
                            if (audioCacheService.isCached(itemUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(itemUri);
                                if (cacheItem.available)
                                {
                                    boolean fileExists = false;
                                    if ((freeSpace) && (audioCacheService != null))
                                    {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            fileExists = new File(path).exists();
                                        }
                                    }

                                    if (!fileExists)
                                    {
                                        audioCacheService.setAvailable(itemUri, false);
                                        anyChange = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((freeSpace) && (audioCacheService != null))
                                    {
                                        if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                        {
                                            String path = audioCacheService.getFilePath(cacheItem.fileName);
                                            fileExists = new File(path).exists();
                                        }
                                    }

                                    if (fileExists) audioCacheService.setAvailable(itemUri, true);
                                    else audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);

                                    anyChange = true;
                                }
                            }
                        }
                    }
                }
            }

            return anyChange;
        }

        @Override protected final void onPostExecute(Boolean syncStatus)
        {
            // Redraws the rows only when the sync changed something, was not cancelled and the
            // list still exists.
            if ((!isCancelled()) && (syncStatus) && (recyclerView != null))
            {
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                PlaylistAdapter pa;
                if (recyclerAdapter != null)
                {
                    pa = (PlaylistAdapter)recyclerAdapter;
                    pa.notifyDataSetChanged();
                }
            }
        }
    }

    // Constants and static data

    private static final int WRITE_SETTINGS = 50;
    /**
     * Ringtone request types, also used as the permission request codes that
     * onRequestPermissionsResult switches on.
     */
    private static final int SET_RINGTONE_RINGTONE = 1;
    private static final int SET_RINGTONE_NOTIFICATION = 2;
    private static final int SET_RINGTONE_ALARM = 3;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids that name the action while the item id carries the row position; they
     * are distinct because onContextItemSelected switches on them.
     */
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;

    /**
     * Groups for share, info and the three sound types, handled in onContextItemSelected.
     */
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_RINGTONE = 1;

    /**
     * Keys in the activity's own preferences for the list position, current track and player state
     * written by saveScrollPosition.
     */
    private static final String P_LIST_INDEX = "listIndex";
    private static final String P_CURRENT_TRACK = "currentTrack";
    private static final String P_PLAYER_STATE = "playerState";
    /**
     * Repeat mode key in the shared preference file named by PREFERENCE_SHARED_STRING.
     */
    private static final String P_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_SHARED_STRING = "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity";

    /**
     * Passes a stream's status to showTrackInfo. On error, only codes -3 and -1 keep the address in
     * lastBadHtml, so the same stream is not fetched again.
     */
    static final class TrackInfoCallback implements Downloader.DownloadListener2 {
        /**
         * Strong references, so the activity stays reachable for as long as the download task
         * keeps this callback.
         */
        final Podcast24847 podcast;
        final AudioItem item;

        TrackInfoCallback(Podcast24847 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                podcast.lastBadHtml = uri;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            // showTrackInfo clears the fetch state and posts the dialog work to the activity's
            // handler.
            podcast.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fills the track info fields from a file's tags and shows dialog 2 in place of dialog 3.
     */
    static final class MetadataCallback implements TrackInfoTask.Listener {
        final Podcast24847 podcast;
        final AudioItem item;

        MetadataCallback(Podcast24847 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            // Calls removeDialog and showDialog directly rather than through the handler, so it
            // expects to run on the main thread.
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            podcast.trackInfoTitle = item.title;
            // A null info leaves artist, album and year empty, which hides their sections in
            // onPrepareDialog.
            if (info != null) {
                podcast.trackInfoArtist = info.artist;
                podcast.trackInfoAlbum = info.album;
                podcast.trackInfoYear = info.year;
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the waiting dialog and says the track info could not be had.
     */
    static final class AssetErrorHandler implements Runnable {
        final Podcast24847 podcast;

        AssetErrorHandler(Podcast24847 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the waiting dialog and says the track info could not be had.
     */
    static final class NoItemHandler implements Runnable {
        final Podcast24847 podcast;

        NoItemHandler(Podcast24847 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
