/*
 * Shows one podcast's episodes in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks which episodes are downloaded. The playlist comes from
 * one of two places. When the track resources are expandable, Podcast24851_PlaylistManager loads
 * or expands it and reports back through local broadcasts. Otherwise onCreate builds it directly
 * from resource arrays. onStart binds both services and registers four local broadcast receivers,
 * and onStop saves, unbinds and unregisters them, so the service fields are normally only usable
 * between those two calls. Each time a service connects, CacheSyncTask reconciles every track's
 * cache status with the files on storage and the player. Context-menu groups map to play, pause,
 * stop, rewind, download, delete, share and ringtone actions, and track info flows from progress
 * dialog 3 to info dialog 2.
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
 * Displays the list of tracks in this playlist and allows
 * the user to select one of them to play.
 */
public class Podcast24851
    extends AndromoActivity
    implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {


    /**
     * When false, onCreateItemContextMenu leaves out the "download and play" and "download"
     * entries for uncached remote tracks. Being static, it is shared by every instance of this
     * activity.
     */
    private static boolean offlineCacheEnabled = true;

    /**
     * Shared by all instances because it is static; shouldShowAds asks it whether ads may appear,
     * under the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Last text written to the track-title view by setStatusText. It is saved under "StatusText"
     * and re-applied in onCreate, so an error message shown by AudioServiceReceiver survives
     * recreation.
     */
    private String            statusText;

    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. Almost every method
     * checks it for null, because binding is asynchronous and clicks or broadcasts can arrive
     * first.
     */
    private AudioService      audioService;
    /**
     * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
     * at most one instance is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * cacheBinding is set as soon as bindService is requested, and cacheBound is set when the
     * connection arrives. onStart checks both so it never issues a second bind while one is
     * pending. onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean           cacheBinding;
    /**
     * Live service reference used for direct calls; when it is null, the context-menu handlers
     * fall back to sending intents to AudioCacheService. onStop clears it right after unbinding.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate. All four receivers register with it in onStart and unregister in
     * onStop, so they only hear broadcasts sent inside this process through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recently started reconciliation task. Both service connections and the cache
     * LOADED broadcast start new ones, and onStop cancels the one held here.
     */
    private CacheSyncTask     cacheSyncTask;

    ///////////////////////// fields used for track info display

    private View              trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the view, onCreate restores it, onPrepareDialog re-applies it, and startTrackInfo
     * resets it to 0 for fresh info.
     */
    int                       trackInfoScrollY;

    /**
     * The track info strings are filled by startTrackInfo, read by onPrepareDialog for dialog 2,
     * and saved and restored through the instance-state bundle. A null or empty value hides that
     * section of the dialog together with its heading and divider line.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched. It is set before dialog 3 is shown and cleared when
     * info arrives or the lookup is cancelled. onSaveInstanceState keeps it under
     * "GettingTrackInfo", so a recreated activity still knows which lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * startTrackInfo drops the reference once results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no info. onPrepareDialog then shows empty
     * info for that same URI instead of fetching again. It is volatile so a write made on one
     * thread is visible on others, and it is saved under "LastBad7Html".
     */
    volatile String           lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the track resources. It picks the manager
     * load/expand path over the direct build in onCreate, and it is the condition for onStop
     * saving and onRestart reloading the playlist.
     */
    private boolean           playlistExpandable;
    /**
     * When set and no autoplay track is pending, audioConnection and refreshList start track 0 and
     * then clear it. onCreate resets it to false.
     */
    private boolean           resumePending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean           configRetained;

    ///////////////////////// fields used by playlist activities

    protected RecyclerView recyclerView;
    /**
     * Vertical layout for the list. saveScrollPosition and restoreScrollPosition also use it to
     * store and reapply the first visible row under "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, whose action view is expanded while the playlist expands to show
     * progress. It is null when the options menu has not been created yet or when
     * needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu honours it through showRefreshAction, and hideRefreshAction clears it.
     * It is saved across recreation.
     */
    private boolean           startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean           needRefreshAction;
    /**
     * True while the track info dialog should be showing. The dialog's OK and cancel handlers
     * clear it. onCreate also uses it to request a saved playlist of any age when restoring.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. It is replaced when a manager broadcast delivers a loaded or
     * expanded playlist, and by the service's own instance when audioConnection finds the service
     * already holds the same playlist.
     */
    private Playlist          playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot     cacheSnapshot;

    /**
     * Read by progressUpdater and the POSITION_CHANGED handler, which only update the bar when it
     * is non-null. onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Last non-negative seek position reported through onPositionChanged; reports of -1 leave the
     * previous value in place.
     */
    private int savedPosition;

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app's name.
     */
    int                       selectedIndex = -1;
    /**
     * pendingRequestCode and pendingItemId remember which ringtone action (1 ringtone, 2
     * notification, 3 alarm) and which row are waiting on a permission answer, with -1 meaning
     * nothing is waiting. They are cleared after the answer, on any dialog cancel or negative
     * button, and when the settings screen returns without write permission.
     */
    private int               pendingRequestCode = -1;
    private int               pendingItemId = -1;

    /**
     * Play mode, as defined by user preferences.
     */
    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Reused by setRepeatMode so repeated taps replace the text of one toast instead of queueing
     * several.
     */
    private Toast toast = null;

    private int               lastStatusFlags = -536870913;
    private int lastStatusMask = -536870913;

    /**
     * audioBinding marks a bind in flight so onStart and playTrackAt avoid binding twice;
     * audioBound is set by the connection callback. onStop clears both after unbinding.
     */
    private boolean           audioBound = false;
    private boolean           audioBinding = false;

    /**
     * These flags gate context-menu groups 1, 2 and 3 in onContextItemSelected. While a flag is
     * false, selecting that group does nothing.
     */
    private boolean           ringtoneAllowed = false;
    private boolean           notificationAllowed = false;
    private boolean           alarmAllowed = false;

    /**
     * shareEnabled controls the row-level share entry (group 4) both when building and when
     * handling the context menu. showShareAction separately decides whether the options menu keeps
     * its share item.
     */
    private boolean           shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Phase flag for titleBlinker: each tick shows the time view when true, hides it when false,
     * then flips.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Info-task
     * callbacks use it to remove and show dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * consumed once, by whichever of audioConnection or refreshList first has both the playlist
     * and the service, and then reset to -1.
     */
    private int               autoPlayTrack = -1;

    /**
     * On connect, the activity adopts the service's playlist when it is the same non-empty
     * playlist, so the service's index and state are shown. If the service has no playlist, or an
     * empty one, ours is handed to it. The connection then starts a cache sync and honours any
     * pending autoplay or resume.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service object, and the activity calls the
            // service directly through it. This cast therefore relies on AudioService returning a
            // ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioBound = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist loaded = audioService.getPlaylist();
                // A non-empty playlist that is not the same as ours is left in the service
                // untouched. For example, if the service holds list A with 5 items, ours being A
                // adopts the service's instance, ours being B changes nothing, and an empty
                // service list is replaced with ours.
                if ((loaded != null) && (loaded.size() != 0)) {
                    if (playlist.isSamePlaylist(loaded)) {
                        playlist = loaded;
                        // Player type 2 is also what every intent here sends as PLAYER_TYPE, so
                        // the field and the extras must be kept in step if it changes.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loaded);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Now that the service state is known, the cache statuses can be matched to the
                // playing item. If the cache service has not connected yet, doInBackground returns
                // false without doing anything.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();

                // Autoplay takes precedence over resume. Both flags are cleared here so the track
                // starts only once, even when refreshList runs afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;

                } else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu recomputes whether "go to current
            // track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * On connect, the shared cache file is selected and this podcast's own cache file is merged
     * in. The adapter then receives the cache so rows can show download state, and a
     * reconciliation pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // These are the same two calls, in the same order, that onStart makes when the service
            // is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24851_cache.dat");
            // If the service is already playing this playlist, it is marked active again for this
            // screen.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the adapter loses its cache reference, just as in onStop, so rows stop
            // reading cache state from a dead service.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible using titleBlinkOn as the
     * phase. For example, when the flag is true the view is shown and the flag becomes false, so
     * the next tick hides it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position and writes it to the seek bar and time text. It reschedules
     * itself one second later through the seek bar while the service reports playing, so the chain
     * stops once playback stops or the bar is gone.
     */
    private Runnable          progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the bar receives -1 and the
                    // text shows "0:00" instead of a formatted negative time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar ties the next tick to that view. Once the
                        // chain ends, something must post progressUpdater again to restart it.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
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
        // The list of activity classes comes from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24851_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // Loads a banner into the content ad container after the base class has loaded its ads.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    ////////////////////// Playlist functions

    private void hideRefreshAction() {
        // Collapsing the action view stops the refresh progress indicator. Clearing the deferred
        // flag stops a later onCreateOptionsMenu from showing progress again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    void savePlaylist() {
        // The playlist itself is handed over through the manager's static slot, and the intent
        // carries only the target file name. The slot must therefore be set before startService.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.action.SAVE", null, this, Podcast24851_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24851_playlist.json");
        Podcast24851_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns true if the audio service is playing this playlist.
     */
    boolean isPlayingThisPlaylist() {
        // False whenever the service is unbound or there is no playlist; otherwise isSamePlaylist
        // decides whether the service holds this playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        // Dispatches the transport buttons by view id. Every branch that sends an intent needs a
        // bound service, and the previous and next buttons can also move the local playlist
        // without one.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and sends the current index, or 0
                    // without a playlist, so playback starts at the highlighted row.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24851");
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
                // If the service is playing this playlist, the service moves back. Otherwise only
                // the local index moves, and the list is redrawn to show the new highlight. The
                // error toast appears only when there is no playlist at all.
                boolean handled = false;
                boolean playingThis = isPlayingThisPlaylist();
                if (playingThis) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                } else if (playlist != null) {
                    playlist.previous();
                    handled = true;

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Same three-way choice as previous. A local advance passes MANUAL as the reason.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Applies the mode to both the service and the playlist and stores its name under REPEAT_MODE
     * in the named preferences file. A non-empty message is shown in the reused toast, while the
     * options-menu path passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference synchronously before returning.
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // Opens the episode screen for the tapped row. CLEAR_TOP closes any activities above an
        // existing instance of it in the task. The playlist travels through the manager's static
        // slot because the intent carries only the index, and the launch goes through the
        // interstitial helper, which runs the IntentLauncher.
        Intent intent = new Intent(this, Podcast24851_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast24851_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int seekPos, int pcent) {
        // -1 reports carry no position, so the previous value is kept.
        if (seekPos != -1) {
            savedPosition = seekPos;
        }
    }

    ///////////////// onActivityResult methods

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the button argument. The cancel
        // listener covers dismissal by back or touching outside, so pending state is cleared in
        // every exit path.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. If write permission is now granted and an action is
        // waiting, the flow continues to the storage permission step; otherwise the waiting action
        // is forgotten.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    checkStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of the ringtone flow, after write-settings access. The code and row are stored
     * first so the asynchronous answers can finish the job. Without storage permission it either
     * shows a rationale dialog or requests the permission directly, with the code as request code.
     * With permission it maps code 1 to type 1, 2 to 2 and 3 to 4, so code 3 for row 7 calls
     * startSetRingtone(7, 4).
     */
    private void checkStoragePermission(int code, int itemId) {
        pendingRequestCode = code;
        pendingItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter because the listener
                                // runs later, after other paths may have changed it.
                                ActivityCompat.requestPermissions(Podcast24851.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        } else {
            switch (code) {
                case 1:
                    startSetRingtone(itemId, 1);
                    break;
                case 2:
                    startSetRingtone(itemId, 2);
                    break;
                case 3:
                    startSetRingtone(itemId, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * First step of the ringtone flow when the app cannot write system settings. If the user
     * confirms, the system manage-write-settings screen opens for this package with request code
     * 50, and onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int code, int itemId) {
        pendingRequestCode = code;
        pendingItemId = itemId;

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
    }

    /**
     * Maps the three types used here to their labels: 1 is ringtone, 2 is notification sound, 4 is
     * alarm sound. Any other value throws, so only these values may reach startSetRingtone.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        // Compares against the "mounted" storage state string, the value of
        // Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startSetRingtone(int itemId, int type) {
        // Checks, in order: mounted storage, a playlist, a valid row, a non-live item, and
        // telephony for type 1. Each failure shows its own toast. If all pass, the item, playlist
        // folder and type go to SetRingtoneService, whose answer comes back through
        // SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds can be set on devices without one.
                        if ((type == 1) && !hasTelephony()) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets the playlist index first so the highlighted row matches. The item is then read through
     * the adapter, so nothing plays while the adapter is missing. If the cache holds saved
     * progress the play intent carries it as SEEK_TO; for example, progress 90000 adds SEEK_TO
     * 90000, while a negative value adds nothing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int progress = cacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);

            // Drops the cached title view so the next setStatusText looks it up again.
            trackTitleView = null;

            // If no binding exists yet, it binds with the same play intent so the activity
            // receives the service reference once the service starts.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds a play intent that works without this activity. It carries the playlist id, the
     * manager's action prefix, an optional title, and a PendingIntent the service can fire to
     * reload the playlist file. Each call takes a fresh request code from RequestCodes, so the
     * load PendingIntent is not matched to an earlier one with the same code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24851_PlaylistManager.getActionPrefix());
        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast24851_PlaylistManager.createLoadIntent(context, "Podcast24851_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return intent;
    }

    /**
     * Creates a pending intent that starts playback of the given track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // Used as the autoplay callback of a download in context group 11, with a caller-supplied
        // request code so each download keeps a distinct PendingIntent.
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    //////////////////

    private void setStatusText(String text) {
        // The title view is looked up lazily and cached until playTrackAt or onStop clears it. The
        // text is kept in statusText even when the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looks up the time view lazily; titleBlinker toggles the same view's visibility.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String formatTime(int millis) {
        // The argument is a position in milliseconds, as reported by the service and the position
        // broadcasts.
        return TimeFormatter.format(millis);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the
     * track resources of this package.
     */
    private void expandPlaylist() {
        // Builds an empty playlist skeleton (path, source, modes, episode class) and publishes it
        // through the manager's static slot. The manager is then asked to fill it from the four
        // track resource arrays and save the result to the json file. Refresh progress shows until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24851_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24851/podcast_playlist_407387_214224_24851";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851_Episode";
        Podcast24851_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24851_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24851_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24851_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24851_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24851_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Updates the list of tracks to reflect the current playlist's
     * contents.
     */
    private void refreshList() {
        // The first call creates the adapter bound to the playlist and cache, and later calls swap
        // in the current playlist and cache. The saved scroll position is then reapplied. When
        // both playlist and service exist, autoplay or resume starts only if the service is
        // stopped, or paused on another playlist, so ongoing playback of this list is never
        // restarted. For example, with autoPlayTrack 3 and the service paused on this list,
        // nothing plays but autoPlayTrack is reset to -1.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24851));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
            } else {
                // Don't clear the resumePending flag
                return;
            }
            // Reached only after autoplay or resume was considered, so the request is dropped
            // whether or not a track started.
            resumePending = false;
        }
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The local starts at SEQUENTIAL, so the result is SEQUENTIAL; expandPlaylist, onCreate
        // and the playlist receiver apply it to new playlists.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // Reads "listIndex" from this activity's private preferences, defaulting to 0, the top of
        // the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        int index;

        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and that
            // case is stored as 0. The player state name and current index are stored alongside.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
    }

    /**
     * Asks the playlist manager to load the saved playlist, if it is not
     * older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist from resources instead.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.action.LOAD", null, this, Podcast24851_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24851_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Re-expands or reloads an expandable playlist, depending on
     * the playlist manager's status.
     */
    private void restartPlaylist() {
        // Runs from onRestart. An EXPANDED status expands the playlist again, SAVED reloads the
        // file if it is less than a day old, and any other status leaves the playlist as it is.
        // The ad loader is reset first.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast24851_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void showRefreshAction() {
        // Expands the action view at once when the refresh item exists; otherwise it sets
        // startProgressWhenReady so onCreateOptionsMenu starts the progress later.
        boolean start = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    //////////// track info methods

    private void startTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // The lookup has finished, so task references are dropped before the main-thread work is
        // posted. That work removes the progress dialog, composes the text, and shows dialog 2.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by reference with the shared empty instance. Real info puts the
                    // song title after a blank line, so title "Sermon" with song "Live" becomes
                    // "Sermon", an empty line, then "Live". The second text lists online status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = (getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last failed live-stream URI.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Copies the field once so a concurrent null from onStop does not break the check. It returns
     * false with no cache service or an empty name, and otherwise checks that the file at the
     * cache's path exists. It touches the disk, and CacheSyncTask calls it in the background.
     */
    private boolean hasLocalFileFor(String url) {
        AudioCacheService cacheService = this.cacheService;
        return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getFilePath(url)).exists();
    }

    private void inlinePlaylistSync(Playlist newPlaylist) {
        // Before the service receives a new playlist, this carries over what is playing. If the
        // service's list no longer matches our old one but is the same playlist as the new one,
        // the playing item is located in the new list. The service's index is kept if the same
        // item sits there; otherwise the item is searched for, then its URI. A service list
        // unrelated to the new one makes it return without touching the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // For example, the service is at index 4 playing X and the new list has X at
                    // 6. Index 4 holds a different item, so indexOf finds 6 and the new list's
                    // current index becomes 6. If X is gone, the index becomes -1 and is not
                    // applied.
                    if ((index == -1) || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the context menu, which reads
                // playlist.playbackState, reflects real playback.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettingsPermission = false;
        // Before Android M, writing system settings needs no runtime grant, so the answer is
        // always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettingsPermission = Settings.System.canWrite(this);
        } else {
            canWriteSettingsPermission = true;
        }
        return canWriteSettingsPermission;
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; only a reported phone type of
        // NONE makes it false.
        boolean has = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        // Loaded and expanded playlists get this repeat mode; the REPEAT_MODE preference written
        // by setRepeatMode is not read here.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Handles the manager's answers. LOADED adopts the playlist, applies default modes, syncs the
     * service, refreshes the list and saves. NOT_LOADED falls back to expanding. EXPANDED does the
     * same as LOADED without saving, then stops the refresh progress. An ERROR with
     * ERROR_EXPANDING also stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds the old one, which means the service should then be given
                // the new list.
                boolean isPlaying = audioService == null ? false : ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast24851_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    inlinePlaylistSync(playlist);

                    refreshList();
                    // Writes the adopted playlist back to the same json file.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService == null ? false : ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast24851_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    inlinePlaylistSync(playlist);

                    refreshList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(name);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback events only while the service plays this playlist. State changes redraw
     * the rows, positions update the seek bar, and errors replace the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to events for tracks in this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // Any state change redraws every row so play and pause indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds and defaults to 0 when absent.
                    int pos = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(formatTime(pos));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error replaces the title text; setStatusText also stores it in
                    // statusText, so it survives recreation.
                    setStatusText(errorMessage);
                }
            }
        }

    }

    /////////////////////////////////////////////////////////////////////////
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each menu entry uses its group id for the action and its item id for the row index, and
        // onContextItemSelected reads both back. Remote tracks that are not cached get download,
        // cancel and stream entries. Local or cached tracks get play, delete and similar entries.
        // Transport entries need a cache service, while share does not.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if ((item != null) && item.isRemote() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    // Download and play
                    if (offlineCacheEnabled) {
                        String url = item.uri;
                        CacheItem.CacheStatus status;
                        // Download is offered unless the track is already queued, downloading,
                        // downloaded or playing. "Download and play" is also hidden while
                        // streaming, so a STREAMING track shows only "download".
                        boolean download = (cacheService != null)
                                && ((status = cacheService.getStatus(url)) != CacheItem.CacheStatus.QUEUED)
                                && (status != CacheItem.CacheStatus.DOWNLOADING)
                                && (status != CacheItem.CacheStatus.DOWNLOADED)
                                && (status != CacheItem.CacheStatus.PLAYING);
                        if (download) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the track is actually downloading.
                    if ((cacheService != null) && (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Stream is offered unless the track is streaming, downloading, downloaded or
                    // playing.
                    boolean stream = (cacheService != null)
                            && ((streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADING)
                            && (streamStatus != CacheItem.CacheStatus.DOWNLOADED)
                            && (streamStatus != CacheItem.CacheStatus.PLAYING);
                    if (stream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // True only when the service holds this playlist and this row is its current
                    // index.
                    boolean playingThis = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThis && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the row to be playing or paused, and rewind additionally needs a
                    // position past 0. For other rows, rewind appears when the cache holds saved
                    // progress for the track.
                    if (playingThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingThis = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Uses the playlist's recorded playbackState rather than asking the service
                    // directly.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    // Play is offered unless this row is the current one and already playing.
                    if (!playingThis || (playerState != AudioService.PlaybackState.Playing)) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThis) {
                        if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for tracks present in the cache.
                    if ((item != null) && (cacheService.isCached(item.uri))) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added for every valid row in both branches while enabled.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 does not carry a row index, so the entry goes to the base class.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Group 6 asks for track info: the item is stored and progress dialog 3 is shown, whose
        // onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // The ringtone flow runs in a fixed order: write-settings access, then storage
                // permission, then SetRingtoneService. Each step stores the pending code so an
                // asynchronous answer can continue the flow.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = buildListeningText(selected);
                            // Uses buildListeningText for the row, or the app name when that text
                            // is empty, and sends it as plain text.
                            String message = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {
                        // A fresh request code per download keeps each autoplay PendingIntent
                        // separate.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                // With the service bound, the download starts directly. Otherwise
                                // an equivalent DOWNLOAD intent goes to AudioCacheService, so the
                                // action works before binding completes.
                                cacheService.startDownloadWithAutoplay(selected.uri, false, true, playIntent);
                            } else {
                                Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                                download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24851");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Like case 11, live streams and non-remote items are skipped, since they
                    // cannot be downloaded.
                    if ((selected != null) && selected.isRemote() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                            download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.startDownload(selected.uri, false);
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast24851");
                break;
            case 16:
                // Pause and stop act only when the selected row is the service's current track of
                // this playlist; otherwise the entry does nothing.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // For the current row of this playlist, the service seeks to 0 and the saved
                    // progress is zeroed. For any other row, only the saved progress is zeroed,
                    // which needs the cache. The rows are redrawn when either happened.
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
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
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        // Deletes through the bound service, or sends a DELETE intent when it is
                        // not bound yet.
                        if (cacheService == null) {
                            Intent delete = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selected.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteItem(selected.uri);
                        }
                    }
                }
                break;
            default:
                // Groups not listed go to the base class, which decides the return value.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Keeps the list in step with cache events. Status changes redraw, a deletion of a track in
     * this playlist shows a toast, a load of either cache file used here starts a new sync and
     * redraw, and errors with text are toasted.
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

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    if (playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24851.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity selects and merges trigger a sync;
                    // loads of other files are ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24851_cache.dat")) {
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast24851.this, errorMessage, Toast.LENGTH_LONG).show();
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
     * Brings the cache status of every track in the playlist in line with
     * the files on storage and the player's current state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs off the main thread and reads the activity's playlist and service fields directly.
         * For each cached track, the available flag is cleared when its file or storage is gone,
         * and a DOWNLOADED track that is not available becomes available again if the file exists,
         * otherwise NONE. With the player bound, QUEUED downloads resume when allowed, stale
         * PLAYING or STREAMING marks become STOPPED, and the current track gets the player's
         * status. It returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            // Copied once so the whole pass uses one reference even if onStop clears the field
            // meanwhile.
            AudioCacheService cacheService = Podcast24851.this.cacheService;
            boolean anyCacheChanged = false;

            if ((playlist != null) && (cacheService != null)) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is compared instead,
                    // and playingThis stays false, so no row is given the player's status.
                    AudioItem playing = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked on every item so onStop's cancel ends a long pass
                    // early.
                    for (int jx = 0; jx < count && !isCancelled(); jx++) {
                        AudioItem item = playlist.getItem(jx);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playing);

                            if (cacheService.isCached(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.available) {
                                    // For example, an available track whose file was removed, or
                                    // any track while storage is unavailable, is marked
                                    // unavailable.
                                    if (!(storageAvailable && hasLocalFileFor(cacheItem.fileName))) {
                                        cacheService.setAvailable(itemUri, false);
                                        anyCacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && hasLocalFileFor(cacheItem.fileName)) {
                                        cacheService.setAvailable(itemUri, true);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    anyCacheChanged = true;
                                }

                                CacheItem.CacheStatus itemStatus = cacheItem.status;
                                // Queued downloads restart only when downloads are allowed, and
                                // only for remote, non-live tracks.
                                if (downloadAllowed && (itemStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if (((itemStatus == CacheItem.CacheStatus.PLAYING) ||
                                        (itemStatus == CacheItem.CacheStatus.STREAMING)) && (!playingThis || !isPlayingItem)) {
                                    // Prevent a stalled PLAYING or STREAMING status.
                                    cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                    anyCacheChanged = true;
                                }
                            }

                            // Maps the player to a cache status: playing becomes STREAMING or
                            // PLAYING, paused becomes PAUSED. Any other player state writes
                            // nothing for this row.
                            if (playingThis && isPlayingItem) {
                                CacheItem.CacheStatus playerStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playerStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                cacheService.setStatus(itemUri, playerStatus);
                                anyCacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player only file availability is checked; queued downloads and
                    // playing marks are left alone.
                    int count = playlist.size();
                    for (int jx = 0; jx < count && !isCancelled(); jx++) {
                        AudioItem item = playlist.getItem(jx);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (cacheService.isCached(itemUri)) {
                                CacheItem cacheItem = cacheService.getItem(itemUri);
                                if (cacheItem.available) {
                                    if (!(storageAvailable && hasLocalFileFor(cacheItem.fileName))) {
                                        cacheService.setAvailable(itemUri, false);
                                        anyCacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && hasLocalFileFor(cacheItem.fileName)) {
                                        cacheService.setAvailable(itemUri, true);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    anyCacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return anyCacheChanged;
        }

        @Override
        protected final void onPostExecute(Boolean anyCacheChanged) {
            // Redraws only when something changed and the task was not cancelled, so a pass cut
            // short by onStop does not touch the view.
            if (!isCancelled() && anyCacheChanged && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle state) {
        // Sets up the list, restores dialog and track info state, and reads the autoplay extra. It
        // then picks where the playlist comes from. If the manager is idle and the playlist is
        // expandable, a saved copy is loaded; if it is not expandable, it is built from resources
        // now. While the manager is busy, the activity waits for its broadcast and shows progress
        // if it is expanding.
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24851_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean refresh;
        if (state != null) {
            // refresh becomes true when the track info dialog was showing or a lookup was in
            // progress, so the saved playlist is requested with a max age of 0.
            refresh = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = refresh;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refresh = true;
            }
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            refresh = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        if (!Podcast24851_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24851_track_types, R.array.Podcast24851_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old, while restoring track
                // info passes 0.
                loadPlaylist(!showingTrackInfo && !refresh ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24851/podcast_playlist_407387_214224_24851";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Podcast24851_track_files, R.array.Podcast24851_track_titles, R.array.Podcast24851_track_descriptions, R.array.Podcast24851_track_types);
                withTracks.source = Playlist.PlaylistSource.MANUAL;
                withTracks.shuffleMode = currentShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851_Episode";
                playlist = withTracks.build();

                refreshList();
            }
        } else {
            if (state == null) {
                // On a fresh start while the manager is busy, expandability is computed here; when
                // restoring, the saved bundle value has already been applied.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24851_track_types, R.array.Podcast24851_track_files);
            }
            if (Podcast24851_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    //////// Create Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps share as an always-shown action with its icon when showShareAction is set. The
        // refresh item is kept only when needRefreshAction is set, and any deferred progress is
        // started now that the item exists. The base class's createOptionsMenu gives the return
        // value.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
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
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup means its result callback will not later try to show dialogs on
        // this destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle action bar item clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled ids and otherwise defers to the base class. The shuffle ids,
        // and the repeat ids without a playlist, fall through to it.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // Opens the episode screen only when the service plays this playlist and a current
                // index exists; onPrepareOptionsMenu hides the item under the same test.
                boolean playingThis = false;
                int playingIndex = -1;
                if ((playlist != null) && (audioService != null)) {
                    playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    playingIndex = playlist.getCurrentIndex();
                }
                if (playingThis && (playingIndex != -1)) {
                    Intent intent = new Intent(this, Podcast24851_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playingIndex);

                    Podcast24851_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                    handled = true;
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }

            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the scroll position first so the list returns to the same place after
                // expansion rebuilds it.
                saveScrollPosition();

                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24851");
                handled = true;
                break;
            }

            case R.id.share: {
                // Prefers the service's now-playing text followed by the playing URI, so title "Ep
                // 1" with URI "u" gives the listening_to text for "Ep 1", a space, then "u".
                // Otherwise the playlist's current item is used, and as a last resort the app's
                // name.
                String message = "";

                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + playing.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildListeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    private String buildListeningText(AudioItem item) {
        // Builds "title (album, artist, date) uri", leaving out missing parts. Title "T" with
        // artist "B" only gives "T (B) uri", a title with no extras gives "T uri", and a missing
        // title with a URI gives just the URI. Dates go through DateParser and are shown as an
        // abbreviated date. The result is wrapped in the listening_to string.
        String message;
        String title = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
                boolean hasDate = (item.date != null) && (item.date.length() > 0);
                if (hasAlbum || hasArtist || hasDate) {
                    message = item.title + " (";
                    if (hasAlbum) {
                        message = message + item.album;
                        if (hasArtist) {
                            message = message + ", " + item.artist;
                        }
                        if (hasDate) {
                            Date date = DateParser.parse(item.date);
                            message = message + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        message = message + item.artist;
                        if (hasDate) {
                            Date date = DateParser.parse(item.date);
                            message = message + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(item.date);
                        message = message + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = message + ")";
                } else {
                    title = item.title;
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                title = title + item.uri;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                title = item.uri;
            }
        }

        return getString(R.string.listening_to, title);
    }


    ///////// dialog methods

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs shown with showDialog are created once here and prepared on each show. Dialog 2
        // inflates the track info view, keeps it for onPrepareDialog, and clears showingTrackInfo
        // on OK or cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the
        // running lookup.
        Dialog dialog;
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
        } else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        // Removing the dialog drops the managed instance, so the next
                        // showDialog(3) creates a fresh one.
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 copies the stored track fields into the view, hiding each empty section with
        // its heading and line. Dialog 3 starts the lookup that suits pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the view exists and the info is meant to be showing.
            if ((trackInfoView != null) && showingTrackInfo) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackTitle != null && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }

                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the content has its
                            // height; scrolling earlier would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use a stream task, unless this URI failed last time, in which case
            // empty info is shown at once. Asset files use an asset task on the file descriptor.
            // Anything else uses a remote task. Failing to open the asset posts empty info, and no
            // pending item simply removes the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if ((info == null) || (info == TrackInfo2.empty())) {
                                    // Remembers the failing URI so a repeat request shows empty
                                    // info without fetching again.
                                    lastBadHtml = item.uri;
                                }
                                startTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    startTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        startTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask asset = new AssetInfoTask(listener);
                    infoTask = asset;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Folder "f" with URI "a.mp3" opens "f/a.mp3"; a null or empty folder
                        // opens "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        asset.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e){
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    startTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask mediaTask = new RemoteInfoTask(listener);
                infoTask = mediaTask;
                mediaTask.execute(item.uri);
                return;
            }
            // Posted so the removal runs after the dialog has been shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is visible only when the service plays this playlist with a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if ((playlist != null) && (audioService != null)) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                if (playingThis && (playingIndex != -1)) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from checkStoragePermission. A grant calls startSetRingtone
        // with the mapped type, so 3 becomes alarm type 4. The pending values are cleared for
        // every result, denials and other codes included.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /////////////////////

    @Override
    protected void onUserLeaveHint() {
    }


    //////// onPause methods

    @Override
    public void onPause() {
        // Saves the scroll position, player state and current index whenever the screen leaves the
        // foreground.
        super.onPause();

        saveScrollPosition();

        configRetained = false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the activity comes back from being stopped, the playlist may be expanded again or
        // reloaded, depending on the manager's status.
        restartPlaylist();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that this instance is being kept across a configuration change.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys here mirror those read in onCreate. The dialog's scroll offset is read live from
        // the view only while the info is showing.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio and cache services and registers the broadcast
     * receivers while the activity is visible.
     */
    @Override
    public void onStart() {
        // Binds the audio service with its START action and binds the cache service. The cache
        // service is also started, so it keeps running after this activity unbinds. If the cache
        // service is already bound, it only reselects and reloads the cache. Each receiver is
        // registered only when its field is null, so repeated onStart calls never register twice.
        super.onStart();

        // The play mode preference is read again on every start, so changes made in
        // PodcastPreferences apply on return.
        playbackMode = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the cache service as important to this
            // client while bound.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (cacheService != null)) {
            // Reselect the correct cache and (re)load the most recent version.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24851_cache.dat");
        }

        if ( cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24851.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

    }

    //////// onStop methods

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is busy, cancels the sync, and unbinds audio. The
        // adapter is detached from the cache, the cache save is requested while the service
        // reference is still set, and only then is the cache unbound. Finally the receivers are
        // unregistered, view references dropped, and refresh progress stopped.
        super.onStop();

        // Do not save the playlist while it is being saved or expanded
        if (playlistExpandable && !Podcast24851_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Must come before cacheService is nulled below; if the cache never connected, it receives
        // null.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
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

        trackTitleView = null;
        seekBar = null;

        // Stops refresh progress so it is not left running while the screen is hidden.
        hideRefreshAction();
    }

}
