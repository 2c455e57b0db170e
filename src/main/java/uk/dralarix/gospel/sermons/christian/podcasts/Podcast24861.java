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
 * The adapter reports row taps through onItemClick, long presses through onCreateItemContextMenu,
 * and the choice made in that menu comes back through onContextItemSelected with the row index as
 * the menu item id; the transport buttons use onClick.
 */
public class Podcast24861 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so it applies to every instance; when false the download and download-and-play
     * entries are left out of the context menu for uncached remote episodes.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Consulted by shouldShowAds with the key "none"; static so all instances share one gate.
     */
    private static AndromoActivity.AdGate settingsHelper = new AndromoActivity.AdGate();
    /**
     * Last text written by setTrackTitle; saved under "StatusText" and put back on the title view
     * in onCreate after a restart.
     */
    private String trackTitle;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBound becomes true only in onServiceConnected, while audioCacheRequested is set
     * the moment bindService is called; onStart tests both so a second onStart before the
     * connection arrives does not bind twice. onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recently started task; each trigger replaces it with a new one, so
     * onStop cancels that latest task and any earlier one runs to its end.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Inflated once in onCreateDialog(2) and reused each time the dialog is prepared;
     * onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by showTrackInfo, drawn by onPrepareDialog(2) and written to
     * and read from the saved-instance bundle, so the open dialog reappears with the same text and
     * scroll offset after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose details are being fetched for the progress dialog; non-null from the
     * context-menu choice until showTrackInfo or a cancel clears it, and saved as
     * "GettingTrackInfo" so onCreate knows a fetch was in flight.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares an episode uri against this value; volatile because fetch callbacks may
     * run off the main thread. It is saved and restored as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * picks the load path in onCreate, enables reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the playlist and the bound service are ready;
     * onCreate clears it, and onServiceConnected or refreshRecycler clear it again after acting on
     * it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction holds, otherwise null;
     * startRefreshAction and stopRefreshProgress expand or collapse its action view only when it
     * exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is found; also saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the views only
     * then, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cachedSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Keeps the last header colour passed to applyThemeColors.
     */
    private int lastHeaderColor;
    /**
     * Passed to AppUtils.getAppName when a share message has no other text.
     */
    int currentIndex = -1;

    // These variables are used when the user selects one of the context menu
    // actions that sets a ringtone, alarm sound, or notification sound. A check
    // must be made to see if we have permission to modify the settings on the
    // device. If not, the pending request is saved here. When the result of the
    // "write settings" dialog is returned in onActivityResult, these variables
    // are used to continue with the requested activity.
    private int pendingRequestType = -1;
    /**
     * Both stay -1 when nothing is pending. The type values 1, 2 and 3 mean ringtone, notification
     * sound and alarm sound, and the same numbers serve as the permission request codes that
     * onRequestPermissionsResult switches on.
     */
    private int pendingItemIndex = -1;

    // Player type preference, read in onStart.
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One toast is reused by setRepeatMode, so tapping the repeat indicator several times in a row
     * replaces the text instead of queueing a toast per tap.
     */
    private Toast toast = null;
    private int pendingSeekMs = -536870913;
    private int lastSeekMs = -536870913;

    /**
     * Same pattern as the cache flags: serviceBindRequested is set when bindService is called and
     * serviceBound when the connection arrives, so onStart and playTrackAt do not bind twice;
     * onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the set-as ringtone, notification and alarm groups in
     * onContextItemSelected; a choice from a group whose flag is false is dropped without action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareEnabled controls the Share entry of the context menu and whether it acts;
     * showShareAction decides whether the toolbar share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blinkTask tick to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; fetch
     * callbacks go through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 for none; onServiceConnected or
     * refreshRecycler consume it once and reset it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result is shown to the user.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns AudioService broadcasts into list redraws, seek bar moves and title text while this
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than the one shown are ignored, so another
            // screen's playback never redraws this list or moves its seek bar.
            if (!isPlayingPlaylist()) {
                return;
            }
            // Any row's state indicator may change, so the whole list is redrawn; the rows read
            // state from the playlist rather than from the extras read here.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null; the elapsed-time view is
                // looked up on first use and cached until onStop clears the views.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // An error from the player replaces the track title so the user sees it in place
                // of the title.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches the one this screen shows; the
     * transport buttons and the receiver use it to decide between steering the service and moving
     * the local index.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Turns AudioCacheService broadcasts into redraws, toasts and cache reconciliation while this
     * activity is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any download status change may alter a row's icon, so the whole list is redrawn.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist, so
                // deletions of other podcasts' files stay silent here.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {
                        Toast.makeText(Podcast24861.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity selects and merges in onStart and
                    // onServiceConnected trigger work; a fresh CacheStatusTask reconciles the
                    // merged records with storage and the list is redrawn at once with what is
                    // already known.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24861_cache.dat")) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or absent messages produce no toast.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24861.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives results of the load, expand and save requests sent to the playlist manager service
     * and swaps the returned playlist into the list and the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or is playing the old one, so the service follows the reload; when it
                // plays another podcast it is left alone. This value can only be true when
                // audioService is non-null, which keeps the calls on audioService below valid.
                boolean syncToPlaying = false;
                if (audioService != null) {
                    syncToPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                // Every playlist taken from the manager starts with repeat OFF and the shuffle
                // mode from getShuffleMode, whatever the loaded playlist held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager shares the playlist through a static current-playlist slot rather
                // than through the broadcast itself.
                Playlist newPlaylist = Podcast24861_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the playing index and playback state into the new instance before the
                    // rows are drawn, so the now-playing row stays marked after a reload.
                    syncPlaylistWithService(playlist);
                    refreshRecycler();
                    // A loaded playlist is saved again here; the expand branch below does not
                    // save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (syncToPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved playlist was loaded, the playlist is
                // rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncToPlaying = false;
                if (audioService != null) {
                    syncToPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast24861_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshRecycler();
                    if (syncToPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Expansion is finished whether or not a playlist came back, so the refresh
                // spinner is stopped either way.
                stopRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Only a failed expansion stops the spinner; other error statuses leave
                        // the menu as it is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService; take the instance from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Three cases: an empty service gets this playlist; a service playing the same tracks
            // keeps its own instance, which this screen adopts so both share the current index and
            // state; a service playing anything else is left untouched.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.matches(playingPlaylist)) {
                    // The playing playlist has the same tracks; use it.
                    playlist = playingPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                // Reconciles cache records now that the player state is known; the task marks the
                // current track as playing, streaming or paused.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // An explicit launch index wins over autoPlayPending, and both are cleared after
                // use so a later reconnect does not replay. Example: launched with AutoPlayTrack
                // 3, track 3 starts here once and the index becomes -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so the go-to-current-track item reflects the newly bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /** Defines callbacks for the AudioCache service binding, passed to bindService() */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService; take the instance from the binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // Selects the shared cache and then merges this podcast's own cache file into it; the
            // resulting LOADED broadcast for these names starts another reconciliation in the
            // receiver.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24861_cache.dat");

            // Marks the player active again when it is already playing this playlist.
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Hands the live cache to the adapter so rows can show download status and progress,
            // then reconciles it against storage.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            // The adapter loses its cache too, so rows stop reading from a disconnected service.
            cachedSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * A distinct requestCode is needed per track because PendingIntent equality ignores extras:
     * two play intents with the same request code would resolve to one PendingIntent and play the
     * wrong track.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix, an optional title and a
     * PendingIntent that starts the manager loading the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        String prefix = Podcast24861_PlaylistManager.actionPrefix();
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", prefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24861_PlaylistManager.loadIntent(context, "Podcast24861_playlist.json");
        // The load PendingIntent also gets a fresh request code so it does not collide with
        // another one built earlier.
        int pendingRequest = RequestCodes.next();
        PendingIntent pendingIntent = PendingIntent.getService(context, pendingRequest, loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Formats share text as the title, then album, artist and date in parentheses where present,
     * then the uri, and wraps it in the listening_to string. Example: title "Grace", album
     * "Series", artist "Pastor", no date gives "Grace (Series, Pastor) " plus the uri; an item
     * without a title gives just the uri; a null item passes an empty argument to listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // The comma placement depends on which part comes first: the album leads when
                // present, else the artist, else the date alone, so no leading comma appears.
                if (showAlbum || showArtist || showYear) {
                    text += " (";
                    if (showAlbum) {
                        text += album;
                        if (showArtist) {
                            text += ", " + artist;
                        }
                        if (showYear) {
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showArtist) {
                        text += artist;
                        if (showYear) {
                            Date date = DateParser.parse(year);
                            text += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (showYear) {
                        Date date = DateParser.parse(year);
                        text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                if (!text.isEmpty()) {
                    text += " ";
                }
                text += item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The intent carries only the file name, so the playlist itself reaches the manager through
     * the static current-playlist slot, which must be filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.action.SAVE", null, this,
                Podcast24861_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24861_playlist.json");

        Podcast24861_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is passed through to the manager; onCreate gives 0 when track info was open or
     * loading and one day otherwise, and onRestart gives one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.action.LOAD", null, this,
                Podcast24861_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24861_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share positiveListener, which tells them apart by the which argument; the
     * cancel listener covers dismissal with back or outside taps.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from fetch callbacks, so all dialog work is posted to the main-thread handler. The
     * pending task and item are cleared first so onSaveInstanceState no longer saves a finished
     * request; then the progress dialog is removed, the fields filled and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Without stream info only the episode title is shown and the stream section
                    // is left empty so onPrepareDialog hides it. With info, the song title follows
                    // two line breaks, e.g. "Live" and "Hymn" give "Live", a blank line, then
                    // "Hymn", and the stream section lists online status, current and unique
                    // listeners, peak, maximum and bitrate on separate lines.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null uri, and false when the uri equals lastBadHtml, which makes the live-stream
     * branch of onPrepareDialog show empty info instead of fetching the page again.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the service and the playlist, stores it as REPEAT_MODE in a private
     * preferences file and shows the message in the shared toast; the options menu passes null, so
     * its choices change the mode silently.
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
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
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

    /**
     * The text is stored as well as shown so it survives rotation; the view is found on first use
     * and cached until playTrackAt or onStop drops the cache.
     */
    private void setTrackTitle(String text) {
        trackTitle = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Collapsing the action view ends the spinner; clearing the flag stops onCreateOptionsMenu
     * from restarting it later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Records the request first so later callbacks can finish it. With storage permission already
     * granted it acts at once and clears the record; otherwise it asks, showing a rationale dialog
     * first when the system suggests one, and the answer arrives in onRequestPermissionsResult
     * under the same type number.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int index) {
        pendingRequestType = requestCode;
        pendingItemIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // All done!
            pendingRequestType = -1;
            pendingItemIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Ask the user for the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String manifestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The pending type doubles as the request code, so
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Podcast24861.this, new String[]{manifestPermission}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // All done! Don't ask for permission again now.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Ask the user for the permission.
                String manifestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, new String[]{manifestPermission}, pendingRequestType);
            }
        }
    }

    /**
     * Opens the system screen that lets this package modify settings, using request code 50;
     * onActivityResult picks the saved request up again on return. Declining or cancelling clears
     * it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestType = requestCode;
        pendingItemIndex = index;

        // Ask the user to grant permission to modify settings first, then
        // they'll be redirected back here if the original request code is
        // still present.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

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
                        // All done! Don't ask for permission again now.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream, and a ringtone is only set on a device with a phone
     * radio; the first failure shows a toast and returns. On success SetRingtoneService receives
     * the item, the playlist folder and the ringtone type.
     */
    private void setAsRingtone(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // hasCellularRadio counts a missing TelephonyManager as having a radio, so only a device
        // reporting PHONE_TYPE_NONE is refused for ringtones.
        if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Moves the playlist's current index first, so the row is marked even when nothing can play.
     * The item comes from the adapter; with no adapter, no item or no bound service nothing is
     * started.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem tag = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (tag != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // The play action comes from the service itself, and the intent is addressed to its
            // class, so the same service instance receives it.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // Resumes from the progress stored in the cache. Example: 42000 is sent as SEEK_TO
                // 42000, 0 restarts from the beginning, and any negative value sends no seek.
                int seekTo = audioCacheService.getProgress(tag.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // After starting the service, binds to it with the same intent if no binding exists
            // yet, so this screen receives the service reference.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsRingtone are named; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Seeds the manager's current-playlist slot with an empty playlist that carries the path,
     * source, modes and item class, then asks the manager to expand it from the four track
     * resource arrays and save the result to the playlist file. The outcome arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24861_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24861/podcast_playlist_407387_214224_24861";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861_Episode";
        Podcast24861_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24861_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24861_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24861_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24861_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24861_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * give the existing adapter the new playlist and, when bound, the cache. The saved scroll
     * position is then restored.
     */
    private void refreshRecycler() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24861));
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

        // Auto-play needs both a playlist and a bound service; otherwise the pending request waits
        // for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // A track is started only when the player is stopped, or paused on another playlist, so a
        // paused episode of this podcast is not replaced. Example: launched with AutoPlayTrack 2
        // while paused on this playlist, nothing plays and the index is still reset to -1.
        if (autoPlayTrackIndex >= 0) {
            boolean isSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean isSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Hands newPlaylist to the service. When the service already holds an equivalent playlist
     * under another instance, the playing track is located in newPlaylist and made current, and
     * the service's state is copied, so the switch keeps the now-playing row.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object at this point.
                if (!playingPlaylist.matches((Object) playlist)) {
                    // A service playing an unrelated playlist keeps it: the method returns without
                    // handing newPlaylist over.
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the playing track in the new playlist.
                    int index = playingPlaylist.getCurrentIndex();
                    // The playing playlist's index is trusted only when newPlaylist's item there
                    // is the one the service is actually playing. Otherwise the playing item is
                    // looked up in newPlaylist, first by item and then by uri, and -1 means not
                    // found.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that names no item in newPlaylist is not applied, and newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the playlists match, so rows read the
                // live state from the playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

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
     * Reads "listIndex" from this activity's private preferences, with 0 meaning the top of the
     * list when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for example when the
     * list is empty; the playlist's playback state name and current track go into the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        editor.putString("playerState", playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAction() {
        // Runs until PlaylistManager broadcasts PLAYLIST_EXPANDED, then taken
        // care of there.
        boolean hasRef = (refreshMenuItem != null);
        // Without a menu item yet, the request is remembered so onCreateOptionsMenu can start the
        // spinner once the item exists.
        if (hasRef) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = !hasRef;
    }

    /** Updates the seek bar and elapsed time once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reposts itself one second later only while the service is playing, so the
            // updates stop once playback pauses or stops.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText(TimeFormatter.format(seekPosition));
                }
            } else {
                // A position of -1 means the service has none; the bar gets -1 and the time reads
                // "0:00".
                seekBar.setProgress(seekPosition);
                if (currentTimeView == null) {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null) {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each tick shows or hides the elapsed-time view and flips blinkVisible; nothing happens until
     * that view has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION from a detached row, are ignored.
        if (trackIndex < 0) {
            return;
        }
        // CLEAR_TOP brings back an existing episode screen instead of stacking another; the
        // playlist goes through the manager's static slot because the intent carries only the
        // index. AdLoader shows an interstitial and IntentLauncher then opens the episode screen.
        Intent intent = new Intent(this, Podcast24861_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast24861_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final boolean shouldShowAds() {
        return settingsHelper.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24861_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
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
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        // -1 means no header colour, so lastHeaderColor keeps the last one.
        if (headerColor != -1) {
            this.lastHeaderColor = headerColor;
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen. That screen returns no useful result code,
        // so canWriteSettings is queried instead; on success a still-pending request continues
        // into the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport controls: play, pause and stop go to the bound service; previous and next steer
     * the service when it plays this playlist, or else only move the local current index and
     * redraw.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }
        switch (clickedView.getId()) {
            case R.id.play:
                // Play hands the service this playlist and starts the current track; with no
                // playlist the index is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    Analytics.logEvent("Podcast", "Play", "Podcast24861");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays another playlist, previous only moves this playlist's
                // index, so the next play starts there; without a playlist a toast explains.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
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
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Each tap steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows
                // a toast naming the new mode.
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
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch keeps its callback from posting a dialog for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Every entry uses its group id to name the action and the row position as its item id, which
     * onContextItemSelected reads back. Remote episodes not yet cached get download, cancel and
     * stream entries; cached and local ones get play and delete; both get pause, stop and rewind
     * depending on state, and share is added last.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            // This branch covers remote episodes not in the cache; everything else falls to the
            // else branch below.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (downloadOptionsEnabled) {
                    boolean enableDownload = false;

                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download is offered unless the episode is queued, downloading,
                        // downloaded or playing; download-and-play is also hidden while it
                        // streams.
                        enableDownload = (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                    }

                    if (enableDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                boolean showCancelDownloadMenuItem = false;

                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    // Cancel is offered only while a download is in progress.
                    showCancelDownloadMenuItem = (status == CacheItem.CacheStatus.DOWNLOADING);
                }
                if (showCancelDownloadMenuItem) {
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }

                boolean showStreamingMenuItem = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    showStreamingMenuItem = (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                        status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
                }
                if (showStreamingMenuItem) {
                    menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                }
                // A row is the current track only when the service plays this playlist and the row
                // is its current index.
                boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
                // Stop is offered while playing or paused, and rewind only when the player's
                // position is past 0.
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    if (audioService != null) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else { // Cached track might have progress position.
                    // A track that is not current may still have saved progress, e.g. 42000 in the
                    // cache, which makes rewind worth offering.
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position);
                // This branch reads state from playlist.playbackState, which
                // syncPlaylistWithService copies from the service, rather than asking the service
                // directly.
                AudioService.PlaybackState state = playlist.playbackState;

                // Play is offered unless this row is the current track and already playing.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    // Pause covers preparing as well as playing; stop is offered in every state
                    // but Stopped.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null) {
                        int seekPosition = audioService.getPosition();
                        if (seekPosition > 0) {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                } else { // Cached track might have progress position.
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                // Delete appears only for episodes with a cache record.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added outside the cache check, so it is offered even before the cache service
        // is bound.
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem selectedItem) {
        int itemId = selectedItem.getItemId();
        // An item id of -1 cannot name a row, so the selection is passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(selectedItem);
        }
        int order = selectedItem.getGroupId();
        switch (order) {
            // Groups 1 to 3 need write-settings access first and then storage permission; each
            // path records the type and row so the request can resume after the system prompts.
            case 1: { // Set as ringtone.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: { // Set as notification sound.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: { // Set as alarm sound.
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Text comes from buildNowPlayingText; if it is empty the message names the app
            // instead.
            case 4: { // Share.
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Downloads the episode and plays it when the download finishes, using a PendingIntent
            // built for this row. A bound cache service is called directly; otherwise a DOWNLOAD
            // intent with the autoplay extras starts the service. Live streams are skipped.
            case 11: { // Download and play the selected file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from merging with one
                            // made for another row.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24861");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Same two routes as download-and-play, with autoplay off and no play intent.
            case 12: { // Download only (don't play) media file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both entries call playTrackAt; whether the cached file or the stream is used is left
            // to the service.
            case 14: // Play but don't save media file.
            case 15: // Play choosing cached or streaming track.
            {
                playTrackAt(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast24861");
                break;
            }
            case 16: { // Pause playback at current position.
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service plays, so a stale menu cannot pause another podcast.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // Stop playback and return to beginning.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track the player seeks to 0 and the cached progress is reset; for
            // other tracks only the cached progress is reset. Example: saved progress 42000
            // becomes 0, so playTrackAt later sends SEEK_TO 0 and starts from the beginning. The
            // list is redrawn only when something was reset.
            case 18: { // Rewind current position to beginning.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    boolean changed = false;

                    if (isCurrentTrack) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            String id = playlist.getUri(itemId);
                            audioCacheService.setProgress(id, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        String id = playlist.getUri(itemId);
                        audioCacheService.setProgress(id, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound service or, when unbound, through a DELETE intent; the
            // DELETED broadcast later shows a toast for this playlist's files.
            case 19: { // Delete cached media file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Shows the progress dialog; its onPrepareDialog reads pendingAudioItem and starts the
            // fetch.
            case 6: { // View description
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(selectedItem);
        }
        return true;
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info is
     * fetched. Managed dialogs are created once and prepared before each showing, so the views
     * built here are refilled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                return alertBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // reopening the dialog after rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the fetch and removes the dialog so the next
                        // showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills the title and five optional sections from the trackInfo fields: each
     * of artist, album, year, stream details and description shows its heading, line and text when
     * the value is non-empty and hides all three with GONE otherwise. For dialog 3 it starts the
     * fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            // An empty title shows a fixed "no title" string rather than a blank
                            // line.
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for fresh info and the saved offset after
                            // rotation.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // Get track info
            {
                // The fetch depends on the item: live streams load their status page with
                // Downloader, packaged assets are read with AssetInfoTask, and any other item is
                // read with RemoteInfoTask. Every callback ends in showTrackInfo, which closes
                // this progress dialog and opens the info dialog.
                final AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Don't load the page again if it's the same.
                        if (isNewHtml(item.uri)) {
                            pendingAudioItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            Downloader downloader = new Downloader(callback);
                            pendingTask = downloader;
                            downloader.execute(item.uri);
                            break;
                        }

                        showTrackInfo(item, TrackInfo2.empty());
                        break;
                    }
                    pendingAudioItem = item;

                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 trackInfo) {
                            showTrackInfo(item, trackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when it is set: folder "audio"
                            // and uri "a.mp3" open "audio/a.mp3"; an empty or null folder opens
                            // the uri as is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                    break;
                }

                // With no pending item, such as a restored progress dialog whose item was not
                // saved, the dialog is removed and a toast shown, posted so it happens after this
                // prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast24861.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            } // Get track info
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24861_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean loadingInfo = false;

        // Keys must match those written in onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means an info fetch was in flight when the state was saved.
            if (pendingAudioItem != null) {
                loadingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track is to be played automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable playlist is loaded from its saved file, with
        // max age 0 when track info was open or loading and one day otherwise; a fixed playlist is
        // built from the resource arrays at once and shown.
        if (!Podcast24861_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24861_track_types, R.array.Podcast24861_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || loadingInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24861/podcast_playlist_407387_214224_24861";
                expander = expander.fromResources(this, R.array.Podcast24861_track_files, R.array.Podcast24861_track_titles,
                        R.array.Podcast24861_track_descriptions, R.array.Podcast24861_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861_Episode";
                playlist = expander.build();
                refreshRecycler();
            }
        } else {
            // The flags are recomputed only on a fresh start, since a restored bundle already
            // carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24861_track_types, R.array.Podcast24861_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion still running from before.
            if (Podcast24861_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }
        // Volume keys adjust music volume on this screen even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stays -1 when the window manager returns no default display.
        int rotation = -1;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        displayRotation = rotation;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem) {
        boolean handled = false;
        String text;
        switch (selectedItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before refreshing so refreshRecycler can restore it
                // once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24861");
                handled = true;
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent podcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(podcastIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Same as the context menu item with groupId = 4, itemId = current track's index.
                text = "";
                // With an active player the text is its now-playing text unless that is the
                // no-track placeholder, followed by the current item's uri; otherwise the
                // playlist's current item is formatted. Example: now playing "Grace" gives
                // listening_to("Grace"), a space and the uri. Empty text falls back to the app
                // name.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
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
            case R.id.goto_current_track: {
                // The episode screen opens only when the service plays this playlist and a track
                // is current; onPrepareOptionsMenu hides the item under the same test, so the two
                // must change together.
                boolean isPlaying = playlist != null && audioService != null && playlist.matches(audioService.getPlaylist());
                int index = playlist != null ? playlist.getCurrentIndex() : -1;
                if (isPlaying && index != -1) {
                    Intent player = new Intent(this, Podcast24861_Episode.class);
                    player.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    player.putExtra("TRACK_INDEX", index);
                    Podcast24861_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(player);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(selectedItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enabled = playlist != null && audioService != null && playlist.matches(audioService.getPlaylist()) &&
                playlist.getCurrentIndex() != -1;
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so it is restored when the screen comes back.
        super.onPause();

        // Remember where the list was scrolled to so it can be restored when
        // returning.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the pending types from requestStoragePermissionThenSet; a grant
        // finishes that request with the saved row. The pending record is cleared afterwards
        // whatever the outcome, including for codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Fixed playlists need nothing here. For expandable ones the manager's last status picks
        // the action: EXPANDED triggers a new expansion and SAVED a reload of anything older than
        // a day.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus serviceStatus = Podcast24861_PlaylistManager.readStatus(this);
            if (serviceStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (serviceStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Set while a configuration change retains the instance; onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.

        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        boolean isShowing = showingTrackInfo;
        savedInstanceState.putBoolean("ShowingTrackInfo", isShowing);
        if (isShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

        savedInstanceState.putString("StatusText", trackTitle);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the preference for which player type to use by default.
        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The player is only bound here, not started; playTrackAt starts it when a track is
            // played.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheRequested) {
            audioCacheRequested = true;
            // The cache service is started before binding so it keeps running on its own after
            // onStop unbinds.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24861_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24861.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24861_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Must run before audioCacheService is set to null below, since the service reference is
        // passed in.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheRequested = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /** Brings the cache status of the playlist's items in line with the files and the player. */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... maybeNotUsed) {
            // Reads the field once so the loop works with one service object even if onStop clears
            // the field meanwhile.
            AudioCacheService audioCacheService = Podcast24861.this.audioCacheService;
            boolean isAnythingChanged = false;

            String id;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // Outside the playing playlist the current item is AudioItem.empty(), which no
                    // row is compared as the current track against.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // The loop checks isCancelled before each item, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        id = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (audioCacheService.isCached(id)) {
                            CacheItem cacheItem = audioCacheService.getItem(id);

                            // A record marked available whose file is gone is marked unavailable.
                            // Example: an empty fileName or a deleted file both fail the check.
                            if (cacheItem.available) {
                                boolean mediaFileKept = storageAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!mediaFileKept) {
                                    audioCacheService.setAvailable(id, false);
                                    isAnythingChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean mediaFileKept = storageAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (mediaFileKept) {
                                    audioCacheService.setAvailable(id, true);
                                } else {
                                    audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                                }
                                isAnythingChanged = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued downloads are restarted only when downloading is allowed and
                            // the episode is remote and not a live stream.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentTrack)) {
                                audioCacheService.setStatus(id, CacheItem.CacheStatus.STOPPED);
                                isAnythingChanged = true;
                            }
                        }
                        // The current track's record follows the player: streaming or playing
                        // while it plays, paused while paused; a stopped player leaves the record
                        // as it is.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(id, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(id, CacheItem.CacheStatus.PLAYING);
                                }
                                isAnythingChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(id, CacheItem.CacheStatus.PAUSED);
                                isAnythingChanged = true;
                            }
                        }
                    }
                } else { // audioService == null
                    // Without a bound player only the file checks run; playback states are left
                    // unchanged.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        id = audioItem.uri;

                        if (audioCacheService.isCached(id)) {
                            CacheItem cacheItem = audioCacheService.getItem(id);

                            if (cacheItem.available) {
                                boolean mediaFileKept = storageAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!mediaFileKept) {
                                    audioCacheService.setAvailable(id, false);
                                    isAnythingChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean mediaFileKept = storageAvailable && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (mediaFileKept) {
                                    audioCacheService.setAvailable(id, true);
                                } else {
                                    audioCacheService.setStatus(id, CacheItem.CacheStatus.NONE);
                                }
                                isAnythingChanged = true;
                            } else {
                                continue;
                            }
                        }
                    }
                }
            }

            return isAnythingChanged;
        }

        @Override
        protected final void onPostExecute(Boolean isAnythingChanged) {
            if (isCancelled() || !isAnythingChanged) {
                return;
            }

            // Refresh the rows whose cache status changed.
            if (recyclerView != null) {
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
}
