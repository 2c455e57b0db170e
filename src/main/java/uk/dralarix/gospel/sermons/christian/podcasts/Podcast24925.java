/*
 * Runs the podcast episode list screen. It gets the episode playlist by asking a playlist manager
 * service to load or expand it, or by building it straight from resource arrays. It shows the list
 * in a RecyclerView through PlaylistAdapter. Playback is driven by sending intents to
 * AudioService, and downloads by calling AudioCacheService or sending it intents. onStart binds
 * both services and registers four local broadcast receivers, and onStop unbinds and unregisters
 * them. Between those calls, service and manager broadcasts refresh the rows, swap in newly loaded
 * playlists and start CacheSyncTask, which matches each item's cache status with files on storage
 * and with the track being played. Context menu entries carry an action code as their group id and
 * the track index as their item id; ringtone actions pass through the write-settings and storage
 * permission steps, and track info dialogs are filled by background lookups that report back
 * through prepareTrackInfo.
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

public class Podcast24925 extends AndromoActivity implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so every instance of this screen shares it; when false, onCreateItemContextMenu adds
     * no Download or Download and play entries for remote items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Last status or error message put in the track title view; it is saved in onSaveInstanceState
     * and shown again by onCreate after recreation.
     */
    private String statusText;

    /**
     * Taken from the binder in audioServiceConnection and cleared in onDestroy; handlers check it
     * for null because a click or broadcast can arrive before the bind completes.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection callback until onStop unbinds; onStart uses it with
     * audioCacheStarted to choose between binding anew and reloading the cache index files.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted; // set as soon as we start binding to the service
    /**
     * Bound cache service, or null before the connection and after onStop; the download, delete
     * and cancel menu actions fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recently started CacheSyncTask so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated content of the track info dialog (id 2); onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; it is saved across recreation, reapplied by a posted
     * scrollTo once the description is set, and reset to 0 by prepareTrackInfo for new info.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the track info dialog; a null or empty value hides that section's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * parcelable, and a restored value also counts as showing track info in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup feeding the track info dialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by prepareTrackInfo when a result
     * arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status page failed to download or parse; isNewBadHtml
     * compares against it, and being volatile, a write made on any thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager; chosen by
     * Playlist.isExpandable in onCreate or restored from saved state, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Request to play the first track once both the playlist and the audio service are ready;
     * onCreate sets it false, and refreshList and the service connection consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is kept across a
     * configuration change, and set back to false in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, kept only when needRefreshAction was true as the menu was built;
     * expanding and collapsing its action view is the refresh progress display.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it once the item is built; it is saved across recreation.
     */
    private boolean startProgress;
    /**
     * Whether the options menu keeps the refresh item; set true when the playlist is expandable,
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; its OK button and cancel clear it, and onCreate uses
     * it to request a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Static gate shared by all instances and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate andromoOptions = new AndromoActivity.AdGate();

    /**
     * Passed to AppUtils.getActivityName to name the screen in share text when no track text is
     * available; it starts at -1.
     */
    int sourceId = -1;

    /**
     * Ringtone action type (1 ringtone, 2 notification, 3 alarm) and target track index, held
     * across the permission dialogs and the write-settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTarget = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1; it is played once the service is
     * bound or the list is refreshed, then reset to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Play mode read from PodcastPreferences on each onStart, so a change made in the preferences
     * screen applies on return.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Playlist shown and played; when the bound service already holds a matching non-empty list,
     * this field is replaced by the service's instance, so the list and the service then share one
     * object with one current index.
     */
    private Playlist playlist;
    /**
     * Cached lookup of the title view; playTrack and onStop reset it to null so the next
     * setStatusText looks it up again.
     */
    private TextView trackTitleView;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    /**
     * Last position reported through onPositionChanged, other than -1.
     */
    private int lastPosition;
    /**
     * One Toast reused by setRepeatMode, so quick repeat changes replace the text instead of
     * queuing toasts.
     */
    private Toast toast = null;
    private int unsetFlags = -536870913;
    private int unsetFlagsAlt = -536870913;
    /**
     * serviceBound follows the audio service connection; serviceStarted marks that a bind was
     * already requested, so onStart does not bind twice while the connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Flags that let the ringtone, notification sound and alarm sound context actions proceed in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * shareEnabled adds and handles the Share context entry; shareVisible keeps the toolbar share
     * item pinned with its icon instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;

    /**
     * Routes the player control buttons. Play, pause and stop go to the service by intent.
     * Previous and next go to the service only when it plays this playlist; otherwise they just
     * move the playlist's current index and redraw the rows.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // The intent uses the service's own play action and class; TRACK_INDEX is the
                    // playlist's current index, or 0 with no playlist, and the player type extra
                    // is 2 to match playerType set on the service.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(startIntent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24925");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this same playlist it moves the track itself; otherwise
                // only the local current index moves, so nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                // A null playlist counts as OFF, so the first tap goes to ONE_TRACK. The cycle is
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step passing its own message to
                // setRepeatMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the bound service and to the local playlist, saves its enum name
     * under REPEAT_MODE in a named private preferences file, and shows the message, if any, in the
     * shared toast; menu callers pass null so nothing is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread and returns only after the
                // write.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is made once with empty text and reused, its text set on each call.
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
     * Connection to AudioService; the binder holds a reference to the service object, so the
     * activity calls its methods directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service instance from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Reconciles playlists. If the service already holds a non-empty list matching ours,
            // ours is replaced by the service's instance and given to the adapter, so index and
            // playback state are shared. If the service has no list or an empty one, ours is
            // handed over. A non-empty list that does not match stays in the service.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();

                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    if (playlist.matches(existingPlaylist)) {
                        playlist = existingPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A fresh CacheSyncTask reconciles cache statuses now that the service and its
                // playing item are known.
                cacheSyncTask = new CacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A launch-requested track wins over the generic pending auto play; both flags are
                // cleared after one use, so a rebind does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Tell our activity to create the (possibly different) options menu.
            Podcast24925.this.supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the shared cache index, loads this
     * screen's own index file, marks the service active if it plays this list, gives the adapter
     * the cache and starts a cache sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // The shared index is selected first and this screen's index file is then loaded and
            // merged; onStart repeats the same two calls when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24925_cache.dat");

            // If the service is already playing this playlist, it is marked active again.
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            // Set PlaylistAdapter cache source.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter's cache is set to null to match the lost connection.
            audioCacheBound = false;
            cacheSource = null;

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick toggles the current time label between visible and invisible and flips
     * titleBlinkVisible; BlinkTimer decides when ticks happen.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private boolean titleBlinkVisible = false;

    /**
     * Created with the activity on the UI thread; track info results and errors are posted through
     * it onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing, so it stops by itself once playback pauses or stops.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 sets the seek bar to -1 and the label to 0:00; any other
                    // value is formatted by TimeFormatter.
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = ((TextView) findViewById(R.id.time_current));
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        progressSeekBar.setProgress(seekPosition);

                        if (currentTimeView == null) {
                            currentTimeView = ((TextView) findViewById(R.id.time_current));
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressTask, 1000); // run again after 1 second
                    }
                }
            }
        }
    };

    /**
     * Display rotation read at the end of onCreate, or -1 if no display was found.
     */
    private int displayRotation = -1;

    /**
     * True only when the service is bound and its playlist matches ours; receivers and controls
     * use it to decide whether service events and commands concern this list.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Receives AudioService broadcasts and drops every one of them unless the service is playing
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            // A state change redraws every row so their play indicators follow the service.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String currentStateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry SEEK_POSITION, defaulting to 0, and move both the seek
                // bar and the time label, looking the label up if it is not cached yet.
                if (progressSeekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    progressSeekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = ((TextView) findViewById(R.id.time_current));
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title text through setStatusText,
                // which also keeps it for saved state.
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts; unlike AudioServiceReceiver it handles them whichever
     * list the audio service is playing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change redraws all rows.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted-file toast appears only when the deleted uri belongs to this
                // playlist, that is when indexOfUri does not return -1.
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast24925.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only loads of the shared index or of this screen's index start a new cache sync
                // and a redraw; loads of other index files are ignored.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast24925_cache.dat")) {
                        // Check/update for downloaded and streamed items.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        // Tell PlaylistAdapter to update the display.
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // An error with a missing or empty message shows nothing.
                String errorMessage = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24925.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts.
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
     * Handles results from the playlist manager service, which passes the loaded or expanded
     * playlist through its static current-playlist holder rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds one
                // matching the list now shown, so the service follows the new list too.
                final boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The loaded list gets repeat OFF and the shuffle mode from getShuffleMode here,
                // not whatever modes were saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Podcast24925_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist hands the new list to the service, carrying over the
                    // current track where it can, before the rows are refreshed and the list is
                    // saved back to its file.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // If we were already playing the list, switch to the new list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When loading fails, an expansion from the track resources is started instead.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as PLAYLIST_LOADED, except the list is not saved from here, because
                // the expand request already asked the manager to save after expanding, and the
                // refresh progress is hidden afterwards.
                final boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Podcast24925_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // If we were already playing the list, switch to the new list.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for any status string that is
                    // not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        // Only an expansion error stops the refresh progress; other statuses leave
                        // it as it is.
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

    // Hands a new playlist to the audio service, keeping the current track if the service
    // was playing an equivalent list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or with a null list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Compares the service's list with the playlist field, which callers have already
                // set to the new list. A match needs no index fix-up. Otherwise the new list is
                // handed over only when isSamePlaylist accepts it, after its current index has
                // been moved to the service's track; a different list makes the method return and
                // leaves the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is kept only when the new list holds the same
                    // item at that index; otherwise the playing item is looked up by identity,
                    // then by uri. Example: the service is at index 3 but the refreshed list put
                    // that episode at 4, so indexOf returns 4.
                    int playlistTrack = servicePlaylist.getCurrentIndex();

                    if (playlistTrack == -1 || !AudioItem.areSame(newPlaylist.getItem(playlistTrack),
                            audioService.getCurrentItem())) {
                        // Find current audio item in playlist.
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            playlistTrack = newPlaylist.indexOf(currentAudioItem);

                            if (playlistTrack == -1) {
                                playlistTrack = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            playlistTrack = -1;
                        }
                    }

                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(playlistTrack)) {
                        newPlaylist.setCurrentIndex(playlistTrack);
                    }
                }

                // The new list takes the service's playback state, so its rows and menus show the
                // state the service is really in.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list, when it matched, or when it was the same
            // playlist; the early return above is the only path that skips the hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Background pass that matches each playlist item's cache entry with reality. Availability
     * must agree with a file existing on external storage, queued items start downloading when
     * allowed, and the PLAYING, STREAMING or PAUSED status belongs only to the item the service is
     * on. It reads the outer playlist, audioService and audioCacheService from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Copies the field once, so a disconnect that clears it during the loop does not
            // change which service this pass uses.
            AudioCacheService audioCacheService = Podcast24925.this.audioCacheService;
            boolean changesMade = false;

            if (playlist != null && audioCacheService != null) {
                final boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean downloadingAllowed = StorageUtils.isDownloadAllowed();

                // With the audio service bound, playback status is reconciled as well; without it,
                // only file availability is checked.
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentLocalItem = (isPlayingPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // pass early.
                    int itemCount = playlist.size();
                    String fromUri;
                    AudioItem audioItem;

                    // Make sure all items have correct values.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            boolean itemIsPlaying = audioItem.isSameAs(currentLocalItem);

                            // Make sure download values are correct.
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);
                                CacheItem.CacheStatus cacheStatus;

                                // An available entry must have a non-empty file name whose file
                                // exists with storage mounted, or it is marked unavailable. An
                                // unavailable DOWNLOADED entry whose file exists is made available
                                // again, and one whose file is gone falls back to NONE.
                                if (cacheItem.available) {
                                    // The conditions short-circuit, so getFilePath and the file
                                    // check run only with storage mounted and a non-empty file
                                    // name.
                                    boolean fileExists = (externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (!(fileExists)) {
                                        audioCacheService.setAvailable(fromUri, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = (externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (fileExists) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }

                                    changesMade = true;
                                }

                                cacheStatus = cacheItem.status;

                                // Queued remote items that are not live streams start downloading
                                // when StorageUtils allows it; this branch does not set
                                // changesMade.
                                if (downloadingAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.uri, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING status on any item other than the one
                                    // now playing in this list is stale and becomes STOPPED.
                                    if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                            cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!isPlayingPlaylist || !itemIsPlaying) {
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                            changesMade = true;
                                        }
                                    }
                                }
                            }

                            // Mark the playback status of the current track.
                            if (isPlayingPlaylist) {
                                // The playing item's status comes from the service: STREAMING or
                                // PLAYING while it plays, depending on isStreaming, and PAUSED
                                // when paused.
                                if (itemIsPlaying) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            // Is streaming.
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            // Is playing local file.
                                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                        }

                                        changesMade = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is fixed; entries that need no
                    // change leave through continue, so only real updates set changesMade.
                    int itemCount = playlist.size();
                    String fromUri;
                    AudioItem audioItem;

                    // Make sure all items have correct values.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            fromUri = audioItem.uri;

                            // Make sure download values are correct.
                            if (audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                if (cacheItem.available) {
                                    boolean fileExists = (externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (!(fileExists)) {
                                        audioCacheService.setAvailable(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = (externalStorageAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists()));

                                    if (fileExists) {
                                        audioCacheService.setAvailable(fromUri, true);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                changesMade = true;
                            }
                        }
                    }
                }
            }

            // True when any entry was updated, which decides whether onPostExecute redraws the
            // rows.
            return changesMade;
        }

        @Override
        protected void onPostExecute(final Boolean changesMade) {
            // If the disk cache index was changed, update visible views' caching display.
            if (!isCancelled() && changesMade) {
                // Runs on the UI thread; a cancelled task or a pass with no changes skips the
                // redraw.
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24925_activity_title);
    }

    /**
     * Ads show only when the static gate allows them for this activity.
     */
    @Override
    protected final boolean shouldShowAds() {
        return andromoOptions.isAllowed(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the list, restores saved UI and refresh state, then does one of three things: asks
     * the playlist manager to load an expandable playlist, builds a fixed playlist straight from
     * resources, or, when the manager is already busy, shows progress and waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24925_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout of itself on item updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore track info popup, if any.
        boolean restoredShowingTrackInfo = false;

        // Saved state restores the track info texts, the status text and the refresh flags; a
        // saved trackInfoItem also counts as showing track info.
        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                restoredShowingTrackInfo = true;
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
                setStatusText(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any extras.
        Intent startIntent = getIntent();

        if (startIntent != null) {
            // AutoPlayTrack defaults to -1, meaning no track is to be played on launch.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto play of the first track is off on each creation; only a launch index can
        // start playback.
        pendingAutoPlay = false;

        // If the manager is not already loading or expanding, an expandable playlist is requested
        // from it, while a fixed playlist is built at once from the four resource arrays.
        if (!Podcast24925_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast24925_track_types, R.array.Podcast24925_track_files);

            if (playlistExpandable) {
                // Get playlist ready to be used, or expanded, if none is ready.
                needRefreshAction = true; // loading/expanding playlist requires toolbar menu item.
                // Load a saved playlist up to 24 hours old, or force a fresh one while track info is showing.
                long maxAge = (showingTrackInfo || restoredShowingTrackInfo) ? 0 : (24 * 60 * 60000);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place without the manager, so refreshList
                // can show it straight away, before either service binds.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Podcast24925/podcast_playlist_407387_214224_24925";

                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Podcast24925_track_files,
                        R.array.Podcast24925_track_titles,
                        R.array.Podcast24925_track_descriptions,
                        R.array.Podcast24925_track_types);

                playlistExpander.source = Playlist.PlaylistSource.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925_Episode";
                playlist = playlistExpander.build();

                refreshList();
            }
        } else {
            // Loading or expanding of a playlist was started before this onCreate.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the saved values restored
                // above are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24925_track_types, R.array.Podcast24925_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the refresh progress so the user knows action is in progress.
            if (Podcast24925_PlaylistManager.isExpanding(this)) {
                // Progress is shown for an expansion only; a load that is running gives no
                // progress display.
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // getRotation reports the display's current rotation constant.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: id 2 is the track info dialog over audio_track_info, and id 3 is
     * the indeterminate progress dialog shown while track info is fetched. onPrepareDialog fills
     * or starts them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so saved
                                // state no longer treats it as open.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds it afresh; with no task running
                        // nothing is done.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Podcast24925.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, removes the share and refresh items when they are not wanted, and
     * shows refresh progress now if it was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // With shareVisible the share item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareVisible) {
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

        // Without needRefreshAction the refresh item is removed and refreshMenuItem cleared, so
        // later progress requests only set startProgress.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // startProgress carries a progress request made while refreshMenuItem was still null.
            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu gives the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Go to current track is visible only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        if (goToCurrentTrackItem != null) {
            boolean isPlayingPlaylist = (playlist != null && audioService != null &&
                    playlist.matches(audioService.getPlaylist()));
            int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;
            boolean gotCurrentTrack = (isPlayingPlaylist && currentTrack != -1);
            goToCurrentTrackItem.setVisible(gotCurrentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the message for saved state and shows it in the track title view when the layout has
     * one.
     */
    private void setStatusText(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Cancels any track info lookup and drops the item and service references before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Maps ringtone type codes 1, 2 and 4 to their display names; any other code throws
     * IllegalArgumentException. These codes differ from the request types 1, 2 and 3, which
     * requestStoragePermission and onRequestPermissionsResult turn into 1, 2 and 4.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeString = R.string.ringtone;

        switch (ringtoneType) {
            case 1:
                typeString = R.string.ringtone;
                break;
            case 2:
                typeString = R.string.notification_sound;
                break;
            case 4:
                typeString = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeString);
    }

    /**
     * Checks storage, playlist, index and item type in turn and toasts the first problem found;
     * otherwise it starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                // Live streams cannot be used as a sound, and a device without telephony cannot
                // take a ringtone (type 1); notification and alarm sounds are still allowed there.
                if (selectedItem != null) {
                    // A live stream can't be used as a sound, so just show a toast.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent startIntent = new Intent(this, SetRingtoneService.class);

                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(startIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the episode screen for a row; a negative index is ignored. The launch goes through
     * AdLoader.showInterstitial with IntentLauncher wrapping the intent.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24925_Episode.class);

        // Clear the top of the task, reusing the instance if it was alive.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        // The list is put in the manager's static holder because the intent carries only the track
        // index.
        Podcast24925_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action code read by
     * onContextItemSelected, and its item id is the track index. Remote items without a local file
     * get download, cancel and stream choices; other items get play, pause, stop and delete.
     * Cache-related entries appear only once the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Starts true and is cleared below unless the service plays this list with this
                // row as its current index.
                boolean isCurrentTrack = true;

                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                        && !audioCacheService.hasLocalFile(audioItem.uri)) {
                    if (downloadEnabled) {
                        boolean canDownload = false;

                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                            // Download is offered only while the item is not queued, downloading,
                            // downloaded or playing, and Download and play is also hidden while it
                            // streams. Example: status STREAMING gives only Download (group 12).
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null
                            && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean canStream = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        // Stream is offered in any status but streaming, downloading, downloaded
                        // or playing, so a queued item can still be streamed.
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    }

                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    if (!(audioService != null && playlist.matches(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    // For remote items pause and stop follow the service's live state; rewind
                    // appears when the service position is past 0, or for other rows when saved
                    // progress is above 0.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.matches(audioService.getPlaylist()))
                            || !playlist.isCurrentIndex(position)) {
                        isCurrentTrack = false;
                    }

                    // Local and downloaded items use the playlist's stored playbackState instead
                    // of asking the service.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this is the current track and already Playing; Pause
                    // covers Playing and Preparing, and Stop every state except Stopped.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for items the cache holds a local file for.
                    if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context choice by group id, with the track index in the item id; group 6 opens
     * track info. Handled choices return true, while an unknown group or an item id of -1 goes to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                // When settings can be written, the storage permission step comes
                                // next; otherwise the write-settings screen is requested first and
                                // onActivityResult continues the chain.
                                requestStoragePermission(1, itemId);
                            } else {
                                requestSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (canSetNotificationSound) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                            } else {
                                requestSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (canSetAlarmSound) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                            } else {
                                requestSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);

                                if (audioItem != null) {
                                    // The share text is the formatted track title, with the
                                    // screen's name as a fallback when it comes back empty.
                                    String textToShare = buildTrackTitle(audioItem);

                                    if (textToShare.length() == 0) {
                                        textToShare = getString(R.string.listening_to,
                                                AppUtils.getActivityName(this, sourceId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            // Download and play: a PendingIntent for AudioService's play action is
                            // handed to the cache with autoplay set; without a bound cache service
                            // the same request goes out as a DOWNLOAD intent carrying the AUTOPLAY
                            // extras.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // PendingIntents whose intents differ only in extras match one
                                // another, so a fresh request code keeps each request's
                                // PendingIntent separate.
                                int requestCode = RequestCodes.next();
                                PendingIntent playIntent = createPendingIntent(this, playlist, itemId,
                                        audioItem.title, requestCode);

                                if (playIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(downloadIntent);
                                    }

                                    Analytics.logEvent("Podcast", "Play", "Podcast24925");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Stream and Play both go through playTrack, which resumes from the saved
                        // progress when the cache knows it.
                        playTrack(itemId);

                        Analytics.logEvent("Podcast", "Play", "Podcast24925");
                        break;
                    case 16:
                        // Pause and stop act only when the chosen row is the service's current
                        // track in this list.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Rewind seeks the service to 0 when the row is the current track; with a
                        // bound cache service it also sets the saved progress to 0 in either case.
                        // The rows are redrawn only when something was rewound.
                        if (audioService != null && playlist != null) {
                            boolean rewound = false;

                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }

                                rewound = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                // Delete goes straight to the bound cache service, or as a DELETE
                                // intent when it is not bound.
                                if (audioCacheService == null) {
                                    Intent deleteIntent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                } else {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6 stores the item and shows the progress dialog; onPrepareDialog for id 3
                // then starts the lookup.
                AudioItem audioItem = playlist.getItem(itemId);

                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles toolbar actions; doSuper turns false for each action handled here, so the base class
     * only handles the rest.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int currentTrack;
        Intent startIntent;
        boolean doSuper = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the refresh because the refreshed list scrolls
                // back to it through restoreScrollPosition.
                savePosition();

                // Show toolbar refresh progress during op.
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24925");
                doSuper = false;
                break;
            case R.id.goto_current_track:
                doSuper = false;
                boolean isPlayingPlaylist = (playlist != null &&
                        audioService != null &&
                        playlist.matches(audioService.getPlaylist()));
                currentTrack = (playlist != null) ? playlist.getCurrentIndex() : -1;

                // Without a playing list or a current index a toast says there is no current
                // track; otherwise the episode screen opens at that index.
                if (!isPlayingPlaylist || currentTrack == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, Podcast24925_Episode.class);

                    // Clear the top of the task, reusing the instance if it was alive.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast24925_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    doSuper = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    doSuper = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    doSuper = false;
                }
                break;
            case R.id.share:
                String textToShare = "";

                // With an active service the share text is the now playing text, unless it equals
                // the no_track text, followed by the current item's uri. Otherwise the playlist's
                // current item is used, and the screen name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }

                        textToShare = textToShare + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    textToShare = buildTrackTitle(currentItem);
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppUtils.getActivityName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(shareIntent);
                doSuper = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                doSuper = false;
                break;
            case R.id.preferences:
                startIntent = new Intent(this, PodcastPreferences.class);
                startActivity(startIntent);
                doSuper = false;
                break;
            default:
                break;
        }

        return !doSuper || super.onOptionsItemSelected(item);
    }

    /**
     * Writing system settings needs a user grant only from Android M (API 23); earlier versions
     * always report true here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Records the pending action, then runs it at once when WRITE_EXTERNAL_STORAGE is held, or
     * requests the permission, first showing an explanation when the system says one is due. The
     * request code equals the request type, so onRequestPermissionsResult can tell the actions
     * apart.
     */
    private void requestStoragePermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRequestTarget = position;

        boolean hasWriteExternalStoragePermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasWriteExternalStoragePermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the pending type as request
                                // code; Cancel or any other button drops the pending action.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24925.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTarget = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Request type 3 (alarm) becomes ringtone type 4; types 1 and 2 pass through
            // unchanged. The pending action is cleared after it runs.
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(position, 1);
                    break;
                case 2:
                    setRingtoneFromItem(position, 2);
                    break;
                case 3:
                    setRingtoneFromItem(position, 4);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestTarget = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. On OK it opens the system screen for this
     * package with request code 50; the pending type and target are kept for onActivityResult and
     * cleared on cancel or any other button.
     */
    private void requestSettingsPermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRequestTarget = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri points the settings screen at this app.
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                Podcast24925.this.startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTarget = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTarget = -1;
                    }
                }
        );
    }

    /**
     * Code 50 returns from the write-settings screen: if settings can now be written the storage
     * step runs for the pending action, otherwise the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Request pending write external storage permission, if any.
                if (pendingRequestType != -1 && pendingRequestTarget != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTarget);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone request types; a grant runs the action on the stored
     * target. The pending state is cleared whatever the result, also for codes passed on to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTarget, 1);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTarget, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRequestTarget, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTarget = -1;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String confirmText,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog
                .Builder(this)
                .setMessage(confirmText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing manager or no phone type means the device can't take calls.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info dialog content and scroll offset, the refresh flags and the status
     * text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog shows and its view exists; otherwise
        // no offset is saved and onCreate reads 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services if needed, reloads the cache index files when the cache service is still
     * bound, and registers each of the four receivers that is not already registered; onStop
     * undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            // Bind to the audio service; binding hands it the playlist.
            serviceStarted = true;

            Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            // With BIND_AUTO_CREATE the bind alone creates the audio service; unlike the cache
            // service it is not also started here.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            // Start AudioCacheService and bind to it.
            audioCacheStarted = true;
            Intent startAudioCacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its importance while it is bound.
            startService(startAudioCacheIntent);
            bindService(startAudioCacheIntent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
            // Reload the caches when the service is already bound.
            if (audioCacheService != null) {
                // Already bound from an earlier start: the shared index is selected and this
                // screen's file merged again, which sends a LOADED broadcast that the receiver
                // answers with a sync.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24925_cache.dat");
            }
        }

        // Register to listen to any broadcasts from the services.
        if (audioCacheServiceReceiver == null) {
            // LocalBroadcastManager delivers these only within this app's process; each receiver
            // is created and registered once per start and released in onStop.
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter statePositionFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            statePositionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statePositionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            statePositionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            statePositionFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            statePositionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statePositionFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For id 2 it fills each section of the track info dialog from the stored strings and hides
     * empty ones. For id 3 it starts the background lookup for trackInfoItem, choosing the live
     * stream status page, an asset's tags or a remote file's tags.
     */
    @Override
    protected void onPrepareDialog(int type, Dialog d) {
        super.onPrepareDialog(type, d);

        if (type == 2) {
            // Nothing is filled when the dialog is not marked as showing or its view is missing.
            if (!showingTrackInfo || trackInfoView == null) return;

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String value = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);

                textView.setText(value);
            }

            View heading = null;
            View line = null;

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.album_text));
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.year_text));
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = ((TextView) trackInfoView.findViewById(R.id.description_text));
            ScrollView scrollView = null;
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out; ScrollView
                    // clamps scrollTo to its content height, so scrolling at once could stop
                    // short.
                    scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    final ScrollView fScrollView = scrollView;

                    if (fScrollView != null) {
                        fScrollView.post(new Runnable() {
                            public void run() {
                                fScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (type == 3) {
            AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream's status page is fetched only when it is not the page that
                    // failed last; a known bad page goes straight to prepareTrackInfo with empty
                    // info.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        EpisodeDownloadListener episodeDownloadListener =
                                new EpisodeDownloadListener(this, audioItem);
                        Downloader downloader = new Downloader(episodeDownloadListener);
                        infoTask = downloader;
                        downloader.execute(audioItem.uri);
                    } else {
                        prepareTrackInfo(audioItem, TrackInfo2.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    // Start getting current track info in the background.
                    TrackInfoListener response =
                            new TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(response);
                        infoTask = task;

                        try {
                            // Asset paths sit inside the playlist folder when one is set. Example:
                            // folder tracks and uri a.mp3 open tracks/a.mp3.
                            String assetPath = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup and posts
                            // TrackInfoErrorRunnable, which shows the dialog with empty info.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(response);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item, the posted runnable removes the progress dialog and toasts that
                // the info could not be had.
                if (handler != null) {
                    handler.post(new TrackInfoClearRunnable(this));
                }
            }
        }
    }

    /**
     * Formats share text as title (album, artist, date) followed by the uri, keeping only the
     * parts present, or just the uri when there is no title, then wraps it in the listening_to
     * string. Example: title T and artist A, with no album or date, give T (A) and then the uri.
     */
    private String buildTrackTitle(AudioItem audioItem)
    {
        String trackTitle = "";

        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle = (title != null && title.length() > 0);

            if (hasTitle) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasAlbum || hasArtist || hasDate) {
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;

                        if (hasArtist) {
                            title = title + ", " + artist;
                        }

                        if (hasDate) {
                            // Dates are parsed by DateParser and shown as an abbreviated date with
                            // no time.
                            title = title + ", "
                                    + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title = title + artist;

                        if (hasDate) {
                            title = title + ", "
                                    + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        title = title
                                + DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title = title + ")";
                }

                if (title.length() > 0) {
                    title = title + " ";
                }

                title = title + audioItem.uri;
            } else {
                title = "";

                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    title = audioItem.uri;
                }
            }

            trackTitle = title;
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Common end of every lookup. It clears the task and item, then on the UI thread removes the
     * progress dialog, fills the dialog fields and shows dialog 2. Real live stream info adds the
     * stream's song title below the item title and a status block; otherwise only the title and
     * description are set.
     */
    void prepareTrackInfo(final AudioItem audioItem,
            final TrackInfo2 trackInfo) {
        // Make sure we don't have a reference to the progress task that called this method.
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Podcast24925.this.removeDialog(3);

                    String shoutcastInfo = "";
                    // trackInfo is compared by reference with TrackInfo2.empty() to tell a real
                    // result from no info.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Add shoutcast info and set info for track text.
                        String lineBreak = System.getProperty("line.separator");
                        String title = audioItem.title;
                        String shoutcastTitle = trackInfo.getSongTitle();

                        if (shoutcastTitle.length() > 0) {
                            title += lineBreak
                                    + lineBreak
                                    + trackInfo.getSongTitle();
                        }

                        Podcast24925.this.trackInfoTitle = title;

                        // A non-zero online value selects the online status text, zero the offline
                        // one.
                        int resId = (trackInfo.online != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;

                        shoutcastInfo = getString(resId)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Podcast24925.this.trackInfoTitle = audioItem.title;
                    }

                    Podcast24925.this.trackInfoShoutcast = shoutcastInfo;
                    // Set info for track popup.
                    Podcast24925.this.trackInfoArtist = "";
                    Podcast24925.this.trackInfoAlbum = "";
                    Podcast24925.this.trackInfoYear = "";
                    Podcast24925.this.trackInfoDescription = audioItem.description;

                    Podcast24925.this.trackInfoScrollY = 0;
                    Podcast24925.this.showingTrackInfo = true;
                    Podcast24925.this.showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the uri is not null and differs from the last uri whose status page failed; a null
     * uri gives false.
     */
    private boolean isNewBadHtml(String sourceUrl) {
        boolean newBadHtml;

        if (sourceUrl != null && !sourceUrl.equals(lastBadHtml)) {
            newBadHtml = true;
        } else {
            newBadHtml = false;
        }

        return newBadHtml;
    }

    /**
     * Saves the list position and playback info each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePosition();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, plus the playlist's playback
     * state name and current index, in this activity's own preferences; restoreScrollPosition
     * reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int newPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (newPosition == RecyclerView.NO_POSITION) {
                newPosition = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", newPosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed to PlaylistManager through its static holder, not the intent.
        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast24925_PlaylistManager.class);

        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24925_playlist.json");
        // The holder is set before startService, so the manager finds the list when it handles the
        // SAVE action.
        Podcast24925_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Wraps the play intent for the given track in a service PendingIntent with the caller's
     * request code and no flags.
     */
    static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex,
            String fileTitle, int requestCode) {
        // Create a pending intent with no flags.
        int flags = 0;
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, fileTitle);
        PendingIntent pendingIntent =
                PendingIntent.getService(
                        context,
                        requestCode,
                        playIntent,
                        flags);
        return pendingIntent;
    }

    /**
     * Builds an AudioService PLAY intent naming the track, the player type, the playlist id and
     * the manager's action prefix. It also carries a PendingIntent that starts a load of
     * Podcast24925_playlist.json by the playlist manager.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String fileTitle) {
        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24925_PlaylistManager.getActionPrefix());

        // A null or empty title is left out of the intent.
        if (fileTitle != null && !fileTitle.isEmpty()) {
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", fileTitle);
        }

        Intent playlistLoadIntent = Podcast24925_PlaylistManager.createLoadIntent(context, "Podcast24925_playlist.json");

        // A separate request code keeps this load PendingIntent apart from others built for the
        // same file.
        int playlistLoadRequestCode = RequestCodes.next();

        PendingIntent playlistLoadPendingIntent =
                PendingIntent.getService(context, playlistLoadRequestCode, playlistLoadIntent, 0);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                playlistLoadPendingIntent);

        return startIntent;
    }

    /**
     * Puts a playlist built from the expander settings, without the resource arrays, in the
     * manager's holder. It then sends the four resource array ids with SAVE_AFTER_EXPANDING and
     * shows refresh progress until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent startPlaylistManagerIntent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Podcast24925_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.path = "Podcast24925/podcast_playlist_407387_214224_24925";

        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925_Episode";
        Podcast24925_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        startPlaylistManagerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24925_track_files);
        startPlaylistManagerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24925_track_titles);
        startPlaylistManagerIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24925_track_descriptions);
        startPlaylistManagerIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24925_track_types);
        startPlaylistManagerIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24925_playlist.json");
        startPlaylistManagerIntent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startPlaylistManagerIntent);

        showRefreshProgress();
    }

    /**
     * Shows the current playlist by creating the adapter on first use or swapping its list and
     * cache, and restores the saved scroll. It then plays a launch or pending auto play track when
     * the service is bound and not busy with another list.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        audioCacheService,
                                                        R.layout.podcast_list_row_podcast24925));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();

            if (a != null) {
                a.setPlaylist(playlist);

                if (audioCacheService != null) {
                    a.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                    // Plays only when the service is stopped, or paused on some other list, so
                    // playback already under way is left alone. Example: paused on this same list,
                    // nothing plays.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }

                    // The launch index is used up even when it did not play.
                    autoPlayTrack = -1;
                } else {
                    if (pendingAutoPlay) {
                        boolean isPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Makes the index current, hands the playlist to the service and sends the play intent, adding
     * SEEK_TO when the cache knows a saved position; if the service is not bound, it binds it
     * again.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            // The item comes from the adapter; with no adapter or no item nothing is sent to the
            // service.
            audioItem = (AudioItem) adapter.getItem(itemIndex);
        }

        if (audioItem != null && audioService != null) {
            // Make sure that a new track is started properly.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent startPlayAudioIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);

            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(audioItem.uri);

                // A saved position of 0 is still sent; only a negative value leaves SEEK_TO out.
                if (position >= 0) {
                    startPlayAudioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                }
            }

            startService(startPlayAudioIntent);

            // The old reference to the now playing title is no longer valid.
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the audio service.
                serviceStarted = true;
                // Binding with the play intent reuses audioServiceConnection, so
                // onServiceConnected runs its playlist reconciliation again.
                bindService(startPlayAudioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tears down in order: save the playlist, cancel the cache sync, unbind the audio service,
     * detach the cache from the adapter, ask the cache to save its index, then unbind the cache
     * service and unregister every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist before exiting, unless a save or expansion is already running.
        if (playlistExpandable && !Podcast24925_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true interrupts the worker, and the loop's isCancelled check ends the
        // pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Remove the cache source from the adapter.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Make sure the index file is updated before the cache service unbinds.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false; // can rebind if we want
            audioCacheService = null; // no longer needed
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        progressSeekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view as the progress display when the item exists;
     * otherwise it sets startProgress so onCreateOptionsMenu shows progress later.
     */
    private void showRefreshProgress() {
        boolean readyToStartProgress = true;

        if (refreshMenuItem != null) {
            // Show progress now; otherwise it starts once the menu item exists.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            readyToStartProgress = false;
        }

        startProgress = readyToStartProgress;
    }

    /**
     * Collapses the progress display if the item exists and clears any deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgress = false;
    }

    /**
     * Scrolls to listIndex from this activity's preferences, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        // Restore the saved list position, if any.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int newPosition = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(newPosition);
            }
        }
    }

    /**
     * Supplies the shuffle mode for playlists built, loaded or expanded by this screen.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Asks the manager to load Podcast24925_playlist.json if it is no older than the given age;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24925.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast24925_PlaylistManager.class);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24925_playlist.json");
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(startIntent);
    }

    /**
     * On return from a stop, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED triggers a new expansion, and SAVED a load of a list up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus playlistStatus = Podcast24925_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload a saved playlist up to 24 hours old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A position of -1 leaves lastPosition unchanged.
     */
    @Override
    protected final void onPositionChanged(int position, int id) {
        if (position != -1) {
            lastPosition = position;
        }
    }

    /**
     * Gets a live stream's status page for the track info dialog. A page that could not be had or
     * read (ERROR_DOWNLOAD, ERROR_PAGE) is kept in lastBadHtml, so isNewBadHtml skips it next time.
     */
    static final class EpisodeDownloadListener implements Downloader.DownloadListener2 {

        private final Podcast24925 outer;
        private final AudioItem item;

        EpisodeDownloadListener(Podcast24925 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        /**
         * Other error codes leave lastBadHtml alone, so that page is tried again on the next
         * lookup.
         */
        @Override
        public final void onError(String uri, int errorCode) {
            if (errorCode == Downloader.ERROR_PAGE || errorCode == Downloader.ERROR_DOWNLOAD) {
                outer.lastBadHtml = uri;
            }
        }

        /**
         * Info that arrives goes to prepareTrackInfo, which shows the dialog.
         */
        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            outer.prepareTrackInfo(item, trackInfo);
        }
    }

    /**
     * Gets the tags of an asset or a remote file for the track info dialog.
     */
    static final class TrackInfoListener implements TrackInfoTask.Listener {

        private final Podcast24925 outer;
        private final AudioItem item;

        TrackInfoListener(Podcast24925 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        /**
         * Passes the tags found for the item to prepareTrackInfo, which shows the dialog.
         */
        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            outer.prepareTrackInfo(item, trackInfo);
        }
    }

    /**
     * Posted when an asset cannot be opened; it shows the track info dialog with empty info, so
     * the title and description still appear.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        private final Podcast24925 outer;
        private final AudioItem item;

        TrackInfoErrorRunnable(Podcast24925 owner, AudioItem audioItem) {
            outer = owner;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.prepareTrackInfo(item, TrackInfo2.empty());
        }
    }

    /**
     * Posted when there is no item to look up: removes the progress dialog and says so.
     */
    static final class TrackInfoClearRunnable implements Runnable {

        private final Podcast24925 outer;

        TrackInfoClearRunnable(Podcast24925 owner) {
            outer = owner;
        }

        /**
         * removeDialog drops the progress dialog, so the next showDialog(3) builds it afresh.
         */
        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
