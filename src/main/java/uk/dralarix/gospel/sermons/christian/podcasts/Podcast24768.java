/*
 * Shows one podcast's episode list and lets the user play, stream, download, share and inspect
 * episodes through two bound services, an audio player and a download cache. onCreate either
 * builds the playlist from resource arrays or asks a playlist-manager service to load or expand
 * it. PlaylistManagerReceiver takes the broadcast answer, replaces the playlist, syncs it into the
 * player and redraws the list. The service references and the four local receivers are live only
 * between onStart and onStop, while CacheStatusTask reconciles each episode's cache status in the
 * background with stored files and player state.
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

/**
 * The activity is itself the row-click, context-menu and adapter listener: refreshList passes this
 * three times to the PlaylistAdapter constructor, so row taps arrive in onItemClick and long
 * presses in onCreateItemContextMenu. Receivers, dialogs and menus run on the main thread.
 * CacheStatusTask's doInBackground, however, reads playlist, audioService and audioCacheService
 * from a worker thread while the main thread may replace them.
 */
public class Podcast24768 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so it is shared by every instance of this activity. When false,
     * onCreateItemContextMenu omits both the Download and the Download and play entries for remote
     * episodes, though Cancel download and Stream can still be offered.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * A single gate shared by every instance of this activity and kept across re-creation;
     * shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * File name handed to the playlist-manager service on every save, load and expand request. It
     * is also built into the reload PendingIntent that buildPlayIntent gives the player, so all of
     * them refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast24768_playlist.json";
    /**
     * Podcast-specific cache file, merged into the shared "audio_cache.dat" cache whenever the
     * cache service connects or onStart finds it already bound. A LOADED broadcast naming either
     * file restarts CacheStatusTask.
     */
    private static final String CACHE_FILENAME = "Podcast24768_cache.dat";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. Passed as the maximum age to loadPlaylist
     * from onRestart and from onCreate, except that onCreate passes 0 when it is restoring a
     * track-info dialog or a pending info fetch.
     */
    private static final long TWENTY_FOUR_HOURS = 86400000;

    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE prompt, one per sound kind. The same value is
     * kept in pendingPermissionRequest. Both checkPermissionAndSetSound and
     * onRequestPermissionsResult translate 1, 2 and 3 into the sound types 1, 2 and 4, which
     * getSoundTypeName names ringtone, notification sound and alarm sound.
     */
    private static final int PERMISSION_REQUEST_SET_SOUND_1 = 1;
    private static final int PERMISSION_REQUEST_SET_SOUND_2 = 2;
    private static final int PERMISSION_REQUEST_SET_SOUND_3 = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult acts only on this code and then resumes the remembered sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. onCreateItemContextMenu puts the list index in each item's id and
     * the action in its group, and onContextItemSelected switches on the group, so every value
     * here must stay distinct from the others.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: 3 is the
     * indeterminate progress shown while track info is fetched, and 2 is the finished track-info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Last message passed to showStatus. It is saved as "StatusText" and shown again in onCreate,
     * so a player error stays visible after re-creation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound is set by the cache connection callback. Binding is set by onStart before bindService,
     * so a second onStart before the callback does not bind twice. onStop resets both flags
     * together with the service reference.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest reconciliation task started by startCacheStatusTask. onStop cancels only this stored
     * one, and onPostExecute skips the list refresh when the task was cancelled.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO. onPrepareDialog fills its
     * views, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info texts filled by showTrackInfo and displayed by onPrepareDialog. All of them, plus
     * the scroll offset, go into the saved instance state and are read back in onCreate, so a
     * visible info dialog returns with the same contents and scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being fetched; non-null means DIALOG_GETTING_TRACK_INFO is in
     * progress. It is parcelled into the saved state, and onCreate treats its presence like a
     * showing info dialog. It is cleared when a result arrives, the fetch fails, the progress
     * dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info task. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and it is cleared when its listener delivers a result.
     */
    TrackInfoTask metadataTask;
    /**
     * URI checked by isNewHtml before a live-stream info fetch. When it equals the item's URI,
     * onPrepareDialog shows empty info instead of starting StreamInfoTask. Every info result
     * resets it to null, and it is kept across re-creation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist-manager service must
     * expand. It decides whether onCreate loads, whether onRestart reloads or re-expands, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has run with refreshNeeded true.
     * refreshInProgress records a progress request made before the item existed, and
     * onCreateOptionsMenu replays it. Both flags are saved across re-creation.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * True while the finished track-info dialog is up. Its OK and cancel listeners clear it, and
     * it is saved so onCreate knows the info was being shown.
     */
    boolean showingTrackInfo;
    /**
     * Replaced wholesale by onCreate, by PlaylistManagerReceiver, and by the audio connection when
     * the player already holds an equal playlist. Each replacement reaches the adapter through
     * refreshList or setPlaylist.
     */
    private Playlist playlist;
    private CacheSnapshot metaDataItem;
    /**
     * Views looked up lazily. playTrack and onStop null trackTitleView, and onStop nulls
     * progressBar, so the next use finds them again. Progress updates are skipped while
     * progressBar is null.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int lastRequestResult;
    /**
     * Passed as-is to AppUtils.getAppName when share text would otherwise be empty; the shown code
     * never assigns it after initialisation.
     */
    int listIndex = -1;
    /**
     * Permission request in flight and its list index, -1 when none. Both are set before any
     * dialog or system prompt because the answer arrives in a later callback. Every exit path,
     * whether grant, refusal or cancel, resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Single toast reused by setRepeatMode, so repeated taps update one toast's text instead of
     * queuing several.
     */
    private Toast statusToast = null;
    private int pendingNotifyId = -536870913;
    private int pendingRequestId = -536870913;
    /**
     * Counterparts of audioCacheBound and audioCacheBinding for the player. onStart binds only
     * when both are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the matching context-menu cases in onContextItemSelected. shareMenuEnabled also
     * decides whether onCreateItemContextMenu adds Share, and shareActionEnabled keeps or removes
     * the toolbar share item.
     */
    private boolean setRingtoneMenuEnabled = false;
    private boolean setNotificationMenuEnabled = false;
    private boolean setAlarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the blink runnable applies on its next run; it flips after every run.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     * It is used to show and remove dialogs from info-task callbacks.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track to start once both the playlist and the player exist, read from the "AutoPlayTrack"
     * extra in onCreate; -1 means none. Whichever of the audio connection callback and refreshList
     * sees both first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Links the activity to the player service. onStart and playTrack bind with it, and onStop
     * unbinds it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service that is read with get(); the result is
            // checked for null just below before any use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if ((playlist != null) && (audioService != null)) {
                // If the player already holds a non-empty playlist equal to this one, the activity
                // adopts the player's instance, so both share the current index and playback
                // state. If the player holds a different playlist, it is left alone. If it holds
                // none or an empty one, it is given this activity's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isCacheEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isCacheEnabled());
                }
                // Now that the player is known, cache statuses can be aligned with the current
                // track's playing, streaming or paused state.
                startCacheStatusTask();
                // An explicit track from the launch intent wins over the pending flag. Both are
                // cleared so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item depends on audioService, so the menu is prepared again.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService still points at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The shared cache must be selected before the podcast's own file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
            // The player is marked active only when it is playing this same playlist.
            if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setActive(true);
            }
            // recyclerView is set in onCreate, before onStart binds, so it is non-null when this
            // callback runs.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheStatusTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the adapter's reference to the lost cache so rows stop reading from it;
            // audioCacheService itself stays set until onStop.
            audioCacheBound = false;
            metaDataItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time view on each run
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Acts only once setCurrentTimeText has looked up the time view.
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

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Shows the player's position and re-posts itself on the progress bar every 1000 ms
            // while the service reports playing. The loop therefore ends on its own once playback
            // pauses or stops, and something must post it again to restart. A position of -1 is
            // still passed to the bar but shown as 0:00.
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
            }
        }
    };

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
        return getString(R.string.Podcast24768_activity_title);
    }

    /**
     * Delegates to the static gate with the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into contentAdLayout after the base ads; onCreate also loads this banner
     * directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshInProgress, so onCreateOptionsMenu calls this again once the item is found.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh item if present and clears any deferred request, so a later menu
     * creation does not show progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Constant true, passed to the player's setActive when the audio connection hands over a
     * playlist.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Constant OFF. PlaylistManagerReceiver applies it to every loaded or expanded playlist, so a
     * newly arrived playlist starts with repeat off whatever setRepeatMode saved.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Formatting is delegated entirely to TimeFormatter.
     */
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Looks the view up on first use and skips the update if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts a fresh task on every call. Only the newest is remembered, so onStop cancels that one
     * and earlier tasks run to completion.
     */
    private void startCacheStatusTask() {
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute();
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise true only if a
     * file exists at the path the service builds for that name. CacheStatusTask calls this from
     * its worker thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService service = audioCacheService;
        return (service != null) && (fileName != null) && (fileName.length() > 0)
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist, because the
     * intent carries only the action and the file name. The manager answers with PLAYLIST_SAVED,
     * which the receiver passes over.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.action.SAVE",
                null, this, Podcast24768_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24768_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, whose playlist is read from getCurrentPlaylist, or
     * with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist. The max age comes
     * from onCreate or onRestart and is either 0 or 24 hours.
     */
    private void loadPlaylist(long maxDurationMillisecs) {
        Intent loadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.action.LOAD",
                null, this, Podcast24768_PlaylistManager.class);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxDurationMillisecs);
        startService(loadIntent);
    }

    /**
     * Prepares an empty playlist with the same path, source, modes and episode class as the
     * non-expandable branch of onCreate. It then sends the resource ids of the four parallel
     * arrays: files, titles, descriptions and types. SAVE_AFTER_EXPANDING has the manager store
     * the result itself. Refresh progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24768_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24768/podcast_playlist_407387_214224_24768";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768_Episode";
        Podcast24768_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24768_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24768_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24768_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24768_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with the cache service possibly still null, and
     * afterwards only swaps the playlist and cache in. It then restores the saved scroll position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24768));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCache(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        // Automatic playback starts only when the player is stopped, or paused on a different
        // playlist, so a track already playing, or paused on this playlist, is not interrupted.
        // For example, autoPlayTrack 3 with the player paused on another podcast plays track 3.
        // With the player playing anything, nothing starts, yet autoPlayTrack is still reset to
        // -1.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, index 0 is started only when the pending flag is set.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the index that savePosition stored under "listIndex" in this activity's private
     * preferences, or to 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        int index = 0;
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Yields SEQUENTIAL, which onCreate, expandPlaylist and the playlist receiver assign to the
     * playlists they build or receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row. It falls back to 0 when
     * findFirstCompletelyVisibleItemPosition returns -1, for example with an empty list or a row
     * taller than the screen. The playback state's enum name and the current index are stored too.
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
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
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix and any non-empty title.
     * It also nests a PendingIntent for the manager's load request on PLAYLIST_FILENAME. A fresh
     * RequestCodes.next() value keeps that PendingIntent from being merged with earlier ones whose
     * intents are equal.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int listIndex, String title) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                context, AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", listIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24768_PlaylistManager.getActionPrefix());
        if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24768_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code.
     * onContextItemSelected uses it as the autoplay action handed to the cache service, to run
     * once a download finishes.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int listIndex,
                                                String title, int id) {
        return PendingIntent.getService(context, id, buildPlayIntent(context, playlist, listIndex, title), 0);
    }

    /**
     * Builds share text inside the listening_to string. With a title, parenthesised details follow
     * from artist, album and date, then a space and the URI. Title T, artist A and album L give "T
     * (A, L) uri", and title T with only a date gives "T (date) uri". Without a title the URI
     * alone is used, and with neither the argument is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += (", " + album);
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and formatted by DateUtils
                            // as an abbreviated date in the current locale.
                            title += (", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title += (", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                        }
                    } else if (hasDate) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += (audioItem.uri);
                text = title;
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                text = (audioItem.uri);
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when both the player and the playlist exist and the player holds an equal
     * playlist. Toolbar buttons and receivers use it to choose between driving the service and
     * editing the local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the player and to the local playlist, and persists its enum name under
     * REPEAT_MODE in a shared preferences file. Only when feedback text is given is it shown in
     * the reused toast: the toolbar passes feedback, and the menu items pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((feedback != null) && (feedback.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(feedback);
                statusToast.show();
            }
        }
    }

    /**
     * Remembers the request first, since permission answers come back later through
     * onRequestPermissionsResult. Without storage permission, it either explains and asks through
     * a confirm dialog or asks straight away. With permission, the sound is set now and the
     * pending fields are cleared. For example, type 3 with index 5 calls setAsSound(5, 4).
     */
    private void checkPermissionAndSetSound(int type, int listIndex) {
        pendingPermissionRequest = type;
        pendingPermissionItem = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound kind, so
                                        // onRequestPermissionsResult can route the grant to the
                                        // right sound type.
                                        ActivityCompat.requestPermissions(Podcast24768.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }

                );
            } else {
                ActivityCompat.requestPermissions(Podcast24768.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        } else {
            switch (type) {
                case PERMISSION_REQUEST_SET_SOUND_1:
                    setAsSound(listIndex, 1);
                    break;
                case PERMISSION_REQUEST_SET_SOUND_2:
                    setAsSound(listIndex, 2);
                    break;
                case PERMISSION_REQUEST_SET_SOUND_3:
                    setAsSound(listIndex, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player while keeping its position. If the
     * player's old playlist differs from the activity's playlist and is not the same playlist as
     * the new one, nothing is handed over. Otherwise, when the old index no longer points at the
     * player's current item, that item is searched in the new playlist by identity, then by URI,
     * and a valid result becomes the current index. The player's playback state is copied whenever
     * the player had a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // Example: the player was on index 4, but the new list inserted an episode at
                    // the top. Item 4 now differs, so indexOf finds the same episode at 5, and the
                    // new playlist's current index becomes 5.
                    if ((oldIndex == -1) || !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            oldIndex = newPlaylist.indexOf(item);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Maps the sound types used by setAsSound to display names; any value other than 1, 2 or 4
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return this.getString(stringId);
    }

    /**
     * Records the request, then asks for confirmation. OK opens the system screen that lets this
     * package modify settings, and onActivityResult resumes the request if that permission is now
     * held. Cancel, back or any other button clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestFor, int listIndex) {
        pendingPermissionRequest = requestFor;
        pendingPermissionItem = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid index and an episode
     * that is not a live stream. A ringtone (type 1) also needs a device with a phone radio, while
     * notification and alarm sounds do not. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int listIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || (ringtoneType != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist's current index is set before the player receives the playlist, so the service
     * starts from this track. The item comes from the adapter, so nothing plays when the adapter
     * or the player is missing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Resumes where the cache service last recorded progress for this URI; only a
                // progress of 0 or more is sent as SEEK_TO.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Forces showStatus to look the title view up again.
            trackTitleView = null;
            // Binds with the play intent when no connection is up yet, so the activity gets the
            // service reference once playback has started it.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so onSaveInstanceState can keep it.
     */
    private void showStatus(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Each key written here is read back by onCreate. The dialog's scroll offset is saved only
     * while the info dialog is showing; otherwise no offset is saved and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Negative indexes are ignored. The playlist reaches the episode screen through the manager's
     * static setter, and the launch goes through the interstitial helper, which runs the
     * IntentLauncher.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            Intent intent = new Intent(this, Podcast24768_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", listIndex);
            Podcast24768_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * Each added item uses the list index as its id and the action as its group. Remote episodes
     * not stored locally get download, cancel, stream and transport entries, while local or
     * already cached episodes get play, pause, stop, rewind and delete. Only Share is added when
     * no cache service is bound, and nothing at all for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if ((playlist != null) && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If there's a downloader service defined, add context menu items to control it...
            if (audioCacheService != null) {

                // Add the option to download or stream the file...
                if ((audioItem != null) && (audioItem.isRemote()) && (!audioItem.isLocalFile()) &&
                        (!audioCacheService.hasLocalFile(audioItem.uri))) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the cache status is queued, downloading,
                        // downloaded or playing. Download and play is also hidden while the
                        // episode streams.
                        boolean canDownload = (audioCacheService != null)
                                && ((status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, listIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, listIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Add the option to cancel an active download service operation
                    if ((audioCacheService != null)
                            && (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, listIndex, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = (audioCacheService != null)
                            && ((streamStatus = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (canStream) {
                        menu.add(CONTEXT_MENU_GROUP_STREAM, listIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // For remote episodes the transport entries follow the live player: Pause
                    // while playing, Stop while playing or paused, and Rewind when the position is
                    // past 0. For any other episode, Rewind appears when the cache holds saved
                    // progress above 0.
                    boolean samePlaylist = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentPlaylistAndTrack = samePlaylist && playlist.isCurrentIndex(listIndex);

                    if (isCurrentPlaylistAndTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, listIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (isCurrentPlaylistAndTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, listIndex, 0,
                                R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean samePlaylist = (audioService != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentPlaylistAndTrack = samePlaylist && playlist.isCurrentIndex(listIndex);
                    // For cached or local episodes the state comes from the playlist's own
                    // playbackState rather than from the player.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this exact track is the player's current one and is
                    // playing. Pause also covers the preparing state, and Stop appears for any
                    // state but stopped.
                    if (!isCurrentPlaylistAndTrack || (state != AudioService.PlaybackState.Playing)) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY, listIndex, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrentPlaylistAndTrack) {
                        if ((state == AudioService.PlaybackState.Playing) ||
                                (state == AudioService.PlaybackState.Preparing)) {
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, listIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if ((state != AudioService.PlaybackState.Stopped)) {
                            menu.add(CONTEXT_MENU_GROUP_STOP, listIndex, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, listIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when the cache has a local file for the URI.
                    if ((audioItem != null) && (audioCacheService.hasLocalFile(audioItem.uri))) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, listIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, listIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list index. An id of -1 and unknown groups go to the base class. Each
     * handled group returns true even when its guards stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            int group = item.getGroupId();
            AudioItem audioItem = null;
            Intent intent;
            switch (group) {
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_STREAM:
                    // Play and Stream both go through playTrack, which also resumes from saved
                    // cache progress.
                    playTrack(listIndex);
                    Analytics.logEvent("Podcast", "Play", "Podcast24768");
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    // Stop and Pause act only when the player holds this playlist and the chosen
                    // row is its current track, so a menu left open across a track change does
                    // nothing.
                    if (audioService != null) {
                        if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex))) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        if (playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex))) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if ((audioItem != null) && (audioItem.isRemote())) {
                            if (!audioItem.type.isLiveStream()) {
                                // Without a bound cache service, the download is requested by
                                // intent with AUTOPLAY false; otherwise the bound service is
                                // called directly. Live streams are never downloaded.
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                            false);
                                    this.startService(downloadIntent);
                                } else {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                        }
                    }

                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if ((audioItem != null) && (audioItem.isRemote())) {
                            if (!audioItem.type.isLiveStream()) {
                                // A fresh request code makes a distinct PendingIntent that plays
                                // this row once the download finishes. It is sent either in the
                                // intent's AUTOPLAY_INTENT extra or to startDownloadWithAutoplay.
                                int id = RequestCodes.next();
                                PendingIntent pending = buildPlayPendingIntent(
                                        this, playlist, listIndex, audioItem.title, id);
                                if (pending != null) {
                                    if (audioCacheService == null) {
                                        Intent downloadIntent = new Intent(
                                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pending);
                                        this.startService(downloadIntent);
                                    } else {
                                        audioCacheService.startDownloadWithAutoplay(audioItem.uri,
                                                false, true, pending);
                                    }
                                    Analytics.logEvent("Podcast", "Play", "Podcast24768");
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    intent = null;
                    if (shareMenuEnabled) {
                        String text = "";
                        if (playlist != null) {
                            audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                text = describeItem(audioItem);
                                // Fallback share text that names the app when describeItem returns
                                // nothing.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, this.listIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            // Only the item is stored here. Showing the progress dialog triggers
                            // onPrepareDialog, which starts the matching info task.
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_REWIND:
                    // If the row is the player's current track, the player seeks to 0 and the
                    // saved progress is cleared. For other rows, only the cache's saved progress
                    // is reset. Rows are redrawn only when something was rewound.
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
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
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            // Deletion goes through an intent when no cache service is bound,
                            // otherwise straight to the service.
                            if (audioCacheService == null) {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    // Setting a sound needs two permissions in turn: write-settings first, through
                    // the system screen, then external storage in checkPermissionAndSetSound.
                    if (setRingtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(PERMISSION_REQUEST_SET_SOUND_1, listIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_SOUND_1, listIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (setNotificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(PERMISSION_REQUEST_SET_SOUND_2, listIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_SOUND_2, listIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (setAlarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(PERMISSION_REQUEST_SET_SOUND_3, listIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_SOUND_3, listIndex);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Play hands the local playlist to the player and starts its current index, or 0 without a
     * playlist. Pause and Stop only forward actions. Previous and Next drive the player when it
     * holds this playlist; otherwise they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            RecyclerView.Adapter adapter = null;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24768");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step;
                // without a playlist the cycle starts from OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * When the settings screen returns, a still-pending sound request continues through the
     * storage check if write access was granted; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Routes the storage grant for request codes 1 to 3 to setAsSound, with sound types 1, 2 and 4
     * and the remembered list index. The pending fields are cleared after every result, including
     * denials and other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_SOUND_1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, 1);
                }
                break;
            case PERMISSION_REQUEST_SET_SOUND_2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, 2);
                }
                break;
            case PERMISSION_REQUEST_SET_SOUND_3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the activity comes back from stopped, an expandable playlist is refreshed according to
     * the manager's stored status. EXPANDED re-expands from resources, SAVED reloads with a
     * 24-hour max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24768_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected final void onPositionChanged(int requestCode, int requestResult) {
        if (requestCode != -1) {
            lastRequestResult = requestCode;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the list, restores saved fields and reads the autoplay extra, then picks a playlist
     * source. When the manager is idle, an expandable playlist is loaded asynchronously, and a
     * plain one is built from the four resource arrays and shown at once. When the manager is
     * busy, its pending answer is awaited, with progress shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24768_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so item updates need
        // not re-measure the list.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                // A fetch in progress counts as showing info, which makes the load below use a max
                // age of 0.
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Podcast24768_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24768_track_types, R.array.Podcast24768_track_files);
            // refreshNeeded keeps the refresh item in the options menu.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(isShowingTrackInfo ? 0 : TWENTY_FOUR_HOURS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24768/podcast_playlist_407387_214224_24768";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Podcast24768_track_files,
                        R.array.Podcast24768_track_titles,
                        R.array.Podcast24768_track_descriptions,
                        R.array.Podcast24768_track_types);
                trackExpander.source = Playlist.PlaylistSource.MANUAL;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768_Episode";
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed from the resources; after
            // re-creation the saved value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24768_track_types, R.array.Podcast24768_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Podcast24768_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * The goto-current-track item is shown only when the player holds this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null) {
            boolean newState = false;
            if ((this.playlist != null) && (audioService != null)) {
                boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                newState = samePlaylist && (currentIndex != -1);
            }
            gotoMenuItem.setVisible(newState);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned as an action with its icon, or removed. The refresh item stays only when
     * refreshNeeded is true, and then any progress request deferred by showRefreshProgress is
     * replayed. Otherwise the item is removed and its reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Refresh saves the scroll position before expanding, so refreshList can scroll back once the
     * new playlist arrives. The repeat items change the mode without a toast and count as handled
     * only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean gotoTrack = false;
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (samePlaylist && (currentIndex != -1)) {
                        gotoTrack = true;
                        Intent intent = new Intent(this, Podcast24768_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24768_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!gotoTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24768");
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the active player's now-playing text, skipping the no_track
            // placeholder, followed by the current item's URI. Without an active player, it
            // describes the playlist's current item. If the text is still empty, it names the app.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, listIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Null is never new; otherwise new means different from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        if (html != null) {
            return !html.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Before API 23 (M), writing system settings needed no special grant, so the check returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE counts as no
     * phone, which blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the two managed dialogs; their contents are set in onPrepareDialog. Cancelling the
     * progress dialog stops the running info task and removes the dialog so it is rebuilt next
     * time. With no task running, that cancel does nothing extra.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, each optional field shows or hides its heading, divider line and text
     * together: shown when the text is non-empty, gone otherwise. The scroll offset is restored in
     * a post, so it applies after the new text is laid out.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                return;
            }
            return;
        }
        // For the progress dialog, the pending item chooses the info task. Live streams use
        // StreamInfoTask, unless their URI equals lastBadHtml, in which case empty info is shown
        // at once. Assets use AssetInfoTask on a file descriptor, and anything else uses
        // RemoteInfoTask on the URI.
        if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            if (pendingAudioItem != null) {
                AudioItem item = pendingAudioItem;
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingAudioItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                lastBadHtml = null;
                                metadataTask = null;
                                pendingAudioItem = null;
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        metadataTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingAudioItem = item;
                TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        lastBadHtml = null;
                        metadataTask = null;
                        pendingAudioItem = null;
                        showTrackInfo(item, trackInfo);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    metadataTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed with the playlist folder when there is one:
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                        if ((folder != null) && (!"".equals(folder))) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened abandons the fetch; the progress dialog
                        // is then removed through uiHandler and any info flag is cleared.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingAudioItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (showingTrackInfo) {
                                        showingTrackInfo = false;
                                    }
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask downloader = new RemoteInfoTask(fileListener);
                metadataTask = downloader;
                downloader.execute(item.uri);
                return;
            }
            // With no pending item, there is nothing to fetch, so the progress dialog is removed
            // through uiHandler.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        if (showingTrackInfo) {
                            showingTrackInfo = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the task state at once, then, on uiHandler, replaces the progress dialog with the
     * info dialog. Real info, compared by identity with TrackInfo2.empty(), adds the song title
     * under the episode title after two line breaks. It also fills the stream summary with online
     * state, listeners, peak, maximum and bitrate. Otherwise only the episode title is used.
     * Artist, album and year are always blanked, and the scroll is reset to 0.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        metadataTask = null;
        pendingAudioItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String br = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                audioItem.title + br + br + trackInfo.getSongTitle() : audioItem.title;

                        String templ = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        templ += br;
                        templ += getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.currentListeners);
                        templ += br;
                        templ += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        templ += br;
                        templ += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        templ += br;
                        templ += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = templ;
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The player is bound with a START intent only when it is neither bound nor binding. The cache
     * service is started and bound with BIND_ADJUST_WITH_ACTIVITY, or, if still bound, told to
     * reselect and re-merge its caches. Each of the four local receivers is registered only while
     * its field is null, matching the unregister-and-null in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        if ((serviceBound == false) && (serviceBinding == false)) {
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if ((audioCacheBound == false) && (audioCacheBinding == false)) {
            audioCacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    this.getApplicationContext(), AudioCacheService.class);
            // Starting the service before binding keeps it running after onStop unbinds it.
            this.startService(intent);
            this.bindService(intent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_ADJUST_WITH_ACTIVITY);
        } else if ((audioCacheBound) && (audioCacheService != null)) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }
        if (audioCacheReceiver == null) {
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
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Storage counts as usable only in the MEDIA_MOUNTED state; read-only and every other state
     * fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playback state are saved each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the status task and unbinds both services. The cache save is requested before unbinding,
     * while audioCacheService still holds the bound service. Receivers are then unregistered,
     * cached views are dropped and refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24768_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound == true) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound == true) {
            this.unbindService(cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch and drops the player reference that survives disconnection.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles answers from the playlist-manager service. A load or an expansion replaces the
     * playlist, resets its repeat and shuffle modes, syncs it into the player and redraws the
     * list. Only a loaded playlist is saved again, since expansions are stored by the manager
     * through SAVE_AFTER_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The player is given the new playlist directly only when it exists and holds
                // either no playlist or an equal one, so playback of another podcast is not
                // replaced here.
                boolean mustReplace = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    mustReplace = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24768_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (mustReplace) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean mustChangePlayer = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    mustChangePlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast24768_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (mustChangePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts pass this test. The status name is parsed with Enum.valueOf,
            // which throws for a name PlaylistStatus does not define, and ERROR_EXPANDING ends the
            // refresh progress.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24768.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorString = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    switch (errorStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the player holds this playlist. State changes redraw the
     * rows, position changes move the bar and the time, and errors that carry a message go to the
     * status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatus(error);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. A deletion shows a toast only when the URI belongs to this
     * playlist. LOADED for either cache file reruns CacheStatusTask and redraws, and an error with
     * non-empty text is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else if (("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action))
                    || ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null)) {
                    int listIndex = playlist.indexOfUri(uri);
                    if (listIndex != -1) {
                        Toast.makeText(Podcast24768.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null) {
                    if ((fileName.equals("audio_cache.dat")) ||
                            (fileName.equals(CACHE_FILENAME))) {
                        startCacheStatusTask();
                        if (recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Podcast24768.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Aligns each episode's cache entry with the files on storage and, when the player is known,
     * with the player's state. It returns a Boolean telling whether anything changed and reads the
     * activity's fields from its worker thread.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cache service is copied to a local once, while the other fields are read live.
            AudioCacheService audioCacheService = Podcast24768.this.audioCacheService;
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (audioCacheService != null)) {
                // Sampled once per run: whether storage is present, for the file checks, and
                // whether downloads are allowed, for starting queued ones.
                boolean hasSDCard = StorageUtils.isExternalStorageAvailable();
                boolean autoQueue = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlayListThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() stands in as the
                    // current item for the isSameAs comparisons.
                    AudioItem currentItem = isPlayListThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop also stops once the task is cancelled, so onStop's cancel ends a
                    // pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Availability repair: an entry marked available whose file is
                                // gone, or whose storage is missing, becomes unavailable. A
                                // DOWNLOADED entry not marked available becomes available if its
                                // file exists, and is otherwise reset to NONE.
                                if (cacheItem.available) {
                                    if (!(hasSDCard && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasSDCard && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued remote, non-live episodes start downloading when
                                // downloads are allowed. An entry still PLAYING or STREAMING that
                                // is not the player's current track in this playlist is set to
                                // STOPPED.
                                if (autoQueue && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING)
                                        || (status == CacheItem.CacheStatus.STREAMING))
                                        && (!isPlayListThis || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track takes its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state its entry is left as it is.
                            if (isPlayListThis && isCurrentItem) {
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the availability repair runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (hasSDCard && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasSDCard && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
