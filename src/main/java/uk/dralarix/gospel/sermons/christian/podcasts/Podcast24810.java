/*
 * Shows one podcast's episode list and drives its playback through a bound audio service and a
 * bound audio cache service. onCreate either builds the playlist straight from resource arrays or
 * asks a playlist manager service to load or expand it; the manager's broadcasts then replace the
 * playlist and refresh the list. onStart binds both services and registers local receivers, and
 * onStop saves, unbinds and unregisters in turn, so the bindings and receivers exist only between
 * these two calls. When the audio service already plays a matching playlist, the activity adopts
 * the service's instance, and a background CacheSyncTask aligns each item's cache status with the
 * files on storage and with the player. Context menus and transport buttons turn user choices into
 * service calls or intents, and ringtone requests pass through a write-settings and
 * storage-permission flow held in two pending fields.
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
 * Activity for a podcast.
 */
public class Podcast24810 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Bundle key under which the status line text is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Prefix for the playlist manager's action names; ".PlaylistManager.action.SAVE", ".LOAD" and
     * ".EXPAND" are appended to it when intents are built.
     */
    private static final String INTENT_BASE_NAME = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810";
    /**
     * Playlist file name sent with every save, load and expand request and with the load intent
     * nested in play intents, so all of them refer to the same stored playlist.
     */
    private static final String FILENAME = "Podcast24810_playlist.json";
    /**
     * Per-podcast cache file merged into the shared cache selected as "audio_cache.dat"; the
     * LOADED broadcast handler reacts to either name.
     */
    private static final String CACHE_FILENAME = "Podcast24810_cache.dat";
    /**
     * Static, so one value is shared by every instance; when false, the download entries (groups
     * 11 and 12) are left out of the item context menu.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Static gate consulted by shouldShowAds under the key "none"; being static, it keeps its
     * state across recreated instances of this activity.
     */
    private static AndromoActivity.AdGate gate = new AndromoActivity.AdGate();

    /**
     * Last text passed to showStatus; saved under STATUS_TEXT so a recreated activity shows the
     * same status line.
     */
    private String statusText;

    /**
     * Non-null only between the connection callback of cacheConnection and onStop; every use
     * either checks it for null or falls back to sending intents to the cache service.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * cacheBound is true only while connected; cacheBindRequested stays true from the bind call
     * until onStop, so onStart does not issue a second bind while the first is still pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Set when audioConnection connects and cleared only in onDestroy; a disconnect clears
     * audioBound but leaves this reference in place.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all four receivers are registered through it in onStart and
     * unregistered in onStop, so they only receive broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache sync; a new one is created on each service connection and on each LOADED cache
     * broadcast, and the current one is cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track info dialog, inflated when dialog 2 is created; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * State of the track info dialog (scroll offset and the text of each section); filled by
     * startTrackInfo, saved in onSaveInstanceState and restored in onCreate so dialog 2 can be
     * shown again with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set before dialog 3 is shown; saved as "GettingTrackInfo"
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running track info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item's URI by isNewBadHtml before a live stream fetch; volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides between load/expand and a direct build in onCreate, and gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the list and the audio service are both ready; onCreate sets
     * it false, and refreshList and the audio connection clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when an instance is retained across a configuration change and cleared again on the next
     * onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu entry, null until the menu is built or when refresh is
     * removed; refreshSpinning records a spin request made while no menu entry exists and is saved
     * so it survives recreation.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Whether the refresh entry is kept in the options menu; true for expandable playlists and
     * saved across recreation.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be showing; cleared by its OK button and by
     * cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * A ringtone-type request (action 1, 2 or 3) and its track index, parked while the
     * write-settings screen or a permission prompt is open; -1 in either field means nothing is
     * pending.
     */
    private int pendingAction = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from the podcast preferences at each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Single toast reused by setRepeatMode, so repeated taps replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;
    private int trackFlags = -536870913;
    private int cacheFlags = -536870913;
    /**
     * audioBound tracks a live connection; audioBindRequested keeps onStart from binding again
     * while a bind is outstanding; both are reset in onStop after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * These gate groups 1 to 3 in onContextItemSelected; they are private and no statement in this
     * class sets them to true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * canShare gates the share entry (group 4) in the item menu and its handling; showShareAction
     * decides whether the share action is pinned to the action bar or removed.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when absent; it is played once, by
     * refreshList or by the audio connection, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Current phase of the time-display blink, flipped on each tick of blinkTimer.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there; used to move
     * dialog changes out of task callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * The list shown by this activity; when the audio service already plays a matching playlist,
     * this field is replaced by the service's own instance so both share index and state.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheItem;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last list position reported through onPositionChanged; -1 reports are ignored.
     */
    private int listPosition;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track can be
     * described.
     */
    int selectedIndex = -1;

    /**
     * Reconciles the activity's playlist with the one held by the audio service as soon as the
     * binding is established, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef; the result may still be null,
            // which the check below guards.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();

                // Three cases: the service holds nothing, so it takes this playlist; it holds a
                // matching playlist, so this activity adopts the service's instance; or it holds a
                // different playlist, which is left playing untouched.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.matches(temp)) {
                    // After this swap, index changes made here by playTrack, prev and next act on
                    // the very object the service plays from.
                    playlist = temp;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(temp);
                    }
                }

                // A sync is started here because only now are playback statuses known; it marks
                // the current track as playing, streaming or paused in the cache.
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }

                // An explicit index from the launch intent wins over autoPlayFirst, and both are
                // cleared so a later connection does not play again; for example "AutoPlayTrack" 4
                // plays track 4 exactly once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Rebuilds the menu so the "go to current track" entry reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Once the cache service is connected, its cache files are loaded, the adapter is pointed at
     * it and a status sync is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache is selected before this podcast's file is merged into it; onStart
            // repeats the same pair when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);

            // The audio service is reactivated only when it is playing this same playlist.
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // recyclerView is set in onCreate, before onStart issues the bind, so it is available
            // here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Each connection starts a fresh sync and overwrites the cacheTask reference.
            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // With the service gone, cacheItem is dropped and the adapter is given a null cache,
            // so it no longer reads cache state.
            cacheBound = false;
            cacheItem = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time if it was hidden and hides it if shown; blinkVisible starts
            // false, so the first tick hides it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: sets the seek bar to the position and shows
     * it formatted. It reposts itself only while isPlaying is true, so after a pause or stop it
     * stays idle until something posts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known: the bar still receives -1 as progress
                    // and the time reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through the seek bar runs the next poll on that view's thread
                        // one second later.
                        seekBar.postDelayed(Podcast24810.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Turns cache service broadcasts into list redraws, toasts and new sync runs.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A status change affects only how rows are drawn, so a full redraw is enough.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast appears only when the deleted URI belongs to this playlist;
                // deletions of other items stay silent.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(uri) != -1) {
                            int textId = R.string.downloaded_file_deleted;
                            Toast.makeText(Podcast24810.this, textId, Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity uses trigger work: a new sync, because
                // merged entries may change statuses, and a redraw.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME)) {
                        // CacheSyncTask is an inner class, so it is created against the enclosing
                        // activity instance.
                        Podcast24810.this.cacheTask = Podcast24810.this.new CacheSyncTask();
                        if (Podcast24810.this.cacheTask != null) {
                            Podcast24810.this.cacheTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages produce no toast.
                String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast24810.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Listens for the ringtone service's "set" and "error" results while the activity is started.
     */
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
     * Updates the list, seek bar and status line from playback broadcasts, but only while the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only respond while this playlist is the one being played
            if (!isPlaybackOfPlaylist()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // The row of the playing track changes with the state, so the whole list is
                // redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // While seekBar is null the position broadcast is ignored; otherwise the same
                // value drives both the bar and the formatted time.
                if (seekBar != null) {
                    int seekSecs = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekSecs);
                    showCurrentTime(TimeFormatter.format(seekSecs));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // showStatus both displays and stores the message, so it survives recreation.
                String text = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (text != null) {
                    showStatus(text);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: adopts a loaded or expanded playlist, falls back
     * to expanding when loading fails, and stops the refresh spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the old playlist:
                // true when the service has no playlist or plays one matching this activity's.
                boolean nowPlaying = (audioService != null) && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().matches(playlist));
                // Each loaded playlist gets repeat OFF and the shuffle mode from
                // currentShuffleMode, overriding whatever the stored file held.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast24810_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new playlist first, so
                    // refreshList and the save that follow see the right current index and state.
                    adoptPlaylist(playlist);

                    refreshList();

                    // Writing the playlist back stores it with the modes just applied.
                    savePlaylist();
                    // When the service had no playlist or a matching one, it receives the new
                    // instance even if adoptPlaylist returned early.
                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, because the expand
                // request already asked the manager to save after expanding.
                boolean nowPlaying = (audioService != null) && (audioService.getPlaylist() ==
                        null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Podcast24810_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshList();

                    if (nowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // Runs whether or not a playlist arrived, so the spinner does not stay on after an
                // expansion result.
                stopRefreshAnimation();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status;
                // The status extra carries an enum constant name; valueOf throws
                // IllegalArgumentException for a name that PlaylistStatus does not define.
                status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    // Only a failed expansion stops the spinner; other errors leave it as it is.
                    switch (playlistStatus) {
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

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void adoptPlaylist(Playlist newPlaylist) {
        // Skipped when the service is not bound or there is nothing to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceTemp = audioService.getPlaylist();

            if (serviceTemp != null) {
                Playlist.prepare();
                // When the service's playlist does not match this activity's, it is either a
                // different playlist altogether, which is left alone, or another version of the
                // same one, whose current track must be found in the new list.
                if (!serviceTemp.matches(playlist)) {
                    if (!serviceTemp.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is tried first; if the item at that index is a different
                    // track, the item is searched for, then its URI. Example: the service is at
                    // index 3, but an episode was added at the top, so index 3 now holds another
                    // track and indexOf finds the current one at 4.
                    int newSelectedTrackIdx = serviceTemp.getCurrentIndex();
                    if (newSelectedTrackIdx == -1 || !AudioItem.areSame(newPlaylist.getItem(newSelectedTrackIdx),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            newSelectedTrackIdx = newPlaylist.indexOf(currentTrackItem);
                            if (newSelectedTrackIdx == -1) {
                                newSelectedTrackIdx = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            newSelectedTrackIdx = -1;
                        }
                    }

                    // An index that is -1 or out of range is not applied, so the new playlist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(newSelectedTrackIdx)) {
                        newPlaylist.setCurrentIndex(newSelectedTrackIdx);
                    }
                }

                // The playlist carries the service's state so the context menu and saveScroll see
                // whether it is playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Collapses the refresh action view if the menu exists, and clears the pending flag so
     * onCreateOptionsMenu does not restart the spin.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * current-playlist slot, set right before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(INTENT_BASE_NAME + ".PlaylistManager.action.SAVE", null,
                this, Podcast24810_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME);
        Podcast24810_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With flags 0, Android returns an existing PendingIntent when one with the same request code
     * and an equal intent exists, keeping its old extras; callers pass RequestCodes.next() to get
     * a distinct one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist pl,
                                                int trackIndex, String text, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, pl, trackIndex, text), 0);
    }

    /**
     * Builds a PLAY command for the audio service carrying the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, an optional title, and a
     * PendingIntent that starts a LOAD of FILENAME through the playlist manager.
     */
    private static Intent buildPlayIntent(Context context, Playlist pl, int trackIndex, String text) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (pl != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", pl.id);
        }

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24810_PlaylistManager.getActionPrefix());

        // A null or empty title adds no TITLE extra.
        if (text != null && !text.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", text);
        }

        Intent loadIntent = Podcast24810_PlaylistManager.createLoadIntent(context, FILENAME);
        // A fresh request code keeps this load PendingIntent from being matched with an earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        return intent;
    }

    /**
     * Stores the text for onSaveInstanceState and writes it into the title view, looking the view
     * up again whenever the cached reference was cleared, as onStop and playTrack do.
     */
    private void showStatus(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Looks up the time view lazily; if the layout has no such view, the time is simply not shown.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds share text: the title, an optional parenthesis of artist, album and formatted date
     * joined by ", ", then the URI, all wrapped in the "listening to" string. Example: title
     * "Grace" with album "Series" and no artist or date gives "Grace (Series) " followed by the
     * URI.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or date is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            // The date is shown as a date only, with abbreviated names, following
                            // the device locale.
                            title += ", " + DateUtils.formatDateTime(this, date
                                    .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date
                                    .getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        // With no artist or album the date stands alone inside the parenthesis,
                        // with no leading comma.
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
                itemDescription = title;

            } else {
                // Untitled items are described by their URI alone; with an empty URI the
                // description stays empty but is still wrapped in the "listening to" string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Asks the playlist manager to load FILENAME with a maximum age; onCreate passes 0 when
     * restoring track info and one day otherwise, as onRestart does.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(INTENT_BASE_NAME + ".PlaylistManager.action.LOAD", null,
                this, Podcast24810_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The same listener receives OK and Cancel and tells them apart by the button constant;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * First step where the write-settings grant is missing: remembers the request, then asks. OK
     * opens the system screen for this package with request code 50, which onActivityResult picks
     * up to continue; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettings(final int action, final int itemId) {
        pendingAction = action;
        pendingItemId = itemId;

        DialogInterface.OnClickListener clickListener = new DialogInterface
                .OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingAction = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface
                .OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingItemId = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Second step: ensures storage write permission, then sets the sound. The action number 1, 2
     * or 3 doubles as the permission request code, which onRequestPermissionsResult maps to sound
     * types 1, 2 and 4. When permission is already held, the sound is set at once and the pending
     * request cleared.
     */
    private void requestRingtonePermission(int action, int itemId) {
        pendingAction = action;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a dialog explains first and its OK
            // issues the request; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface
                        .OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingAction holds the same value as action here, so the
                                // request code matches the direct path below.
                                ActivityCompat.requestPermissions(Podcast24810.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingItemId = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, action);
            }

        } else {
            // Actions map to sound types 1 (ringtone), 2 (notification) and 4 (alarm); any other
            // action does nothing.
            switch (action) {
                case 1:
                    setAsSound(itemId, 1);
                    break;

                case 2:
                    setAsSound(itemId, 2);
                    break;

                case 3:
                    setAsSound(itemId, 4);
                    break;

                default:
                    break;
            }

            pendingAction = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Applies the mode to the service and to the playlist, then persists its name under
     * REPEAT_MODE; commit writes synchronously. A non-empty message is shown through the reused
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Stored in a preferences file opened by name rather than in this activity's own
        // preferences, so any code opening that same name reads the value.
        SharedPreferences settings = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; with lastBadHtml null every
     * non-null string counts as new, and a null string never does.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves a cache file name to its full path through the cache service and checks that the
     * file exists; the field is read once into a local because the sync task calls this off the
     * main thread while onStop may clear it.
     */
    private boolean isCachedFileAvailable(String path) {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Called from a fetch's listener; it clears the fetch state and posts the UI work, which
     * closes the progress dialog, fills the dialog fields and opens the track info dialog.
     */
    private void startTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The empty result is detected by identity with TrackInfo2.empty(), so only
                    // that shared instance counts as "no info".
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line; for example
                        // item "Sermon" and song "Live" give "Sermon", an empty line, then "Live".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream statistics, one per line: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(trackInfo.online !=
                                0 ? R.string.metadata_status_online : R.string
                                .metadata_status_offline) + lineEnd +
                                getString(R.string.metadata_current_listeners, trackInfo
                                        .currentListeners, trackInfo.uniqueListeners) + lineEnd + getString(R
                                .string.metadata_peak_listeners, trackInfo
                                .peakListeners) + lineEnd + getString(R.string
                                .metadata_max_listeners, trackInfo
                                .maxListeners) + lineEnd + getString(R.string.metadata_bitrate, trackInfo
                                .bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Seeds the playlist manager's current playlist from the expander settings, then asks it to
     * expand using the resource arrays for files, titles, descriptions and track types and to save
     * to FILENAME afterwards; the spinner runs until an EXPANDED or ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(INTENT_BASE_NAME +
                ".PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast24810_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24810/podcast_playlist_407387_214224_24810";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810_Episode";
        Podcast24810_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24810_track_files);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24810_track_titles);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24810_track_descriptions);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24810_track_types);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", FILENAME);

        // Saving after expansion is why the EXPANDED handler does not call savePlaylist itself.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or updates it, restores the saved scroll position, then
     * runs a pending autoplay once the audio service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first adapter receives this activity as its click, context-menu and cache listener
        // plus the row layout; later calls only swap the playlist and cache.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast24810));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        restoreScroll();

        if (playlist != null) {
            if (audioService != null) {
                // Autoplay happens only when the service is stopped, or paused on a different
                // playlist; when it is paused on this same playlist, the request is dropped so the
                // paused track is not replaced. autoPlayIndex is cleared either way.
                if (autoPlayIndex >= 0) {
                    boolean sameRxedPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameRxedPlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;

                } else if (autoPlayFirst) {
                    boolean sameRxedPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameRxedPlaylist)) {
                        playTrack(0);
                    }
                }
                // Cleared whenever the service is bound, even when nothing was played; without a
                // bound service both requests wait for the audio connection.
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Gives the shuffle mode used for new and reloaded playlists. The local starts as SEQUENTIAL,
     * so the branch below runs only for a null start and callers receive SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the position stored under "listIndex" in this activity's preferences, or to the
     * top (0) when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = 0;
            index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) and, when a playlist
     * exists, its playback state name and current track, all in this activity's preferences.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());

                        index = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays a playlist matching this activity's; it guards
     * playback broadcasts and the routing of prev and next.
     */
    private boolean isPlaybackOfPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23) the write-settings grant comes with installation, so it counts
     * as granted; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows a toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int itemId, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
            Toast.makeText(Podcast24810.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem song = null;
            if (playlist.isValidIndex(itemId)) {
                song = playlist.getItem(itemId);
            }

            if (song != null) {
                if (song.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
                    Toast.makeText(Podcast24810.this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only type 1 (ringtone) needs telephony; notification and alarm sounds are
                // allowed on devices without a phone.
                if (!hasTelephony() && soundType == 1) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(Podcast24810.this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", song);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                        soundType);
                startService(intent);

            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(Podcast24810.this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(Podcast24810.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's index, takes the item from the adapter, and when the service is known
     * hands it the playlist and sends PLAY with the index. With no service the index changes but
     * nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 2;

                audioService.setActive(true);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

                // Resume cached files at saved position
                if (cacheService != null) {
                    int seekPosition = cacheService.getProgress(item.uri);
                    // A negative value means no saved progress and adds no SEEK_TO extra; zero and
                    // above are passed through.
                    if (seekPosition >= 0) {
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    }
                }

                startService(playIntent);
                // Cleared so the next showStatus looks the title view up again.
                titleView = null;
                // audioService can be non-null after a disconnect cleared audioBound, so the
                // service is bound again with the play intent.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String soundTypeName(int soundType) {
        int textId;
        switch (soundType) {
            case 1:
                textId = R.string.ringtone;
                break;

            case 2:
                textId = R.string.notification_sound;
                break;

            case 4:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(textId);
    }

    /**
     * Only a fully mounted volume passes; a read-only mount reports a different state and counts
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu entry exists the spin starts now; otherwise refreshSpinning is set so
     * onCreateOptionsMenu starts it when the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Base-class hook that supplies this screen's layout.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the fetch item, lastBadHtml, the dialog state and text, the refresh flags and the
     * status line; the keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise nothing is
        // stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Identity hooks for the base activity: not the home screen, type "Podcast", and the localized
     * title.
     */
    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24810_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playback info are stored on every pause, whenever the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retainingConfig = false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the grant is
     * now held and a request is pending, it moves on to the storage permission step; otherwise the
     * pending request is dropped. Other codes go only to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingAction, pendingItemId);
                }
            } else {
                pendingAction = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the pending actions; a grant sets the matching sound (3 becomes
     * type 4) for pendingItemId. The pending request is cleared after any result, granted or not,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingAction = -1;
        pendingItemId = -1;
    }

    /**
     * Teardown mirrors onStart: saves an expandable playlist unless the manager is busy, cancels
     * the sync, unbinds audio, detaches and saves the cache, unbinds the cache service,
     * unregisters receivers and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager reports that it is saving or expanding.
        if (playlistExpandable) {
            if (!Podcast24810_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Requested before unbinding, because cacheService is set to null just below.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped here; showStatus and showCurrentTime look them up again when
        // needed.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the audio service, starts and binds the cache service, then registers the four local
     * receivers; each step is skipped when already done, so repeated starts do not double up.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            // The audio service is only bound here; playback commands elsewhere start it through
            // startService.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // A started service is not destroyed when its last client unbinds, so the unbind in
            // onStop leaves it running unless it stops itself.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context
                    .BIND_IMPORTANT);

        } else if (cacheBound && cacheService != null) {
            // Already bound: the cache files are selected and merged again.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Receivers are null after each onStop, so each start creates and registers fresh ones.
        if (cacheReceiver == null) {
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
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * For expandable playlists, reads the manager's last stored status: after an expansion it
     * expands again, after a save it reloads with a one-day maximum age, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24810_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stops any track info fetch and drops the item and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Ads are allowed as the static gate decides for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return gate.isAllowed(this, "none");
    }

    /**
     * After the base loads ads, a banner is placed into the content ad layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The activity class list comes from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks that an instance is being retained across a configuration change; the base class
     * supplies the object itself.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the list, restores saved state and reads the autoplay request, then gets a playlist
     * by one of three paths: wait for a manager already loading or expanding, ask it to load an
     * expandable playlist, or build one directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24810_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on adapter contents, so content
        // changes do not force it to remeasure itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoring is true when the info dialog was open or a fetch was in flight; it forces
            // a load with no age allowance below.
            restoring = showingTrackInfo || (trackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatus(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // A manager already at work will broadcast its result, so no new request is sent; on a
        // fresh start the expandable flag is still computed, and the spinner starts if the manager
        // is expanding.
        if (Podcast24810_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24810_track_types, R
                        .array.Podcast24810_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Podcast24810_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24810_track_types, R
                    .array.Podcast24810_track_files);

            if (playlistExpandable) {
                needsRefresh = true;
                // Max age 0 when restoring track info, one day otherwise; for example after a
                // rotation with the info dialog open, restoring is true and 0 is passed.
                loadPlaylist(showingTrackInfo || restoring ? 0L : DateUtils.DAY_IN_MILLIS);

            } else {
                // Non-expandable playlists are built in place from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24810/podcast_playlist_407387_214224_24810";
                expander = expander.fromResources(this, R.array.Podcast24810_track_files, R
                        .array.Podcast24810_track_titles, R.array.Podcast24810_track_descriptions,
                        R.array.Podcast24810_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24810_Episode";
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Inflates the list menu; pins share with its icon or removes it, keeps refresh only when
     * needsRefresh, and starts a spin that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu to add its own items, and its result is
        // returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Builds the managed dialogs: 2 is the track info dialog, 3 the indeterminate progress shown
     * while info is fetched. Android creates each once and reuses it until removeDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next showDialog(3) builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Runs each time a managed dialog is shown: for 2 it fills the sections, for 3 it starts the
     * fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            case 2:
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only when its string is non-empty, and is hidden with
                // GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id
                            .title_text);
                    if (text != null) {
                        // A missing or empty title shows a "no title" placeholder instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() >
                            0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length()
                            > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a post, after the text has
                            // been laid out, so the offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Three fetch kinds: live streams, bundled assets and remote files; without an
                // item the progress dialog is removed.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // A live stream is fetched only when its URI is new by isNewBadHtml; otherwise
                    // the empty result is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    startTrackInfo(item, trackInfo);
                                }
                            };
                            StreamInfoTask downloader = new StreamInfoTask(listener);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            startTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                startTrackInfo(item, trackInfo);
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when one is set; for
                        // example folder "media" and URI "ep1.mp3" open "media/ep1.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                String base = playlist != null ? playlist.folder : null;
                                if (base != null && !"".equals(base)) {
                                    filename = base + "/" + filename;
                                }

                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog removed.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Removal is posted so it runs after the current show of dialog 3
                                // completes.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        } else {
                            // Remote files are fetched by URI.
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch: the progress dialog is removed in a posted runnable.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the options menu; any item not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }

            // The repeat mode entries need a playlist and change the mode without a toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.shuffle_mode_off: {
                break;
            }

            // Stop is reported as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The scroll position is saved before the refresh re-expands the playlist from
            // resources.
            case R.id.refresh: {
                saveScroll();

                expandPlaylist();

                // Analytics
                Analytics.logEvent("Podcast", "Refresh", "Podcast24810");
                handled = true;
                break;
            }

            // Share text priority: the active service's now-playing text plus its current URI;
            // else a description of the playlist's current item; else the app name.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    // The "no track" placeholder text is not shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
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

            // Opens the episode screen for the current track only when the service plays this
            // playlist and a track is current; otherwise a toast says there is none.
            case R.id.goto_current_track: {
                boolean found = false;
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (samePlaylist && index != -1) {
                        found = true;

                        Intent intent = new Intent(this, Podcast24810_Episode.class);
                        // CLEAR_TOP reuses an existing episode screen above this one; the playlist
                        // travels through the manager's static slot, not the intent.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        intent.putExtra("TRACK_INDEX", index);
                        Podcast24810_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                }

                if (!found) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows "go to current track" under the same condition that its handler checks: this playlist
     * is playing and a track is current.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean showItem = false;

            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (samePlaylist && index != -1) {
                    showItem = true;
                }
            }

            menuItem.setVisible(showItem);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the transport buttons. Play, pause and stop go to the service; prev and next go to it
     * only while it plays this playlist, otherwise the playlist cursor moves locally and the list
     * redraws. The repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is used only when there is no playlist; otherwise the current index is
                    // sent as it is.
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    // Analytics
                    Analytics.logEvent("Podcast", "Play", "Podcast24810");
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(playIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(playIntent);
                }

            } else if (id == R.id.prev) {
                if (isPlaybackOfPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlaybackOfPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playIntent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

            } else if (id == R.id.indicator_repeat) {
                // Cycle: OFF to one track, one track to all tracks, all tracks to OFF, each with a
                // toast; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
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
     * Negative indices are ignored; the episode screen opens after a possible interstitial, with
     * the playlist passed through the manager's static slot.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast24810_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("TRACK_INDEX", index);
            Podcast24810_PlaylistManager.setCurrentPlaylist(playlist);

            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * -1 keeps the last known position.
     */
    @Override
    protected final void onPositionChanged(int index, int offset) {
        if (index != -1) {
            listPosition = index;
        }
    }

    /**
     * Builds a track's context menu. Each entry's group id is the action and its item id the track
     * index, which onContextItemSelected reads back. Uncached remote items get download and stream
     * entries, other items play and delete entries; both get pause, stop and rewind when they
     * apply. Without a cache service only share is added.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                // This branch needs an item that is remote, not a local file and not yet in the
                // cache.
                if (item != null && item.isRemote() && !item.isLocalFile() &&
                        !cacheService.isCached(item.uri)) {
                    if (downloadOptionsEnabled) {
                        boolean showDownload = false;
                        String itemPath = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(itemPath);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; "download and play" is also hidden while it
                            // streams.
                            showDownload = (status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING);
                        }

                        if (showDownload) {
                            if (cacheService.getStatus(item.uri) !=
                                    CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, index, Menu.NONE,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean cancelDownload = false;
                    String itemPath = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(itemPath);
                        // Cancel is offered only while downloading.
                        cancelDownload = (status == CacheItem.CacheStatus.DOWNLOADING);
                    }

                    if (cancelDownload) {
                        menu.add(13, index, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }

                    boolean streamDirectly = false;
                    itemPath = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(itemPath);
                        // Streaming directly is offered unless the item already streams,
                        // downloads, is downloaded or is playing.
                        streamDirectly = (status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING);
                    }

                    if (streamDirectly) {
                        menu.add(14, index, Menu.NONE, R.string
                                .audio_context_menu_stream);
                    }

                    // The current track is the current index of this playlist while the service
                    // plays it.
                    boolean currentTrack = audioService != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);

                    if (currentTrack && audioService.isPlaying()) {
                        menu.add(16, index, Menu.NONE, R.string
                                .audio_context_menu_pause);
                    }

                    // Stop appears while playing or paused, and rewind when the service reports a
                    // position above 0; for any other item rewind appears when a saved progress
                    // above 0 exists.
                    if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, Menu.NONE, R.string
                                .audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For cached or local items the state comes from the playlist's copy of the
                    // service state rather than from the service itself.
                    boolean currentTrack = audioService != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play appears unless this is the current track and it is playing.
                    if (!currentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, Menu.NONE,
                                R.string.audio_context_menu_play);
                    }

                    if (currentTrack) {
                        // Pause also applies while preparing; stop applies in any state but
                        // Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, Menu.NONE, R.string
                                    .audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, Menu.NONE,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, Menu.NONE,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items held in the cache.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(19, index, Menu.NONE,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is appended for any valid item when sharing is enabled, even without a cache
            // service.
            if (canShare) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, using the item id as the track
     * index; item id -1 and unknown groups go to the base class, and every other group reports
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm requests first get the write-settings grant if
            // needed, then storage permission, both through the pending request fields.
            case 1: {
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }

            // Shares the described item as plain text; a missing item or playlist shows a toast
            // instead.
            case 4: {
                if (canShare) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            String message = describeItem(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this,
                                        selectedIndex));
                            }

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
            }

            // Showing dialog 3 triggers the fetch in onPrepareDialog for the stored item.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Download then play: a play PendingIntent with a fresh request code is handed to the
            // cache service along with the download; when the service is not bound, the same
            // request goes as a DOWNLOAD intent with AUTOPLAY extras.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Only remote items that are not live streams can be downloaded.
                    boolean showDownload = (selectedItem != null &&
                            selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream());
                    if (showDownload) {
                        int requestCode = RequestCodes.next();

                        PendingIntent pendingIntent = buildPlayPendingIntent
                                (this, playlist, index, selectedItem.title, requestCode);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true,
                                        pendingIntent);

                            } else {
                                intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                                startService(intent);
                            }

                            // Analytics
                            Analytics.logEvent("Podcast", "Play", "Podcast24810");

                        } else {
                            int textId = R.string
                                    .error_unable_to_start_audio_service;
                            Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download without playing, called directly or sent as a DOWNLOAD intent when the
            // cache service is not bound.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    boolean showDownload = (selectedItem != null &&
                            selectedItem.isRemote() &&
                            !selectedItem.type.isLiveStream());
                    if (showDownload) {
                        if (cacheService != null) {
                            cacheService.startDownload(selectedItem.uri, false);

                        } else {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; with none, nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Streaming directly and plain play both go through playTrack.
            case 14:
            case 15: {
                playTrack(index);

                // Analytics
                Analytics.logEvent("Podcast", "Play", "Podcast24810");
                break;
            }

            // Pause and stop act only when the item is the current track of the playlist the
            // service plays; the service is marked active first.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Rewind: for the playing track the service seeks to 0 and the saved progress is
            // reset; for other tracks only the saved progress is reset. The list redraws when
            // either happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean showRewind = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        showRewind = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        showRewind = true;
                    }

                    if (showRewind) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete goes straight to the cache service when bound, otherwise through a DELETE
            // intent; the DELETED broadcast then shows the toast.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                    selectedItem.uri);

                            startService(intent);

                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Brings the cache status of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Two passes over the playlist share the availability rules: an entry marked available
         * whose file is missing or whose storage is unavailable becomes unavailable; an
         * unavailable DOWNLOADED entry becomes available if its file exists, else NONE. With the
         * audio service bound, queued downloads also start and playing statuses are corrected.
         * Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // The service is read once, so clearing the field on the main thread does not affect
            // this run.
            final AudioCacheService cacheService = Podcast24810.this.cacheService;

            if (playlist != null && cacheService != null) {
                // Read once per run, so every entry is judged against the same storage and
                // download state.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service plays another playlist, samePlaylist is false, which alone
                    // keeps every track out of the current-track step below.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                if (cached.available) {
                                    if (!(storageAvailable && isCachedFileAvailable(cached.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cached.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cached.status;
                                // Queued items are started when downloading is allowed, but only
                                // remote items that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        cacheService.startDownload(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A track still marked playing or streaming that is not the
                                    // service's current one is set to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: streaming, playing
                            // from a file, or paused; a stopped service leaves it unchanged. Since
                            // this marks a change each run, the list redraws after every sync
                            // while a track plays or is paused.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled; no downloads are
                    // started and no playing status is touched.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cached = cacheService.getItem(uri);
                                if (cached.available) {
                                    if (storageAvailable && isCachedFileAvailable(cached.fileName)) {
                                        // Entries that already agree with the file system are
                                        // skipped, so they do not count as a change.
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cached.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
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
         * Redraws only for a run that finished uncancelled and changed something, and only while
         * the list exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
