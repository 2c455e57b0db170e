/*
 * Shows one podcast's episode list in a RecyclerView, playing episodes through a bound
 * AudioService and handling downloads through a bound AudioCacheService. On creation it either
 * asks Podcast24832_PlaylistManager to load a saved JSON playlist, when the track resources need
 * expansion, or builds the playlist from resource arrays at once. The manager's broadcasts later
 * install the resulting playlist, reconcile it with the service's playlist and redraw the list.
 * onStart binds both services and registers four local receivers; onStop reverses this, saves the
 * playlist and cancels the CacheSyncTask, which reconciles download state on a background thread.
 * Context-menu choices and transport buttons reach the services as action intents or direct calls,
 * and a two-dialog flow fetches and shows track metadata.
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
 * The activity is its own item-click, context-menu and cache listener for PlaylistAdapter:
 * refreshList builds the adapter with this activity in its first three arguments, so row taps
 * arrive at onItemClick and long presses at onCreateItemContextMenu. Playback and caching state
 * live in the two bound services. The activity keeps its own Playlist reference and reconciles it
 * with the service's whenever either side changes.
 */
public class Podcast24832 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so one value is shared by every instance. When false, onCreateItemContextMenu leaves
     * out the download and download-and-play entries for remote tracks but still offers cancel,
     * stream and the playback entries.
     */
    private static boolean downloadActionsEnabled = true;
    /**
     * Static gate that shouldShowAds asks with the key "none"; being static, one gate serves every
     * instance in the process.
     */
    private static AndromoActivity.AdGate appHelper = new AndromoActivity.AdGate();
    /**
     * Last text pushed into the track_title view by setStatusText. It is kept so
     * onSaveInstanceState can store it under "StatusText" and onCreate can show it again after
     * recreation.
     */
    private String statusText;
    /**
     * Set only in audioConnection.onServiceConnected, from the binder's serviceRef, and cleared in
     * onDestroy. Every user checks it for null, because bindService completes asynchronously and
     * clicks can arrive before the connection does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheConnected is true from onServiceConnected until a disconnect or onStop. cacheBinding is
     * set when onStart asks for a bind and is cleared in onStop when connected. Together they keep
     * onStart from binding the cache service a second time while a bind is still pending.
     */
    private boolean cacheConnected;
    private boolean cacheBinding;
    /**
     * Null until the cache connection completes and again after onStop. Code that needs caching
     * either checks it or falls back to sending an action intent to AudioCacheService, as the
     * download and delete menu actions do.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recent reconciliation task. A new one starts on each audio or cache
     * connection and on each cache LOADED broadcast for this activity's files, so the field points
     * to the newest one, and onStop cancels only that one.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills its child views and
     * onSaveInstanceState reads the description's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. It is saved with the instance state and
     * reapplied in onPrepareDialog after the dialog's layout pass; showTrackInfo resets it to 0
     * for fresh info.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2. showTrackInfo fills title, shoutcast and description and
     * empties artist, album and year; onPrepareDialog hides any section whose text is null or
     * empty. All six survive recreation under instance-state keys of the same names.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo, by the progress dialog's cancel and on failure. While it is non-null,
     * onSaveInstanceState stores it as "GettingTrackInfo", and onCreate treats its presence as
     * pending track info.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup (stream, asset or remote). It is kept so the progress dialog's
     * cancel listener and onDestroy can cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned null. isNewHtml compares against it, so
     * that stream is not queried again and its dialog opens with empty stream data. Declared
     * volatile; the lookup listener writes it and later dialog requests read it, and it survives
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expansion by the
     * playlist manager. In onCreate it chooses between loading the saved JSON playlist and
     * building the list in place; it also enables the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and playlist are both present. onCreate sets it
     * false, and the connection callback and refreshList clear it after acting, so it fires at
     * most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set true when the framework asks for a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh spinner is shown by expanding this item's action view. If the menu has not been
     * created yet, showRefreshIndicator records the request in startProgressWhenActionReady and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
     * the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK button and its cancel clear it. onPrepareDialog fills
     * the views only while it is set, and onCreate uses it to ask for a maximum age of 0 when
     * reloading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. When the service holds the same playlist it can be replaced
     * by the service's own instance, so index and playback state are then one shared object. The
     * playlist manager's broadcasts replace it after a load or an expansion.
     */
    private Playlist playlist;
    private CacheSnapshot cacheProvider;
    /**
     * Views are found lazily with findViewById. onStop drops seekBar and trackTitleView, and
     * playTrack also drops trackTitleView, so the next use looks them up again in the current
     * layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int savedPosition;
    /**
     * Passed to AppUtils.getAppName when a share has no track text, so the fallback message names
     * the app.
     */
    int shareTrackIndex = -1;
    /**
     * Carries a set-as-sound request across the permission dialogs, the system settings screen and
     * the permission callback. The type is 1, 2 or 3 (ringtone, notification, alarm) and the index
     * is the track. A value of -1 means nothing is pending; the flow resets both to -1 when it
     * finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int pendingSeekX = -536870913;
    private int pendingSeekY = -536870913;
    /**
     * audioBound becomes true once the audio connection delivers the service; audioBinding is set
     * whenever a bind is requested. onStart binds only when both are false, and onStop unbinds and
     * clears both only if bound.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Gates for context groups 1, 2 and 3 (set as ringtone, notification or alarm sound). Each
     * starts false, and its group does nothing while the gate is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the per-track share entry and its handler. showShareAction keeps the
     * share item in the options menu as an always-visible action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the blink runnable: true means the next run shows the time label.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created together with the activity on the main thread, so runnables posted to it run there;
     * the track-info code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlayFirst and is reset after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService. On connect it reconciles the two playlist references,
     * starts a cache sync and runs any pending auto-play; on disconnect it only clears audioBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder and the service object taken from its
            // serviceRef, so AudioService has to return that binder type from onBind or the cast
            // fails.
            Podcast24832.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Podcast24832.this.audioBound = true;

            // With no playlist yet (still loading or expanding), nothing else happens here.
            // PlaylistManagerReceiver calls syncPlaylist when the list arrives.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist, this activity adopts the
                // service's instance only when it is the same playlist, so index and state become
                // shared; a different playlist in the service is left in place. An empty or
                // missing service playlist is replaced with this one.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // A sync starts now that player state is available, so the playing or paused track
                // gets its cache status.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit track from the intent wins over autoPlayFirst, and both are cleared
                // so a later rebind does not start playback again. Unlike refreshList, this path
                // does not look at the service's current state first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The options menu is rebuilt so that goto_current_track reflects whether the service
            // now plays this playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Podcast24832.this.audioBound = false;
        }
    };

    /**
     * Receives the bound AudioCacheService, points it at the cache files this activity uses, hands
     * it to the list adapter and starts a cache sync. On disconnect the adapter loses its cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Podcast24832.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Podcast24832.this.cacheConnected = true;

            // selectCache picks "audio_cache.dat" and loadAndMerge adds "Podcast24832_cache.dat".
            // onStart repeats the same pair when the service is already connected, and a LOADED
            // broadcast naming either file triggers another sync.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Podcast24832_cache.dat");

            // If the audio service is playing this playlist, it is marked active again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // If the adapter does not exist yet, refreshList passes audioCacheService when it
            // creates it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter is detached from the cache so its rows stop reading a service that has
            // gone.
            Podcast24832.this.cacheConnected = false;
            Podcast24832.this.cacheProvider = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time label
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the label. With titleBlinkVisible false it hides the label and sets
            // the flag; with the flag true it shows the label and clears it, so successive runs
            // alternate hidden, shown, hidden. Nothing happens while the label has not been found.
            if (Podcast24832.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                if (Podcast24832.this.titleBlinkVisible) {
                    view = Podcast24832.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Podcast24832.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Podcast24832.this.titleBlinkVisible = !Podcast24832.this.titleBlinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label. It reposts itself every 1000
     * ms only while the service reports playing, so the loop ends on pause or stop, and also once
     * onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Podcast24832.this.audioService != null) {
                if (Podcast24832.this.seekBar != null) {
                    int seekPosition = Podcast24832.this.audioService.getPosition();

                    // A position of -1 means the service has none. The bar is then set to -1 as
                    // well and the label shows "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        Podcast24832.this.seekBar.setProgress(seekPosition);
                        if (Podcast24832.this.timeCurrentView == null) {
                            Podcast24832.this.timeCurrentView = (TextView) Podcast24832.this.findViewById(R.id.time_current);
                        }
                        if (Podcast24832.this.timeCurrentView != null) {
                            Podcast24832.this.timeCurrentView.setText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        Podcast24832.this.seekBar.setProgress(seekPosition);
                        if (Podcast24832.this.timeCurrentView == null) {
                            Podcast24832.this.timeCurrentView = (TextView) Podcast24832.this.findViewById(R.id.time_current);
                        }
                        if (Podcast24832.this.timeCurrentView != null) {
                            Podcast24832.this.timeCurrentView.setText("0:00");
                        }
                    }

                    if (Podcast24832.this.audioService.isPlaying()) {
                        Podcast24832.this.seekBar.postDelayed(Podcast24832.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the spinner and also clears the deferred flag, so a menu created later does not
     * start the spinner again.
     */
    private void hideRefreshIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The SAVE intent carries only the file name. The Playlist object reaches the manager through
     * its static current playlist, so setCurrentPlaylist has to run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.action.SAVE", null, this, Podcast24832_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24832_playlist.json");

        Podcast24832_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * With flags 0, PendingIntent.getService returns an existing PendingIntent, extras unchanged,
     * when the intents differ only in extras and the request code is the same. Callers therefore
     * pass a fresh RequestCodes.next() value so each track's index and title are kept.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestId) {
        Intent playIntent = createPlayIntent(context, playlist, index, title);

        return PendingIntent.getService(context, requestId, playIntent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, and a title only when it is
     * non-empty. It also attaches a PendingIntent that starts the manager's load of
     * "Podcast24832_playlist.json". That nested PendingIntent gets its own fresh request code, for
     * the same reason as in createPlayPendingIntent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24832_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent loadIntent = Podcast24832_PlaylistManager.createLoadIntent(context, "Podcast24832_playlist.json");

        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return serviceIntent;
    }

    /**
     * Builds the share text for one item. With a title, any album, artist and date go in
     * parentheses after it, the date formatted by DateUtils as an abbreviated date, followed by a
     * space and the URI. For example, title "Grace", album "Sermons", artist "Artist" and no date
     * give "Grace (Sermons, Artist) <uri>". Without a title the URI alone is used, or "" when that
     * is empty too; the result is wrapped in the listening_to string.
     */
    private String buildListeningToLabel(AudioItem audioItem) {
        String titleText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            boolean hasTitle;

            if (title != null && title.length() > 0) {
                hasTitle = true;
            } else {
                hasTitle = false;
            }

            if (hasTitle) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // The album leads when present, then the artist, then the date, separated by ", ".
                // With only a date, the parentheses hold just the formatted date.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            Date publishDate = DateParser.parse(year);
                            String displayDate = DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            title += ", " + displayDate;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            Date publishDate = DateParser.parse(year);
                            String displayDate = DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                            title += ", " + displayDate;
                        }
                    } else if (hasYear) {
                        Date publishDate = DateParser.parse(year);

                        String displayDate = DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);

                        title += displayDate;
                    }

                    title += ")";
                }

                // In this branch the title was non-empty, so a space always separates the text
                // from the URI.
                if (title.length() > 0) {
                    title += " ";
                }

                title += audioItem.uri;
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    title = audioItem.uri;
                } else {
                    title = "";
                }
            }

            titleText = title;
        }

        // A null item passes "" into listening_to.
        return getString(R.string.listening_to, titleText);
    }

    /**
     * The manager receives the file name and the age limit. onCreate passes a day, or 0 when track
     * info was showing or pending, and onRestart passes a day. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.action.LOAD", null, this, Podcast24832_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24832_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * One click listener serves both buttons, so it tells them apart by which: -1 is the positive
     * (OK) button and -2 the negative (Cancel) one. Back or a touch outside the dialog calls the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from the lookup listeners. The task and item are cleared first, so the progress
     * dialog's cancel finds nothing to cancel and onSaveInstanceState no longer records a pending
     * lookup. The UI work is posted to the handler so it runs on the main thread after the current
     * call returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown.
                    removeDialog(3);
                    String shoutcast;

                    // TrackInfo2.empty() is compared by reference. Both it and null mean "no
                    // stream data", so only the item title is shown and the server section stays
                    // empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // With stream data, the song title goes under the item title after a blank
                        // line: item "Live" with song "Hymn" gives "Live", a blank line, then
                        // "Hymn". An empty song title leaves the item title on its own.
                        String lineendString = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineendString + lineendString + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The server section lists, one per line: online or offline (online 0
                        // reads as offline), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = getString(trackInfo.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineendString + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineendString + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineendString + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineendString + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for every lookup shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) leads to onPrepareDialog(2), which copies these fields into
                    // the views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores the enum name under
     * REPEAT_MODE in the private preferences file named after SoundBoardActivity, using commit,
     * which writes synchronously. A toast appears only for a non-empty message: the repeat
     * indicator passes one and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        SharedPreferences.Editor sharedPreferencesEditor;
        if (sharedPreferences != null) {
            sharedPreferencesEditor = sharedPreferences.edit();

            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A null URI gives false, and so does a URI equal to lastBadHtml; dialog 3 then shows empty
     * stream data without a lookup.
     */
    private boolean isNewHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Second step of setting a track as a sound, after the write-settings check. It stores the
     * request, then needs WRITE_EXTERNAL_STORAGE. If that is missing, it either explains first in
     * a confirm dialog or asks directly, using the request type as the request code so
     * onRequestPermissionsResult can map it back. If the permission is already granted, it acts at
     * once.
     */
    private void requestRingtonePermission(int requestId, int trackIndex) {
        pendingPermissionType = requestId;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // -2 is the Cancel button and -1 is OK. Only OK asks for the
                                // permission, and the pending request is then kept for
                                // onRequestPermissionsResult.
                                switch (which) {
                                    case -2:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case -1:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Podcast24832.this,
                                                        new String[]{
                                                                "android.permission.WRITE_EXTERNAL_STORAGE"
                                                        },
                                                        pendingPermissionType
                                                );
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                },
                                requestId
                        );
            }
        } else {
            // Requests 1, 2 and 3 map to RingtoneManager types 1, 2 and 4. Request 3 becomes 4,
            // the alarm constant, not 3.
            switch (requestId) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The view is looked up lazily because playTrack and onStop drop the reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's place
     * in it. If the service's playlist does not match and is a different playlist, it returns
     * without touching the service. For the same playlist it finds the service's current item in
     * the new list: it keeps the service's index when the item at that index still matches,
     * otherwise it searches by item, then by URI. Example: the service is on index 3 and an
     * episode was added at the top, so getItem(3) no longer matches, indexOf finds 4, and the new
     * list's current index becomes 4.
     */
    private static void syncPlaylist(Podcast24832 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist serviceQueue = activity.audioService.getPlaylist();

            if (serviceQueue != null) {
                Playlist.prepare();

                // matches compares against activity.playlist, which both receivers have already
                // set to the same object as the parameter.
                if (!serviceQueue.matches(activity.playlist)) {
                    if (serviceQueue.isSamePlaylist(playlist)) {
                        int serviceIndex = serviceQueue.getCurrentIndex();

                        if (serviceIndex == -1 || !AudioItem.areSame(playlist.getItem(serviceIndex), activity.audioService.getCurrentItem())) {
                            AudioItem currentItem = activity.audioService.getCurrentItem();

                            if (currentItem != null) {
                                serviceIndex = playlist.indexOf(currentItem);
                                if (serviceIndex == -1) {
                                    serviceIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                serviceIndex = -1;
                            }
                        }

                        if (playlist.isValidIndex(serviceIndex)) {
                            playlist.setCurrentIndex(serviceIndex);
                        }
                    } else {
                        return;
                    }
                }

                // Playback state is copied from the service so the rows and the context menu show
                // it before the next state broadcast.
                playlist.playbackState = activity.audioService.getState();
            }

            // When the service has no playlist yet, the new one is handed over without any index
            // matching.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 2;
        }
    }

    /**
     * First step, on Android 6 and later, when the app may not write system settings. After OK it
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues with requestRingtonePermission once the grant exists. The pending
     * type and index are stored first because the activity is left while the settings screen is
     * open.
     */
    private void requestWriteSettingsPermission(final int requestId, final int trackIndex) {
        pendingPermissionType = requestId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case -1:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                                );

                                settingsIntent.setData(
                                        Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts")
                                );

                                startActivityForResult(settingsIntent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, then phone support for ringtones only. Each failure shows a long toast, naming
     * the sound type where one applies. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and its result comes back as a RINGTONE_SET or ERROR broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsSound(int audioItemIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem;

            if (playlist.isValidIndex(audioItemIndex)) {
                audioItem = playlist.getItem(audioItemIndex);
            } else {
                audioItem = null;
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Type 1 is the ringtone. Notification and alarm sounds are still allowed on
                // devices without a phone radio.
                if (!hasTelephony() && soundType == 1) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                            audioItem
                    );

                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );

                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType
                    );

                    startService(serviceIntent);
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index first, so the service starts on that track once it has the
     * playlist. The item is taken from the adapter, so nothing plays until refreshList has created
     * one. A saved progress of 0 or more from the cache service goes out as SEEK_TO, so a partly
     * heard episode resumes there. The service is started as well as bound, so it keeps running
     * after onStop unbinds.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem playlistItem;

        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(position);
        } else {
            playlistItem = null;
        }

        if (playlistItem != null && audioService != null) {
            // The service receives this playlist and is marked active before the play intent is
            // sent, so the intent's TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

            if (audioCacheService != null) {
                int initialSeek = audioCacheService.getProgress(playlistItem.uri);

                if (initialSeek >= 0) {
                    audioServiceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", initialSeek);
                }
            }

            startService(audioServiceIntent);

            // Dropped so the next setStatusText looks the title view up again.
            trackTitleView = null;

            // Binds only if not yet bound, reusing the play intent; the audio connection then runs
            // its reconciliation and any pending auto-play.
            if (!audioBound) {
                audioBinding = true;

                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps RingtoneManager types to display names and throws IllegalArgumentException for any
     * other type. The callers in this class pass only 1, 2 or 4.
     */
    private String getSoundTypeName(int type) {
        int stringResourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringResourceId);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays (files, titles,
     * descriptions, types) and to save it to the JSON file afterwards. The template playlist
     * (path, manual source, shuffle mode, repeat off and the episode item class) reaches the
     * manager through its static current playlist before startService. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24832_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Podcast24832/podcast_playlist_407387_214224_24832";

        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832_Episode";

        Playlist expandedPlaylist = expander.build();

        Podcast24832_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24832_track_files
        );

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24832_track_titles
        );

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24832_track_descriptions
        );

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24832_track_types
        );

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24832_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call, with this activity as its listeners, the playlist,
     * the cache service if bound, and the row layout. Later calls swap in the current playlist
     * and, when bound, the cache. The saved scroll position is reapplied each time.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24832));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Auto-play needs both playlist and service, and starts only when the service is
            // stopped, or paused on some other playlist. Example: the service is paused on this
            // same playlist, so nothing starts, yet autoPlayTrack is still reset to -1 and the
            // request is dropped.
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The local starts as SEQUENTIAL, so the method returns SEQUENTIAL. The shuffle indicator, the
     * playlist manager receiver and both playlist builders take their mode from here.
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
     * Reads "listIndex" from this activity's private preferences, as written by saveListPosition,
     * with 0 as the default, and scrolls the list there.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            listIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback-state name and its current
     * index, using a synchronous commit. When no row is fully visible, for example in an empty
     * list, the row is stored as 0. Called from onPause and before a refresh, whose later
     * refreshList restores the position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences sharedPreferences = Podcast24832.this.getPreferences(Context.MODE_PRIVATE);

            SharedPreferences.Editor sharedPreferencesEditor;
            if (sharedPreferences != null) {
                sharedPreferencesEditor = sharedPreferences.edit();

                if (sharedPreferencesEditor != null) {
                    sharedPreferencesEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        sharedPreferencesEditor.putString("playerState", playlist.playbackState.name());
                        sharedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    sharedPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. The service
     * receiver and the prev/next buttons use it to decide whether events and commands concern this
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6 there is no per-app write-settings grant, so the result there is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.System.canWrite(this)) {
            result = false;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise phone type 0
     * (PHONE_TYPE_NONE) means there is no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");

        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();

        return "mounted".equals(status);
    }

    /**
     * If the menu item does not exist yet, the request is kept in startProgressWhenActionReady so
     * onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshIndicator() {
        boolean deferIndicator = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            deferIndicator = false;
        }
        startProgressWhenActionReady = deferIndicator;
    }

    /**
     * Opens the episode screen for the tapped row. The playlist travels through the manager's
     * static current playlist rather than the intent, and the launch goes through
     * AdLoader.showInterstitial with an IntentLauncher wrapping the intent. Negative indices are
     * ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            Intent intent = new Intent(this, Podcast24832_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast24832_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
        }
    }

    /**
     * A seekX of -1 is ignored, so savedPosition keeps the last real value.
     */
    @Override
    protected final void onPositionChanged(int seekX, int seekY) {
        if (seekX != -1) {
            this.savedPosition = seekX;
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the row index as its item id, which
     * onContextItemSelected reads back, and its group id as the action. The cache-dependent
     * entries appear only while the cache service is bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // With no playlist or an invalid index, the menu stays empty.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem contextMenuItem = playlist.getItem(itemIndex);

            if (contextMenuItem != null) {
                menu.setHeaderTitle(contextMenuItem.title);
            } else {
                // The header falls back to a generic title when the row has no item.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean isCurrentTrack = true;

                // Remote items without a local copy get download, cancel and stream entries. Every
                // other row gets play, plus delete when a cached file exists. Both branches then
                // add pause, stop and rewind according to whether the row is the service's current
                // track.
                if (contextMenuItem != null && contextMenuItem.isRemote() && !contextMenuItem.isLocalFile()
                        && !audioCacheService.hasLocalFile(contextMenuItem.uri)) {
                    if (downloadActionsEnabled) {
                        String trackUri = contextMenuItem.uri;
                        CacheItem.CacheStatus currentStatus;
                        boolean canDownload;

                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the item
                        // streams.
                        if (audioCacheService != null && (currentStatus = audioCacheService.getStatus(trackUri)) != CacheItem.CacheStatus.QUEUED
                                && currentStatus != CacheItem.CacheStatus.DOWNLOADING
                                && currentStatus != CacheItem.CacheStatus.DOWNLOADED
                                && currentStatus != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }

                        if (canDownload) {
                            if (audioCacheService.getStatus(contextMenuItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String trackUri = contextMenuItem.uri;

                    // Cancel appears only during an active download.
                    if (audioCacheService != null && audioCacheService.getStatus(trackUri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    String streamUri = contextMenuItem.uri;
                    CacheItem.CacheStatus streamStatus;
                    boolean canStream;

                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (audioCacheService != null && (streamStatus = audioCacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }

                    if (canStream) {
                        menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is the current track only when the service holds this playlist and the
                    // row is that playlist's current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(itemIndex)) {
                        isCurrentTrack = false;
                    }

                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the current track to be playing or paused. Rewind needs a
                    // position above 0 for the current track, or a saved progress above 0 for any
                    // other row.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(contextMenuItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(itemIndex)) {
                        isCurrentTrack = false;
                    }

                    // This branch reads the state stored on the playlist rather than asking the
                    // service. Play is offered unless the row is the current track and Playing;
                    // pause during Playing or Preparing; stop in every state except Stopped.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(contextMenuItem.uri) > 0) {
                        menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only when the cache service has a local file for the URI.
                    if (contextMenuItem != null && audioCacheService.hasLocalFile(contextMenuItem.uri)) {
                        menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                // Share sits outside the cache checks, so it appears even while the cache service
                // is unbound.
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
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
        return getString(R.string.Podcast24832_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return appHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class loads its ads first, then a banner goes into contentAdLayout; onCreate also
     * places a banner there.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes back from the write-settings screen. If the grant is now present and a
     * request is still pending, the flow continues with the storage-permission step; otherwise the
     * pending request is dropped. Every result is also passed on to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and indicator buttons by view id. Play hands this playlist to the
     * service and starts at its current index, or 0 without a playlist, and logs an analytics
     * event. Pause and stop are sent to the service whatever it is playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24832");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this playlist. Otherwise the
                // playlist's own index moves and the list redraws without starting playback, and
                // with no playlist at all a toast reports it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF. Each tap advances OFF to ONE_TRACK, then
                // ALL_TRACKS, then back to OFF, with a toast naming the new mode.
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
     * The menu item's id is the row index and its group id the action. An id of -1 marks items not
     * built by onCreateItemContextMenu and goes to the base class, as does any unknown group.
     * Handled groups return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextMenuIndex = item.getItemId();
        if (contextMenuIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Group 6 starts a track-info lookup: the item is remembered and dialog 3 shown, and its
        // onPrepareDialog starts the matching task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(contextMenuIndex);
                if (selectedItem != null) {
                    trackInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent serviceIntent;
        AudioItem selectedItem;
        String shareMessage;

        switch (groupId) {
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound. On Android
            // 6 and later the write-settings grant is obtained first, then
            // requestRingtonePermission handles the storage permission.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, contextMenuIndex);
                    } else {
                        requestWriteSettingsPermission(1, contextMenuIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, contextMenuIndex);
                    } else {
                        requestWriteSettingsPermission(2, contextMenuIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, contextMenuIndex);
                    } else {
                        requestWriteSettingsPermission(3, contextMenuIndex);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        selectedItem = playlist.getItem(contextMenuIndex);

                        if (selectedItem != null) {
                            // The share text is built from the selected row, not from what is
                            // playing; an empty result is replaced by a message naming the app.
                            shareMessage = buildListeningToLabel(selectedItem);

                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, shareTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
                if (playlist == null) {
                    break;
                }

                selectedItem = playlist.getItem(contextMenuIndex);

                if (selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
                    break;
                }

                // A fresh request code keeps this play intent from being merged with an earlier
                // one for another track.
                int requestCode = RequestCodes.next();

                PendingIntent playIntent = createPlayPendingIntent(
                        this,
                        playlist,
                        contextMenuIndex,
                        selectedItem.title,
                        requestCode
                );

                // If no PendingIntent could be made, the action ends with a toast and nothing is
                // downloaded.
                if (playIntent == null) {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                    ).show();

                    break;
                }

                // When bound, the cache service starts the download and is given the play intent
                // for autoplay. When not bound, the same request goes out as a DOWNLOAD action
                // intent with AUTOPLAY true, which also starts the service.
                if (audioCacheService != null) {
                    audioCacheService.startDownloadWithAutoplay(
                            selectedItem.uri,
                            false,
                            true,
                            playIntent
                    );
                } else {
                    serviceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            selectedItem.uri
                    );

                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                            true
                    );

                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                            playIntent
                    );

                    startService(serviceIntent);
                }



                // The play event is logged whether the download went through the bound service or
                // through an intent.
                Analytics.logEvent("Podcast",
                        "Play",
                        "Podcast24832"
                );
                break;

            case 12:
                if (playlist == null) {
                    break;
                }

                selectedItem = playlist.getItem(contextMenuIndex);

                if (selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
                    break;
                }

                // A plain download uses the same DOWNLOAD intent with AUTOPLAY false when the
                // cache service is not bound, or a direct call when it is.
                if (audioCacheService == null) {
                    serviceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            selectedItem.uri
                    );

                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                            false
                    );

                    startService(serviceIntent);
                } else {
                    audioCacheService.startDownload(selectedItem.uri, false);
                }

                break;

            case 13:
                // Cancel needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(contextMenuIndex);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;

            case 14:
            case 15:
                // Stream and play both go through playTrack, which resumes from saved progress.
                playTrack(contextMenuIndex);



                Analytics.logEvent("Podcast",
                        "Play",
                        "Podcast24832"
                );
                break;

            case 16:
                // Pause and stop act only when the row is the service's current track of this
                // playlist; the service is then marked active and the matching action intent sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.playerType = 2;

                    audioService.setActive(true);

                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }

                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.playerType = 2;

                    audioService.setActive(true);

                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }

                break;

            case 18:
                // For the service's current track, rewind seeks to 0 and zeroes the saved
                // progress. For any other row it only zeroes the saved progress, which needs the
                // bound cache service. The list redraws when either happened.
                if (audioService != null && playlist != null) {
                    boolean changedCurrentPlaylist = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.playerType = 2;

                        audioService.setActive(true);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(
                                            contextMenuIndex
                                    ),
                                    0
                            );
                        }

                        changedCurrentPlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(contextMenuIndex), 0);

                        changedCurrentPlaylist = true;
                    }

                    if (changedCurrentPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:
                // Delete goes to the bound cache service, or as a DELETE action intent when it is
                // not bound; the DELETED broadcast then shows a toast.
                if (playlist == null) {
                    break;
                }

                selectedItem = playlist.getItem(contextMenuIndex);

                if (selectedItem == null) {
                    break;
                }

                if (audioCacheService == null) {
                    serviceIntent = new Intent(
                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );

                    serviceIntent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                            selectedItem.uri
                    );

                    startService(serviceIntent);
                } else {
                    audioCacheService.deleteItem(selectedItem.uri);
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores state from a recreation, reads the auto-play request and starts
     * getting a playlist. When the manager is idle, an expandable playlist is loaded from its JSON
     * file, while a plain one is built from the resource arrays and shown at once. When the
     * manager is busy, a fresh start only recomputes the flags and shows the spinner during an
     * expansion. The result arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24832_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoNeedsUpdate;

        if (savedInstanceState != null) {
            // Track info needs rebuilding when dialog 2 was showing or a lookup was pending.
            trackInfoNeedsUpdate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoNeedsUpdate;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfoNeedsUpdate = true;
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

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoNeedsUpdate = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is switched off on every creation, so only an explicit
        // AutoPlayTrack extra can start playback from here.
        autoPlayFirst = false;

        // Checking the manager first avoids starting a second load or expansion while one is in
        // progress.
        if (!Podcast24832_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24832_track_types, R.array.Podcast24832_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Normally a saved playlist up to a day old is requested; with track info on
                // screen or pending, the limit is 0.
                loadPlaylist(!showingTrackInfo && !trackInfoNeedsUpdate ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Podcast24832/podcast_playlist_407387_214224_24832";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24832_track_files, R.array.Podcast24832_track_titles, R.array.Podcast24832_track_descriptions, R.array.Podcast24832_track_types);

                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;

                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832_Episode";

                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // After a recreation the restored flags are kept; on a fresh start they are recomputed
            // from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24832_track_types, R.array.Podcast24832_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Podcast24832_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded, or -1 if no display was returned.
        int rotation = -1;

        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        displayRotation = rotation;
    }

    /**
     * Dialog 2 shows track info in trackInfoView, and OK or cancel only clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog shown while a lookup runs. Cancelling it
     * cancels the task and removes the dialog, so the dialog is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(
                                R.layout.audio_track_info,
                                null
                        );

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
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
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(3);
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
     * The share item is pinned as an always-visible action with its icon, or removed when
     * showShareAction is false. The refresh item stays only when needRefreshAction is set, and a
     * spinner request made before the menu existed is replayed now.
     */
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

            if (startProgressWhenActionReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The metadata task is cancelled with interruption allowed, and the pending item and the
     * service reference are dropped.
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
     * goto_current_track opens the episode screen for the service's current track when the service
     * plays this playlist, else shows no_current_track. The repeat items set the mode without a
     * toast and report unhandled when there is no playlist. Shuffle items and unknown ids are
     * unhandled and go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Intent activityIntent;
        String shareMessage;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (isPlaying && currentTrackIndex != -1) {
                        activityIntent = new Intent(this, Podcast24832_Episode.class);
                        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activityIntent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast24832_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(activityIntent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                activityIntent = new Intent(this, PodcastPreferences.class);
                startActivity(activityIntent);
                break;
            case R.id.refresh:
                // The position is saved first because expansion replaces the list, and the
                // refreshList that follows restores the saved row.
                saveListPosition();

                expandPlaylist();



                Analytics.logEvent("Podcast", "Refresh", "Podcast24832");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share prefers the service's now-playing text while the service is active,
                // skipping empty text and the no_track string, then appends the current item's URI
                // after a space. Without an active service it uses the label of the playlist's
                // current item; an empty result becomes a message naming the app.
                shareMessage = "";

                if (audioService != null && audioService.isActive()) {
                    String playerStatus = audioService.getNowPlayingText();

                    if (playerStatus != null && playerStatus.length() > 0 && !playerStatus.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, playerStatus);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildListeningToLabel(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, shareTrackIndex));
                }

                activityIntent = new Intent(Intent.ACTION_SEND);
                activityIntent.setType("text/plain");
                activityIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(activityIntent);
                break;
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and playlist state are saved on every pause, before the activity may be
     * stopped or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For dialog 2 the stored fields are copied into the views; for dialog 3 the lookup is
     * started. Each showDialog call runs this again, so every showing of dialog 3 starts a new
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String titleText = trackInfoTitle;

                    // An empty or missing title shows track_has_no_title instead.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(titleText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);

                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // A section's heading, divider line and text are hidden together when its text is
                // null or empty, and shown together otherwise. The same rule repeats below for
                // album, year, server data and description.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);

                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it applies after the dialog's views have
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // The lookup depends on the item's kind. Live streams query stream metadata unless the
            // URI is the last one that failed, assets are read through a file descriptor, and
            // anything else uses the remote task. Each listener ends in showTrackInfo, which
            // removes this progress dialog.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    // A null result marks the stream's URI so the next request for
                                    // it skips the query.
                                    lastBadHtml = audioItem.uri;
                                }

                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(listener);

                        trackInfoTask = metadataTask;

                        metadataTask.execute(audioItem.uri);
                        return;
                    }

                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                trackInfoItem = audioItem;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfo(audioItem, trackInfo);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    trackInfoTask = assetTask;

                    try {
                        String filePath = audioItem.uri;
                        // The asset path is the playlist folder, "/", then the item URI, or the
                        // URI alone when the folder is null or empty. For example, folder
                        // "Podcast24832" and URI "ep1.mp3" give "Podcast24832/ep1.mp3".
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        String assetPath = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + filePath : filePath;

                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and the
                        // progress dialog removed through a post, so the removal runs after the
                        // current showDialog call has returned.
                        e.printStackTrace();

                        trackInfoTask = null;

                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);

                trackInfoTask = remoteTask;

                remoteTask.execute(audioItem.uri);
                return;
            }

            // With no item to look up, the progress dialog is removed the same way.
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

    /**
     * goto_current_track is visible only when the service plays this playlist and the playlist has
     * a current index. supportInvalidateOptionsMenu after a connection or a playlist change makes
     * this run again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean result = false;

            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (isPlaying && currentTrackIndex != -1) {
                    result = true;
                }
            }

            menuItem.setVisible(result);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestRingtonePermission. A first result of 0 is
     * PERMISSION_GRANTED, and the stored track index is used because this callback does not carry
     * one. Afterwards the pending request is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Runs when the activity returns after being stopped, and only for an expandable playlist. If
     * the manager's saved status is EXPANDED, the playlist is expanded again from its source; if
     * it is SAVED, it is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24832_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the instance is being carried across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate reads back: the pending lookup item, the failed-stream URI,
     * the track-info texts and scroll offset, the refresh flags and the status text. While the
     * dialog is showing, the scroll offset is taken from the live view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is already bound or binding. The cache
     * service is started and then bound with BIND_IMPORTANT; when it is already connected, its
     * cache files are selected and merged again. Each receiver is created and registered with the
     * local broadcast manager only when its field is null, and onStop clears the fields, so each
     * start registers fresh receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;

            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(serviceIntent);

            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);

        } else if (cacheConnected && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.loadAndMerge("Podcast24832_cache.dat");
        }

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

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter
                );
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the sync, unbinds both services and
     * unregisters every receiver. The adapter is detached from the cache before the cache service
     * is asked to save, so rows stop reading it. Services started with startService keep running
     * after the unbind, so playback can continue.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding; an expansion started
        // by expandPlaylist saves on its own.
        if (playlistExpandable && !Podcast24832_PlaylistManager.isSavingOrExpanding(this)) {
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

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // The save is requested before unbinding, while audioCacheService may still be set; it is
        // null here if the bind never completed.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (cacheConnected) {
            unbindService(cacheConnection);

            cacheConnected = false;
            cacheBinding = false;

            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);

            audioCacheReceiver = null;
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
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService;
     * onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, when it has one, with repeat off and the shuffle mode from getShuffleMode; then
     * they sync it to the service, redraw the list and refresh the menu. NOT_LOADED starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is computed before the playlist is replaced. It is true when the service
                // is bound and holds either no playlist or the same one as the old playlist here.
                // Example: the service holds another podcast's playlist, so playNow is false and
                // the new playlist is not handed over here.
                boolean playNow = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Podcast24832_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Podcast24832.this, playlist);
                    refreshList();
                    // The loaded playlist is written back to the JSON file straight away.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Podcast24832_PlaylistManager.getCurrentPlaylist();

                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Podcast24832.this, playlist);
                    refreshList();
                    // Unlike the LOADED path there is no save here, because the EXPAND request
                    // asked the manager to save after expanding; the spinner is hidden afterwards.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                hideRefreshIndicator();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24832.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this point; SAVED and any other action do nothing. The status
                // extra is turned into a PlaylistStatus by name, and valueOf throws
                // IllegalArgumentException for a name that is no constant. Only ERROR_EXPANDING
                // hides the spinner.
                statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus intentStatus = PlaylistStatus.valueOf(statusString);

                    switch (intentStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. A status change redraws the list, and a deletion of one of
     * this playlist's URIs shows a toast. A LOADED broadcast for either cache file this activity
     * selected starts a new sync and redraws. An ERROR with a message shows it, and CANCELLED is
     * ignored.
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
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast24832.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                if (filename != null && (
                        filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast24832_cache.dat")
                )) {
                    cacheSyncTask = new CacheSyncTask();

                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24832.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts, but only while the service plays this playlist. A state
     * change redraws the list, a position change moves the seek bar and time label when the seek
     * bar exists, and an error message becomes the status text. Now-playing and track-change
     * broadcasts take no action.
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }

                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                // A null message leaves the status text unchanged.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and reads the activity's fields directly, except the cache
         * service, which it reads once at the start, checking cancellation before each item. Items
         * whose file is marked available but missing become unavailable. DOWNLOADED items that
         * are not available become available if the file
         * exists, or are reset to NONE otherwise. The return value says whether anything changed,
         * so the list is redrawn only then.
         */
        @Override
        protected Boolean doInBackground(Void[] params) {
            AudioCacheService audioCacheService = Podcast24832.this.audioCacheService;
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // Storage state is read once per run; while storage is unmounted, every file
                // counts as missing.
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean resumeDownloads = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean syncPlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row counts as the playing track.
                    AudioItem playingTrack = syncPlaylistMatches ? audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = playlist.size();

                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            boolean downloadFileExists;

                            String uri = item.uri;
                            boolean itemIsPlayingTrack = item.isSameAs(playingTrack);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                CacheItem.CacheStatus status;
                                if (cacheItem.available) {
                                    // A file counts as present only with storage mounted, a
                                    // non-empty file name, and an existing file at the path the
                                    // cache service gives for that name.
                                    downloadFileExists = storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!downloadFileExists) {
                                        changed = true;
                                        audioCacheService.setAvailable(uri, false);
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    downloadFileExists = storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    // A DOWNLOADED item marked unavailable becomes available again
                                    // when its file is back; otherwise its status drops to NONE.
                                    // Either way the row has changed.
                                    changed = true;
                                    if (downloadFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                status = cacheItem.status;

                                // QUEUED downloads restart only while downloads are allowed, and
                                // only for remote items that are not live streams.
                                if (resumeDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!syncPlaylistMatches || !itemIsPlayingTrack)) {
                                    // A PLAYING or STREAMING mark on a row that is no longer the
                                    // service's current track of this playlist becomes STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status then follows the player: PLAYING for
                            // local playback, STREAMING while streaming, PAUSED when paused. Each
                            // of these sets changed, so the list redraws after every run in which
                            // the service plays or pauses this playlist.
                            if (syncPlaylistMatches && itemIsPlayingTrack) {
                                if (audioService.isPlaying()) {
                                    if (!audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file availability is reconciled and
                    // play-state marks are left as they are.
                    int playlistSize = playlist.size();

                    for (int index = 0; index < playlistSize; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            boolean downloadFileExists;

                            String uri = track.uri;

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.available) {
                                    downloadFileExists = storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (!downloadFileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    downloadFileExists = storageMounted && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists();

                                    if (downloadFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // The list redraws only when something changed, the task was not cancelled and the
            // list still exists.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
