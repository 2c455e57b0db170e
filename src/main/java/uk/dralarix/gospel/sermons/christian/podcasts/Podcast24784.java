/*
 * Runs a podcast episode list screen. It shows a Playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and gets its playlist from the
 * Podcast24784_PlaylistManager service through load, expand and save intents whose results come
 * back as local broadcasts. onStart binds both services and registers four receivers, and onStop
 * saves, unbinds and unregisters them; the service-connection callbacks hand the playlist to the
 * player, start a CacheSyncTask and fire any pending auto-play. Per-episode actions are built as
 * context-menu entries whose group id names the action and whose item id is the list index, and
 * onContextItemSelected dispatches on that group. The ringtone and track-info flows keep their
 * progress in shared fields (pendingRequestCode and pendingItemId, pendingItem and pendingTask)
 * across dialogs, permission prompts and activity results.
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

/**
 * Episode list activity; it passes itself to PlaylistAdapter as the click, context-menu and cache
 * listener, so row taps arrive in onItemClick and long-press menus are built in
 * onCreateItemContextMenu.
 */
public class Podcast24784
        extends AndromoActivity implements
        View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so every instance shares it; when false, onCreateItemContextMenu leaves out the
     * download and download-and-play entries but can still offer cancel, stream and the playback
     * entries.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * Bound playback service, set in audioConnection.onServiceConnected and nulled only in
     * onDestroy; most uses first check it for null and, before steering it, check that it holds
     * this screen's playlist with isSamePlaylist.
     */
    private AudioService audioService;
    /**
     * Each receiver field is filled and registered in onStart only while it is null, and
     * unregistered and nulled in onStop, so no receiver is registered twice within one start-stop
     * cycle.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from audioCacheConnection.onServiceConnected until onServiceDisconnected or onStop;
     * onStart uses it to choose between starting and binding the cache service or just reselecting
     * its cache files.
     */
    private boolean audioCacheBound;
    /**
     * Set as soon as onStart asks to start and bind the cache service, before the connection
     * arrives, so a second onStart in that gap does not start and bind again; onStop clears it
     * together with audioCacheBound.
     */
    private boolean audioCacheStarted;
    /**
     * Null whenever the cache service is not bound (onStop nulls it); the download and delete
     * actions fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all four receivers are registered on it, so they hear only broadcasts
     * sent in-process through LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by a fresh task each time either service connects and each time a LOADED cache
     * broadcast names one of this screen's cache files; onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill its views and
     * onSaveInstanceState can read the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; read back in onCreate, captured in
     * onSaveInstanceState, reset to 0 by startTrackInfo and applied by onPrepareDialog(2) after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by startTrackInfo, shown by onPrepareDialog(2), where an
     * empty or null value hides its section, and carried across recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Only read in the shown code, as the second argument to AppUtils.getAppName when share text
     * falls back to the app name.
     */
    int currentIndex = -1;

    /**
     * Item whose track info is being fetched for dialog 3; saved as a Parcelable so a fetch
     * interrupted by recreation is counted as pending in onCreate, and cleared when the result
     * arrives, the dialog is cancelled or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Running info task for pendingItem; the progress dialog's cancel listener and onDestroy
     * cancel it, and startTrackInfo drops it once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose status lookup returned null; isNewBadHtml compares against
     * it so the same stream is not fetched again, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Pending ringtone request type (1, 2 or 3) and list index, kept while a rationale dialog, the
     * system permission prompt or the write-settings screen is open; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * True while the track-info dialog should be on screen; cleared by its OK button and cancel
     * listener, saved under "ShowingTrackInfo".
     */
    boolean showingTrackInfo;
    /**
     * Last text put in the title view by showStatusText; saved as "StatusText" and shown again in
     * onCreate after recreation.
     */
    private String nowPlayingText;
    /**
     * Refreshed from PodcastPreferences.getPlayMode in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;

    private int defaultPosition = -0x20000001;
    private int defaultDuration = -0x20000001;
    /**
     * serviceBound becomes true on connection; serviceBinding is set when a bind is requested, so
     * onStart does not request a second bind while the first is still pending. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Whether the playlist comes from resource arrays that need expanding through the playlist
     * manager; it decides between loading and building in onCreate, saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the audio connection starts track 0 once both the playlist and the
     * service exist, and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the framework asks for a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown in the list; may be swapped for the service's own instance when the service
     * already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Static gate shared by every instance; shouldShowAds asks it with the key "none".
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Refresh menu item whose action view is expanded to show progress; null when the menu has no
     * refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu can start it then; saved under "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, saved under
     * "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * Capability switches: each ringtone switch gates its context-menu action group (1, 2 or 3),
     * canShare gates the per-item share entry, and showShareAction decides whether the toolbar
     * share item stays.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink: when true, the next tick of blinkTimer shows the time view, otherwise it
     * hides it.
     */
    private boolean timeVisible = false;
    /**
     * Created during field initialisation on the main thread, so runnables posted to it run on the
     * UI thread even when a task listener calls back from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Read by progressUpdater and the POSITION_CHANGED branch, which both skip their seek-bar work
     * while it is null; onStop sets it to null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last non-negative position reported to onPositionChanged.
     */
    private int seekTarget;
    /**
     * Display rotation recorded at the end of onCreate; -1 when no display was available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; the connect callback decides which playlist the service and the
     * list share and then runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName compTest, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type makes the cast throw.
            AudioService boundAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Podcast24784.this.audioService = boundAudioService;
            Podcast24784.this.serviceBound = true;
            // Nothing is handed over until the playlist exists; if it is still loading, the
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast gives it to the service later.
            if (Podcast24784.this.playlist != null && Podcast24784.this.audioService != null) {
                Playlist audioServicePl = Podcast24784.this.audioService.getPlaylist();
                // An idle service with no tracks takes this screen's playlist and is marked active
                // with player type 2.
                if (audioServicePl == null || audioServicePl.size() == 0) {
                    Podcast24784.this.audioService.setPlaylist(Podcast24784.this.playlist);
                    Podcast24784.this.audioService.playerType = 2;
                    Podcast24784.this.audioService.setActive(true);
                } else if (Podcast24784.this.playlist.isSamePlaylist(audioServicePl)) {
                    Podcast24784.this.playlist = audioServicePl;
                    Podcast24784.this.audioService.playerType = 2;
                    Podcast24784.this.audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) Podcast24784.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePl);
                    }
                }
                // Runs after the service is known, so the sync can mark the playing episode as
                // PLAYING, STREAMING or PAUSED.
                Podcast24784.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast24784.this.cacheSyncTask != null) {
                    Podcast24784.this.cacheSyncTask.execute();
                }
                // An explicit track from the launch intent wins over the plain auto-play flag;
                // both are cleared after use, so auto-play fires only once per launch.
                if (Podcast24784.this.autoPlayTrack >= 0) {
                    Podcast24784.this.playTrack(Podcast24784.this.autoPlayTrack);
                    Podcast24784.this.autoPlayTrack = -1;
                    Podcast24784.this.autoPlayPending = false;
                } else if (Podcast24784.this.autoPlayPending) {
                    Podcast24784.this.playTrack(0);
                    Podcast24784.this.autoPlayPending = false;
                }
            }
            // goto_current_track visibility in onPrepareOptionsMenu depends on audioService, so
            // the menu is rebuilt once it arrives.
            Podcast24784.this.supportInvalidateOptionsMenu();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName compTest) {
            // Only the bound flag is cleared; audioService keeps its reference, so later null
            // checks still pass.
            Podcast24784.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it loads this screen's cache entries and hands
     * the service to the adapter.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName compTest, IBinder service) {
            AudioCacheService boundCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Podcast24784.this.audioCacheService = boundCacheService;
            Podcast24784.this.audioCacheBound = true;
            // Selects the shared cache file first, then merges this podcast's own cache file into
            // it; the same pair is reapplied in onStart when the service is already bound.
            Podcast24784.this.audioCacheService.selectCache("audio_cache.dat");
            Podcast24784.this.audioCacheService.loadAndMerge("Podcast24784_cache.dat");
            // If the player already holds this playlist, it is marked active again now that cache
            // state is available.
            if (Podcast24784.this.audioService != null && Podcast24784.this.playlist != null && Podcast24784.this.playlist.isSamePlaylist(Podcast24784.this.audioService.getPlaylist())) {
                Podcast24784.this.audioService.setActive(true);
            }
            // With the cache attached, rows can show download status; refreshList also passes the
            // cache, covering an adapter created after this point.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24784.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(Podcast24784.this.audioCacheService);
            }
            // Reconciles cache entries with the files on disk as soon as the cache is usable.
            Podcast24784.this.cacheSyncTask = new CacheSyncTask();
            if (Podcast24784.this.cacheSyncTask != null) {
                Podcast24784.this.cacheSyncTask.execute();
            }
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName compTest) {
            // Drops the bound flag and detaches the adapter from the cache; audioCacheService
            // itself is only nulled in onStop.
            Podcast24784.this.audioCacheBound = false;
            Podcast24784.this.cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast24784.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };
    /**
     * Each tick flips the current-time view between visible and hidden. Starting with timeVisible
     * false, the first tick hides it and sets the flag, and the second tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            TextView textView = Podcast24784.this.timeCurrentView;
            if (textView != null) {
                if (Podcast24784.this.timeVisible) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
                Podcast24784.this.timeVisible = !Podcast24784.this.timeVisible;
            }
        }
    });

    /**
     * Polls the player once a second: sets the seek bar and the m:ss text from getPosition and
     * reposts itself only while isPlaying is true, so it stops after playback stops or once
     * seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast24784.this.audioService != null) {
                if (Podcast24784.this.seekBar == null) {
                    return;
                }
                int millis = Podcast24784.this.audioService.getPosition();
                // A position of -1 means none is known; the bar still receives -1 and the text
                // falls back to "0:00".
                if (millis != -1) {
                    Podcast24784.this.seekBar.setProgress(millis);
                    if (Podcast24784.this.timeCurrentView == null) {
                        Podcast24784.this.timeCurrentView = (TextView) Podcast24784.this.findViewById(R.id.time_current);
                    }
                    if (Podcast24784.this.timeCurrentView != null) {
                        Podcast24784.this.timeCurrentView.setText(TimeFormatter.format(millis));
                    }
                } else {
                    Podcast24784.this.seekBar.setProgress(millis);
                    if (Podcast24784.this.timeCurrentView == null) {
                        Podcast24784.this.timeCurrentView = (TextView) Podcast24784.this.findViewById(R.id.time_current);
                    }
                    if (Podcast24784.this.timeCurrentView != null) {
                        Podcast24784.this.timeCurrentView.setText("0:00");
                    }
                }
                if (Podcast24784.this.audioService.isPlaying()) {
                    Podcast24784.this.seekBar.postDelayed(Podcast24784.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view and clears progressWhenReady, so a menu rebuilt
     * later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to write the playlist to Podcast24784_playlist.json. The playlist
     * is not carried in the intent; it is handed over through the static setCurrentPlaylist before
     * the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.SAVE", null, this, Podcast24784_PlaylistManager.class);
        saveIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24784_playlist.json");
        Podcast24784_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * PendingIntents that differ only in extras count as the same one, so callers pass a fresh
     * RequestCodes.next() value to keep each track's intent distinct; flags are 0.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist targetPlaylist, int itemIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, targetPlaylist, itemIndex, trackTitle), 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when there is a playlist, the manager's action prefix and an optional title.
     */
    private static Intent createPlayIntent(Context context, Playlist targetPlaylist, int itemIndex, String trackTitle) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (targetPlaylist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", targetPlaylist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24784_PlaylistManager.getActionPrefix());
        // The title extra is left out when it is null or empty.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);
        }
        // Also embeds a PendingIntent that starts the manager's load of
        // Podcast24784_playlist.json, each with its own request code, so whoever receives the play
        // intent can have the playlist reloaded from disk.
        Intent loadIntent = Podcast24784_PlaylistManager.createLoadIntent(context, "Podcast24784_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return playIntent;
    }

    /**
     * Builds "listening to" text from an item: the title followed by whichever of artist, album
     * and date exist in parentheses, then the URI. Example: title "Grace", artist "Ann", no album,
     * date present gives "Grace (Ann, <short date>) <uri>". Without a title the URI alone is used,
     * and with neither the placeholder is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String song = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of artist, album or date is
                // non-empty; the parts are joined with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasDate) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasDate) {
                            // The stored date text goes through DateParser.parse and is then shown
                            // as an abbreviated date without the time.
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasDate) {
                            title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        title = title + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                // The title part and the URI are separated by a single space.
                song = (title.length() > 0 ? title + " " : title) + item.uri;
            } else if (item.uri != null && item.uri.length() > 0) {
                song = item.uri;
            }
        }
        // The result is always passed through the listening_to string resource with the built text
        // as its argument.
        return getString(R.string.listening_to, song);
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than freshness
     * milliseconds; the outcome returns as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long freshness) {
        Intent loadIntent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.LOAD",
                null,
                this, Podcast24784_PlaylistManager.class
        );
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24784_playlist.json");
        loadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(loadIntent);
    }

    /**
     * Applies a repeat mode to the player and the playlist, stores its enum name under REPEAT_MODE
     * in the "SoundBoardActivity" preferences with a synchronous commit, and shows the message if
     * one is given.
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
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so quick repeated taps replace its text
            // instead of queueing several toasts.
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
     * Asks the playlist manager to build the playlist from the resource arrays of files, titles,
     * descriptions and track types. An empty playlist with the path, MANUAL source, shuffle and
     * repeat modes and episode class is handed over first through setCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24784_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast24784/podcast_playlist_407387_214224_24784";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = currentShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784_Episode";
        Podcast24784_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24784_track_files);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24784_track_titles);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24784_track_descriptions);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24784_track_types);
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24784_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED branch of
        // the receiver does not call savePlaylist.
        expandIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh spinner, or defers it until the menu exists; the expanded or error
        // broadcast stops it.
        updateRefreshAction();
    }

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
        return getString(R.string.Podcast24784_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are allowed when the static adGate permits this activity for the key "none".
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the banner into contentAdLayout after the base ads; onCreate also loads the same
     * banner directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Both buttons share clickListener and are told apart by which: -1 for positive and -2 for
     * negative, the DialogInterface button constants. Back or touching outside reaches
     * cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Handles playlist manager results: loaded and expanded playlists replace the shown one, a
     * missing saved file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            boolean playlistWasActive;
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the player has no
                // playlist or holds the same one, and only then is the player given the new list.
                playlistWasActive = Podcast24784.this.audioService != null && (Podcast24784.this.audioService.getPlaylist() == null || Podcast24784.this.audioService.getPlaylist().isSamePlaylist(Podcast24784.this.playlist));
                // A freshly loaded playlist always gets repeat OFF and the mode from
                // currentShuffleMode, whatever was stored with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast24784.this.currentShuffleMode();
                newPlaylist = Podcast24784_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast24784.this.playlist = newPlaylist;
                    Podcast24784.this.playlist.repeatMode = repeatMode;
                    Podcast24784.this.playlist.shuffleMode = shuffleMode;
                    // Carries the player's current index and state into the new list before the
                    // adapter is pointed at it.
                    Podcast24784.this.setPlaylistFromService(Podcast24784.this.playlist);
                    Podcast24784.this.refreshList();
                    // A loaded playlist is written back right away with savePlaylist.
                    Podcast24784.this.savePlaylist();
                    if (playlistWasActive) {
                        Podcast24784.this.audioService.setPlaylist(Podcast24784.this.playlist);
                        Podcast24784.this.audioService.playerType = 2;
                    }
                    Podcast24784.this.supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                Podcast24784.this.expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistWasActive = Podcast24784.this.audioService != null && (Podcast24784.this.audioService.getPlaylist() == null || Podcast24784.this.audioService.getPlaylist().isSamePlaylist(Podcast24784.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast24784.this.currentShuffleMode();
                newPlaylist = Podcast24784_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast24784.this.playlist = newPlaylist;
                    Podcast24784.this.playlist.repeatMode = repeatMode;
                    Podcast24784.this.playlist.shuffleMode = shuffleMode;
                    Podcast24784.this.setPlaylistFromService(Podcast24784.this.playlist);
                    Podcast24784.this.refreshList();
                    if (playlistWasActive) {
                        Podcast24784.this.audioService.setPlaylist(Podcast24784.this.playlist);
                        Podcast24784.this.audioService.playerType = 2;
                    }
                    Podcast24784.this.supportInvalidateOptionsMenu();
                }
                // The spinner stops after an expansion even when the manager returned no playlist.
                Podcast24784.this.stopRefreshAnimation();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Podcast24784.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Stores the text as nowPlayingText so it survives recreation, and finds the title view lazily
     * because onStop and playTrack drop the cached reference.
     */
    private void showStatusText(String text) {
        nowPlayingText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Turns a finished info lookup into the track-info dialog. The pending fields are cleared
     * first, so a later cancel of the progress dialog finds no task to cancel, and the UI work is
     * posted to the main-thread handler.
     */
    private void startTrackInfo(AudioItem item, TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String infoText = "";
                    Podcast24784.this.removeDialog(3);
                    if (info != null) {
                        // Compared by reference with TrackInfo2.empty(); for that value, or for
                        // null, only the item title is shown and the stats section stays empty.
                        if (info != TrackInfo2.empty()) {
                            String lineSep = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                Podcast24784.this.trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                            } else {
                                Podcast24784.this.trackInfoTitle = item.title;
                            }
                            // Stats text, one line each: online or offline status, current and
                            // unique listeners, peak listeners, maximum listeners and bitrate.
                            infoText = (((((((Podcast24784.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep) + Podcast24784.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)) + lineSep) + Podcast24784.this.getString(R.string.metadata_peak_listeners, info.peakListeners)) + lineSep) + Podcast24784.this.getString(R.string.metadata_max_listeners, info.maxListeners)) + lineSep) + Podcast24784.this.getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            Podcast24784.this.trackInfoTitle = item.title;
                        }
                    } else {
                        Podcast24784.this.trackInfoTitle = item.title;
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    Podcast24784.this.trackInfoShoutcast = infoText;
                    Podcast24784.this.trackInfoArtist = "";
                    Podcast24784.this.trackInfoAlbum = "";
                    Podcast24784.this.trackInfoYear = "";
                    Podcast24784.this.trackInfoDescription = item.description;
                    Podcast24784.this.trackInfoScrollY = 0;
                    Podcast24784.this.showingTrackInfo = true;
                    // Dialog 2 is the track-info dialog; its views are filled from these fields in
                    // onPrepareDialog.
                    Podcast24784.this.showDialog(2);
                    Podcast24784.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive does nothing with them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs the storage-permission step of setting a ringtone. type is 1 ringtone, 2 notification
     * or 3 alarm, and it doubles as the permission request code. With permission already granted,
     * the sound is set at once and the pending state is cleared.
     */
    private void requestRingtonePermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemId = itemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale should be shown, the system request is made only after the user
            // presses OK in the confirm dialog; cancel, the negative button or dismissal clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            case -1:
                                // Using the type as request code lets onRequestPermissionsResult
                                // match cases 1 to 3 and finish the request.
                                ActivityCompat.requestPermissions(Podcast24784.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            } else {
                // The pending fields stay set here because onRequestPermissionsResult reads
                // pendingItemId and clears both.
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                return;
            }
        }
        // Request type 3 maps to sound type 4, so setAsSound receives 1, 2 or 4, the values
        // soundTypeLabel accepts.
        switch (type) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * First step when the app may not change system settings: after the user confirms, it opens
     * the system screen for this package with request code 50, and onActivityResult retries the
     * request from the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestCode = type;
        pendingItemId = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        return;
                    case -1:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri settingsUri = Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts");
                        settingsIntent.setData(settingsUri);
                        Podcast24784.this.startActivityForResult(settingsIntent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Below API 23 no separate grant is needed, so it returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, that a playlist and the indexed item
     * exist, that the item is not a live stream, and that a ringtone request has telephony; then
     * it hands item, folder and sound type to SetRingtoneService. Each failure shows its own
     * toast.
     */
    private void setAsSound(int itemIndex, int type) {
        AudioItem item;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtone type 1 needs telephony; notification and alarm sounds are set even
                // without a phone radio.
                if (!hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE (0) gives
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        int type = tm.getPhoneType();
        if (type == 0) {
            return false;
        }
        return true;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Labels sound types 1, 2 and 4, the RingtoneManager values for ringtone, notification and
     * alarm; any other value throws IllegalArgumentException.
     */
    private String soundTypeLabel(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw the rows, a deletion of
     * a file in this playlist shows a toast, a reloaded cache reruns the sync, and errors show
     * their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast24784.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) && !"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The toast appears only when the deleted URI belongs to this screen's playlist.
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast24784.this.playlist != null && Podcast24784.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast24784.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                    // Only the two cache files this screen merges, the shared one and its own,
                    // trigger a resync; others are ignored.
                    if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24784_cache.dat"))) {
                        Podcast24784.this.cacheSyncTask = new CacheSyncTask();
                        if (Podcast24784.this.cacheSyncTask != null) {
                            Podcast24784.this.cacheSyncTask.execute();
                        }
                        RecyclerView.Adapter listAdapter = Podcast24784.this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action) && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        Toast.makeText(Podcast24784.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast24784.this.playlist != null) {
                    Podcast24784.this.playlist.indexOfUri(uri);
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the player holds this screen's playlist; broadcasts
     * about other playlists are dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast24784.this.isPlayingPlaylist()) {
                return;
            }
            // Any state change redraws every row, so play and pause markers follow the player.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast24784.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast24784.this.seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    Podcast24784.this.seekBar.setProgress(position);
                    if (Podcast24784.this.timeCurrentView == null) {
                        Podcast24784.this.timeCurrentView = (TextView) Podcast24784.this.findViewById(R.id.time_current);
                    }
                    if (Podcast24784.this.timeCurrentView != null) {
                        Podcast24784.this.timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED need no handling; an ERROR message
                // replaces the track title text.
                if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action) && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Podcast24784.this.showStatusText(msg);
                    }
                }
            }
        }
    }

    /**
     * Starts a track through the player. The playlist's current index is set even when nothing can
     * play; the item comes from the adapter, so it needs the adapter that refreshList creates.
     */
    private void playTrack(int requestedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(requestedIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(requestedIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", requestedIndex);
                // A saved cache progress of 0 or more becomes SEEK_TO, so playback resumes where
                // the episode was left.
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress >= 0) {
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                    }
                }
                // Starting the service as well as binding keeps it running after this activity
                // unbinds in onStop.
                startService(playIntent);
                // Dropped so showStatusText looks the title view up again.
                trackTitleView = null;
                // If the bind from onStart has not connected, this binds with the play intent;
                // serviceBinding stops onStart from binding again meanwhile.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The local is set to SEQUENTIAL and is not null, so the conditional returns SEQUENTIAL
     * without reaching the playlist or service fallbacks.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode == null ? playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL : shuffleMode;
    }

    /**
     * Hands a new playlist to the player while keeping the player's place in it. If the player
     * holds a different playlist, it is left untouched; with none, it simply receives the new one.
     * Both callers set the playlist field to newPlaylist before the call.
     */
    private void setPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePl = audioService.getPlaylist();
            if (audioServicePl != null) {
                Playlist.prepare();
                // When the player's list already matches, its index is not recomputed; only the
                // playback state is copied.
                if (!audioServicePl.matches(playlist)) {
                    if (audioServicePl.isSamePlaylist(newPlaylist)) {
                        int serviceCurrentIndex = audioServicePl.getCurrentIndex();
                        // The player's index is kept only if the new list has the same item there;
                        // otherwise the item is searched for by equality, then by URI. Example: an
                        // episode added at the top moves the playing item from index 4 to 5, and
                        // indexOf finds 5.
                        if (serviceCurrentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                serviceCurrentIndex = newPlaylist.indexOf(currentItem);
                                if (serviceCurrentIndex == -1) {
                                    serviceCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                serviceCurrentIndex = -1;
                            }
                        }
                        // An index that was not found (-1) or is out of range is not applied, and
                        // the new list keeps its own current index.
                        if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
                            newPlaylist.setCurrentIndex(serviceCurrentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The copied state is what onCreateItemContextMenu reads as
                // playlist.playbackState.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the player had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the player through intents;
     * previous and next go to the player only while it holds this playlist and otherwise move the
     * list's own cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play restarts from the playlist's current index, or 0 without a
                        // playlist.
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        Analytics.logEvent("Podcast", "Play", "Podcast24784");
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                // Without the player, previous only moves the cursor and redraws; nothing starts
                // playing.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        return;
                    }
                    return;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * A percent of -1 is ignored, keeping the last seek target.
     */
    @Override
    protected final void onPositionChanged(int percent, int len) {
        if (percent != -1) {
            this.seekTarget = percent;
        }
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or updates the
     * existing one, restores the saved scroll position, and then runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter takes the cache service even when it is still null; the cache
                // connection supplies it later.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24784));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCache(audioCacheService);
                    }
                }
            }
            // Runs on every refresh, so a reload returns to the stored first visible row.
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                // The launch track starts only if the player is stopped, or paused on another
                // playlist. Example: player paused on this same playlist, so isStopped is false
                // and the paused test needs !playlistActive, and nothing starts.
                if (autoPlayTrack >= 0) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                    // !playlistActive). A paused service that already holds this playlist is not
                    // restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlistActive) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not the track started, so it is tried only once.
                    autoPlayTrack = -1;
                } else if (!autoPlayPending) {
                    return;
                } else {
                    // Same start rule as above, with track 0.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                }
                // Both auto-play requests are spent once the playlist and player exist.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds the options menu: the share item stays only when showShareAction is set, and the
     * refresh item only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps a reference to the refresh item for the spinner, and starts the spinner now if it
        // was requested before the menu existed.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu rather than
        // super.onCreateOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Expands the refresh item's action view as a spinner when the item exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
            return;
        }
        progressWhenReady = true;
    }

    /**
     * goto_current_track is visible only when the player holds this playlist and the playlist has
     * a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.goto_current_track);
        if (refreshItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playlistActive && currentIndex != -1) {
                    visible = true;
                }
            }
            refreshItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Most actions return directly; preferences, share and goto_current_track build an intent and
     * break out to startActivity at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it
                // afterwards.
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24784");
                return true;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case R.id.share:
                // Share text prefers the player's now-playing text, unless it is empty or equals
                // no_track, followed by the current item's URI; without an active player it
                // describes the list's current item, and as a last resort it names the app.
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (!(serviceText == null || serviceText.length() <= 0 || serviceText.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                // Only this empty case falls back to the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                break;
            // Opens the episode screen for the playing index, reusing an existing one through
            // FLAG_ACTIVITY_CLEAR_TOP; the playlist goes through the manager's static setter, not
            // the intent.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playingIndex = playlist.getCurrentIndex();
                    if (samePlaylist && playingIndex != -1) {
                        intent = new Intent(this, Podcast24784_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playingIndex);
                        Podcast24784_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Repeat options act only with a playlist; otherwise they fall through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_off:
                return super.onOptionsItemSelected(item);
            case R.id.shuffle_mode_on:
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Negative indices are ignored; the episode screen gets the index and the shared playlist
     * through the manager's setter.
     */
    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex >= 0) {
            Intent episodeIntent = new Intent(this, Podcast24784_Episode.class);
            episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeIntent.putExtra("TRACK_INDEX", listIndex);
            Podcast24784_PlaylistManager.setCurrentPlaylist(playlist);
            // The intent is not started here; it is handed to AdLoader.showInterstitial with an
            // IntentLauncher.
            AdLoader.showInterstitial(this, new IntentLauncher(this, episodeIntent));
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id is the list index, which onContextItemSelected reads back. Without a bound cache service,
     * only the share entry can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // Remote downloadable episodes that are not cached get the download, cancel and
                // stream layout; local, cached or non-downloadable ones get the play layout in the
                // else branch.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.hasLocalFile(audioItem.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.uri);
                        // Downloading is offered unless the episode is queued, downloading,
                        // downloaded or playing. Example: a STREAMING episode passes this test but
                        // gets only plain download, not download-and-play.
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the download is running.
                    if (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
                    // Streaming is offered for the same states as download except that STREAMING
                    // itself blocks it and QUEUED does not.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Playback entries apply only to the row the player is on, within this
                    // playlist.
                    boolean playbackEnabled = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(listIndex);
                    if (playbackEnabled && audioService.isPlaying()) {
                        menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the row to be playing or paused, and rewind also needs a position
                    // past 0; for any other row, rewind depends on saved cache progress.
                    if (playbackEnabled && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // The play layout uses the state copied into the playlist by
                    // setPlaylistFromService rather than asking the player.
                    boolean isCurrentRow = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(listIndex);
                    AudioService.PlaybackState playlistState = playlist.playbackState;
                    // Play is offered unless this row is the current one and already playing.
                    if (!isCurrentRow || playlistState != AudioService.PlaybackState.Playing) {
                        menu.add(15, listIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentRow) {
                        if (playlistState == AudioService.PlaybackState.Playing || playlistState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current row in any state other than Stopped,
                        // including paused and preparing.
                        if (playlistState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a local copy exists in the cache.
                    if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
                        menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache service.
            if (canShare) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs the action chosen in the row menu: the group id selects the action and the item id is
     * the list index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        AudioItem audioItem;
        // An item id of -1 carries no list index, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent actionIntent;
        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone actions need their capability flag; the write-settings grant is
                // obtained first when missing, and the storage permission after it.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = describeNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, currentIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual info
            // lookup.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play: a PendingIntent that plays this index is given to the cache
            // service, so playback starts when the download finishes.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, playIntent);
                            } else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with the autoplay extras.
                                actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(actionIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24784");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which resumes from saved cache progress
            // when there is any.
            case 14:
            case 15:
                playTrack(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast24784");
                break;
            // Pause and stop act only on the player's current row within this playlist; anything
            // else is ignored but still reported as handled.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                break;
            // Rewind seeks the player to 0 when the row is the current one and also resets its
            // saved progress; for other rows only the saved progress is reset, which needs the
            // cache service. Rows are redrawn only if something changed.
            case 18:
                if (!(audioService == null || playlist == null)) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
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
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound cache service, or a DELETE intent when it is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            actionIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * True when the player exists and holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True when the cache service knows a local path for the file name and that file is on disk.
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Sets up the list, restores saved state, reads the auto-play track from the launch intent,
     * then gets the playlist in one of three ways: wait for a load already running in the manager,
     * ask the manager to load the saved file, or build it from resources at once.
     */
    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24784_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or an info lookup for
        // pendingItem was interrupted.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            nowPlayingText = savedInstanceState.getString("StatusText");
            if (nowPlayingText != null) {
                showStatusText(nowPlayingText);
            }
            // Spinner and refresh flags are restored so the rebuilt menu shows the same state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // autoPlayTrack is -1 when the launch intent has no "AutoPlayTrack" extra.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. On a fresh start, expandability is still computed for the
        // menu.
        if (Podcast24784_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24784_track_types, R.array.Podcast24784_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner again for an expansion that outlived the previous instance.
            if (Podcast24784_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24784_track_types, R.array.Podcast24784_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age is one day (86,400,000 ms) normally, and 0 while the track-info
                // dialog is showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays and
                // shown at once, without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast24784/podcast_playlist_407387_214224_24784";
                Playlist.PlaylistExpander fromResources = playlistExpander.fromResources(this, R.array.Podcast24784_track_files, R.array.Podcast24784_track_titles, R.array.Podcast24784_track_descriptions, R.array.Podcast24784_track_types);
                fromResources.source = Playlist.PlaylistSource.MANUAL;
                fromResources.shuffleMode = currentShuffleMode();
                fromResources.repeatMode = Playlist.RepeatMode.OFF;
                fromResources.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784_Episode";
                playlist = fromResources.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display displayutil = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (displayutil != null) {
            displayRotation = displayutil.getRotation();
        }
    }

    /**
     * Request 50 returns from the write-settings screen: if the grant is now present, the pending
     * ringtone request continues with the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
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
     * Finishes a storage-permission request: a grant sets the sound for pendingItemId, with
     * request 3 mapped to alarm type 4. The pending fields are cleared in every case, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 is the indeterminate progress shown
     * while it is fetched.
     */
    @Override // android.app.Activity
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the running task and removes the dialog, so the next
                // showDialog(3) builds a fresh one; with no task, it does nothing extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 3 it starts the info lookup for pendingItem; for dialog 2 it fills each section
     * and hides any that is empty.
     */
    @Override // android.app.Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams fetch their status page through Downloader unless this URI
                    // already failed last time, in which case the dialog opens with empty info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Downloader downloader = new Downloader(new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(TrackInfo2 trackInfo) {
                                    // null: the stream's status page could not be read.
                                    if (trackInfo == null) lastBadHtml = audioItem.uri;
                                    startTrackInfo(audioItem, trackInfo);
                                }
                            });
                            pendingTask = downloader;
                            downloader.execute(audioItem.uri);
                            return;
                        }
                        // TrackInfo2.empty() makes startTrackInfo show only the title and
                        // description.
                        startTrackInfo(audioItem, TrackInfo2.empty());
                        return;
                    }
                    // Files and remote items share a listener that shows the info or, on null,
                    // clears the pending state and shows an error toast.
                    pendingItem = audioItem;
                    TrackInfoTask.Listener trackInfoErrorListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 trackInfo) {
                            if (trackInfo != null) {
                                startTrackInfo(audioItem, trackInfo);
                                return;
                            }
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast24784.this, getString(R.string.error_getting_info_from_embedded_data, audioItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the AssetManager from the playlist folder, and the
                    // descriptor is passed to AssetInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoErrorListener);
                        pendingTask = task;
                        try {
                            String assetName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A null or empty folder uses the bare name; folder "audio" and URI
                            // "a.mp3" give "audio/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                            task.execute(getAssets().openFd(assetPath));
                            return;
                        } catch (IOException e2) {
                            e2.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast24784.this, getString(R.string.error_getting_info_from_embedded_data, audioItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read by RemoteInfoTask from its URI.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoErrorListener);
                    pendingTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                    return;
                }
                // With no item to read, the progress dialog is removed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast24784.this, R.string.error_unable_to_read_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else if (showingTrackInfo && trackInfoView != null) {
            // An empty or missing title shows the track_has_no_title text.
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // The artist, album, year, stats and description sections follow the same pattern:
            // heading, divider and text are all hidden when the value is null or empty, and shown
            // with the text otherwise.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            View castHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View castLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView castTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (castHeadingView != null) {
                    castHeadingView.setVisibility(View.GONE);
                }
                if (castLineView != null) {
                    castLineView.setVisibility(View.GONE);
                }
                if (castTextView != null) {
                    castTextView.setVisibility(View.GONE);
                }
            } else {
                if (castHeadingView != null) {
                    castHeadingView.setVisibility(View.VISIBLE);
                }
                if (castLineView != null) {
                    castLineView.setVisibility(View.VISIBLE);
                }
                if (castTextView != null) {
                    castTextView.setText(trackInfoShoutcast);
                    castTextView.setVisibility(View.VISIBLE);
                }
            }
            View headingView = trackInfoView.findViewById(R.id.description_heading);
            View lineView = trackInfoView.findViewById(R.id.description_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                return;
            }
            if (headingView != null) {
                headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
                lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                // The saved scroll offset is applied in a posted runnable, after the dialog has
                // been laid out.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels any running info task and drops the player reference; unbinding already happened in
     * onStop.
     */
    @Override // android.app.Activity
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
     * Saves the first visible row and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that the instance is going through a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for expandable playlists: resets the ad loader and, based on the manager's stored
     * status, expands again when it is EXPANDED or reloads the saved file (up to a day old) when
     * it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stores the track-info fields, the spinner and refresh flags and the status text; the
     * dialog's scroll offset is read from the live view at save time.
     */
    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", nowPlayingText);
    }

    /**
     * Reads the play mode, binds the player if no bind is active or pending, starts and binds the
     * cache service or reselects its files when already bound, and registers the four local
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // The bind uses a START action with player type 2 and BIND_AUTO_CREATE, so it creates the
        // service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            // The cache service is both started and bound, with BIND_IMPORTANT, so it can keep
            // running after onStop unbinds.
            bindService(cacheIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound, which happens after a disconnect that did not go through onStop: the
            // cache files are selected and merged again.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24784_cache.dat");
        }
        // Filters list only the actions each receiver handles, so other local broadcasts are not
        // delivered to it.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filterAudio = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filterAudio.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterAudio.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filterAudio.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filterAudio.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filterAudio.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filterAudio);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filterRingtone = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filterRingtone.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filterRingtone.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filterRingtone);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filterPlaylist = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24784.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
            }
        }
    }

    @Override // android.app.Activity
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down in order: saves the playlist, cancels the sync, unbinds the player, detaches and
     * saves the cache, unbinds it, unregisters the receivers, and drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is not saved while the manager is already saving or expanding it.
        if (playlistExpandable && !Podcast24784_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter is detached from the cache before the service is unbound, so rows stop
        // querying it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Called even when audioCacheService is null.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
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
        // Nulling seekBar makes progressUpdater return at its next run; showStatusText finds the
        // title view again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Scrolls to the "listIndex" value in this activity's private preferences, or row 0 when none
     * is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's state name and current index, in
     * this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible (for example, an empty list), so 0 is stored
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Background pass that brings the cache service's entries in line with the files on disk and
     * with what the audio service is playing. It reads playlist and audioService from the activity
     * while running, takes audioCacheService once at the start, and returns whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            // Kept in a local, so the task keeps using the instance it started with even if onStop
            // nulls the field during the run.
            final AudioCacheService audioCacheService = Podcast24784.this.audioCacheService;
            // Without a playlist or cache service, nothing is checked and false is returned.
            if (playlist == null || audioCacheService == null) {
            } else {
                boolean usable = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the player holds another playlist, playingSame is false, so no row
                    // counts as current and any PLAYING or STREAMING entry is reset to STOPPED.
                    AudioItem current = playingSame ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop stops early once cancel(true) has been called, and the partial
                    // result is ignored in onPostExecute.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(current);
                            // Only URIs the cache knows are reconciled; current-row playback
                            // status below is set even for URIs not yet cached.
                            if (audioCacheService.isCached(uri)) {
                                CacheItem citem = audioCacheService.getItem(uri);
                                if (citem.available) {
                                    // An entry marked available whose file is gone, or whose
                                    // storage is unusable, becomes unavailable.
                                    if (!(usable && cachedFileExists(citem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        dirty = true;
                                    }
                                } else if (citem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (usable && cachedFileExists(citem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheStatus status = citem.status;
                                // With downloads allowed, queued downloadable non-live items are
                                // started; this does not set dirty.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingSame || !same)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped player leaves it unchanged.
                            if (playingSame && same) {
                                if (audioService.isPlaying()) {
                                    audioCacheService.setStatus(uri, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only file availability is reconciled and playback statuses
                    // are left as they are.
                    int itemCount = playlist.size();
                    for (int k = 0; k < itemCount && !isCancelled(); k++) {
                        AudioItem listItem = playlist.getItem(k);
                        if (listItem != null) {
                            String itemUri = listItem.uri;
                            if (audioCacheService.isCached(itemUri)) {
                                CacheItem cacheEntry = audioCacheService.getItem(itemUri);
                                if (cacheEntry.available) {
                                    if (usable && cachedFileExists(cacheEntry.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(itemUri, false);
                                } else {
                                    // Unavailable entries are touched only when they claim
                                    // DOWNLOADED; everything else is skipped without setting
                                    // dirty.
                                    if (cacheEntry.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (usable && cachedFileExists(cacheEntry.fileName)) {
                                        audioCacheService.setAvailable(itemUri, true);
                                    } else {
                                        audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the background pass and redraws the rows only when something
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean res = (Boolean) result;
            if (!isCancelled() && res.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
