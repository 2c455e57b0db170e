/*
 * Shows one podcast's episode list and drives playback, downloads and track-info lookups for it
 * through an audio service and a cache service. The playlist is either built at once from resource
 * arrays or obtained from a playlist-manager service that loads, expands and saves it as JSON; the
 * manager's results come back as local broadcasts, and the inner receivers then replace the
 * playlist field, push it into the audio service and redraw the list. onStart binds the services
 * and registers four receivers, and onStop saves the playlist, unbinds both services and
 * unregisters them. Context-menu entries carry the row index as item id and an action code as
 * group id, which onContextItemSelected dispatches on. A background CacheRefreshTask reconciles
 * the cache service's records with files on storage and with the current playback state.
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
 * The activity itself listens for transport button clicks, row taps, row context menus and the
 * adapter's callbacks, so PlaylistAdapter is constructed with this in each of those roles.
 */
public class Podcast39667 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Shared by all instances; when false the context menu offers no download entries, though
     * cancel, stream and transport entries can still appear.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so one gate serves every instance of this screen; shouldShowAds asks it whether ads
     * may show.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Last text put into the track title view by showStatusText; saved under StatusText and shown
     * again in onCreate after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest cache reconciliation task; each service connection or cache LOADED broadcast replaces
     * it with a fresh one, and onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * View inflated for track info dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, set by showTrackInfo, saved by onSaveInstanceState and
     * read back in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows; set before showDialog(3) and
     * cleared when the result arrives, the fetch fails or the dialog is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch, held so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed; isNewHtml compares against it so that
     * stream is not fetched again, and it is kept across recreation. Volatile, so a write made on
     * another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True between the cache service's onServiceConnected and onStop's unbind or a disconnect; the
     * pending flag keeps onStart from binding a second time before the connection arrives.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    /**
     * Whether the resource arrays describe a playlist the manager must expand; it decides between
     * going through the manager (load, expand, save) and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept so its action view can be expanded as a progress spinner and
     * collapsed again; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner start was asked for before the menu existed; onCreateOptionsMenu starts
     * it then, and the flag survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshAvailable;
    /**
     * True while the track info dialog is open; cleared by its OK and cancel handlers.
     */
    boolean trackInfoShowing;

    /**
     * List shown in the recycler view; replaced when the manager reports a load or expansion, or
     * by the service's own instance when the service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheSnapshot cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last reported position percent; reports of -1 do not overwrite it.
     */
    private int lastProgressPercent;
    /**
     * Passed to AppUtils.getAppName for the share-text fallback.
     */
    int nowPlayingIndex;
    /**
     * Code of a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm) and the row it
     * is for, or -1 for none. Both are kept while the rationale dialog, the write-settings screen
     * or the permission prompt is open, and are reset once the request ends.
     */
    private int permissionRequestCode;
    private int pendingItemIndex;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayMode playerType;
    /**
     * One toast is reused so repeated repeat-mode messages replace each other instead of queueing.
     */
    private Toast toast;
    private int unusedMarkerA;
    private int unusedMarkerB;
    /**
     * Active is true only while connected; pending covers the gap between bindService and
     * onServiceConnected so onStart and playTrack do not bind twice.
     */
    private boolean audioServiceBindActive;
    private boolean audioServiceBindPending;
    /**
     * Feature switches: the ringtone, notification and alarm actions in onContextItemSelected do
     * nothing while false, and the share entries depend on shareEnabled and shareMenuVisible.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Current phase of the time-view blink, flipped on each blinker tick.
     */
    private boolean visibilityToggle;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Row to play as soon as possible, from the launching intent's AutoPlayTrack extra; -1 means
     * none, and it is cleared once used.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Toggles the current-time view between visible and invisible each time BlinkTimer fires it.
     */
    private BlinkTimer visibilityBlinker;
    /**
     * Polls the audio service for the playback position while playing.
     */
    private Runnable progressUpdater;

    public Podcast39667() {
        // In the index and code fields, -1 means none.
        this.nowPlayingIndex = -1;
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.unusedMarkerA = -536870913;
        this.unusedMarkerB = -536870913;
        this.audioServiceBindActive = false;
        this.audioServiceBindPending = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuVisible = true;
        this.visibilityToggle = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;

        // Connection to AudioService. On connect it reconciles playlists: an empty service gets
        // this screen's list, while a service already holding the same playlist donates its
        // instance, which carries its current index and state, to this screen and the adapter. A
        // service holding a different playlist is left untouched.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder hands out the service through its serviceRef field.
                Podcast39667.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Podcast39667.this.audioServiceBindActive = true;
                // Without a loaded playlist nothing is synced here; the playlist receiver syncs
                // the list once it arrives.
                if (Podcast39667.this.playlist != null && Podcast39667.this.audioService != null) {
                    final Playlist playlist = Podcast39667.this.audioService.getPlaylist();
                    // An empty or missing service list is filled with this screen's list and the
                    // service is activated.
                    if (playlist == null || playlist.size() == 0) {
                        Podcast39667.this.audioService.setPlaylist(Podcast39667.this.playlist);
                        // The same player type 2 is set wherever this screen hands the service a
                        // list.
                        Podcast39667.this.audioService.playerType = 2;
                        Podcast39667.this.audioService.setActive(true);
                    }
                    else if (Podcast39667.this.playlist.isSamePlaylist(playlist)) {
                        Podcast39667.this.playlist = playlist;
                        Podcast39667.this.audioService.playerType = 2;
                        Podcast39667.this.audioService.setActive(true);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast39667.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // The cache reconciliation reruns now that the service's current item is
                    // known.
                    Podcast39667.this.cacheRefreshTask = Podcast39667.this.new CacheRefreshTask();
                    if (Podcast39667.this.cacheRefreshTask != null) {
                        Podcast39667.this.cacheRefreshTask.execute();
                    }
                    // An auto-play request from the intent wins over a pending refresh start; in
                    // both paths both requests are cleared so neither fires again.
                    if (Podcast39667.this.autoPlayTrack >= 0) {
                        Podcast39667.this.playTrack(Podcast39667.this.autoPlayTrack);
                        Podcast39667.this.autoPlayTrack = -1;
                        Podcast39667.this.refreshPending = false;
                    }
                    else if (Podcast39667.this.refreshPending) {
                        Podcast39667.this.playTrack(0);
                        Podcast39667.this.refreshPending = false;
                    }
                }
                // Menu items such as go-to-current-track depend on the service, so the menu is
                // rebuilt.
                Podcast39667.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Podcast39667.this.audioServiceBindActive = false;
            }
        };

        // Connection to AudioCacheService; once connected, the service is handed to the adapter so
        // rows can show their download status.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast39667.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Podcast39667.this.cacheServiceBound = true;
                // Selects the shared cache file and then loads and merges this screen's own file;
                // onStart repeats the same pair when the service is already bound, and a LOADED
                // broadcast for either name reruns the reconciliation.
                Podcast39667.this.audioCacheService.selectCache("audio_cache.dat");
                Podcast39667.this.audioCacheService.loadAndMerge("Podcast39667_cache.dat");
                // The audio service is marked active when it holds this screen's playlist.
                if (Podcast39667.this.audioService != null && Podcast39667.this.playlist != null
                        && Podcast39667.this.playlist.isSamePlaylist(Podcast39667.this.audioService.getPlaylist())) {
                    Podcast39667.this.audioService.setActive(true);
                }
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast39667.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCache(Podcast39667.this.audioCacheService);
                }
                // Reconciles cache records with storage now that the cache service is reachable.
                Podcast39667.this.cacheRefreshTask = Podcast39667.this.new CacheRefreshTask();
                if (Podcast39667.this.cacheRefreshTask != null) {
                    Podcast39667.this.cacheRefreshTask.execute();
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // The adapter loses the cache so rows stop reading a disconnected service.
                Podcast39667.this.cacheServiceBound = false;
                Podcast39667.this.cacheStatus = null;
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast39667.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCache((CacheSnapshot) null);
                }
            }
        };
        this.visibilityBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the time view's visibility, producing a blink; nothing happens
                // before the view is found.
                if (Podcast39667.this.currentTimeView != null) {
                    Podcast39667.this.currentTimeView.setVisibility(Podcast39667.this.visibilityToggle ? View.VISIBLE : View.INVISIBLE);
                    Podcast39667.this.visibilityToggle = !Podcast39667.this.visibilityToggle;
                }
            }
        });

        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Stops when the service or seek bar is gone; otherwise it reschedules itself
                // every 1000 ms while the service plays, so it ends after the first tick once
                // playback stops.
                if (Podcast39667.this.audioService != null) {
                    if (Podcast39667.this.seekBar != null) {
                        final int position = Podcast39667.this.audioService.getPosition();
                        // When getPosition returns -1 the bar still receives -1, but the time text
                        // reads 0:00 instead of a formatted value.
                        if (position != -1) {
                            Podcast39667.this.seekBar.setProgress(position);
                            if (Podcast39667.this.currentTimeView == null) {
                                // Looked up lazily, since the view may not exist when the runnable
                                // is created.
                                Podcast39667.this.currentTimeView = (TextView) Podcast39667.this.findViewById(R.id.time_current);
                            }
                            if (Podcast39667.this.currentTimeView != null) {
                                Podcast39667.this.currentTimeView.setText(TimeFormatter.format(position));
                            }
                        }
                        else {
                            Podcast39667.this.seekBar.setProgress(position);
                            if (Podcast39667.this.currentTimeView == null) {
                                Podcast39667.this.currentTimeView = (TextView) Podcast39667.this.findViewById(R.id.time_current);
                            }
                            if (Podcast39667.this.currentTimeView != null) {
                                Podcast39667.this.currentTimeView.setText("0:00");
                            }
                        }
                        if (Podcast39667.this.audioService.isPlaying()) {
                            Podcast39667.this.seekBar.postDelayed(Podcast39667.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Collapsing the refresh item's action view ends the spinner; the deferred-start flag is
     * cleared too so onCreateOptionsMenu does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Asks the manager service to write the current list to Podcast39667_playlist.json, the file
     * loadPlaylist and the play intent's load intent name. The list travels through the manager's
     * static current-playlist slot, not the intent, so it is set before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.action.SAVE", null, this, Podcast39667_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39667_playlist.json");
        Podcast39667_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * pendingRequestCode must differ between calls. PendingIntents that differ only in their
     * extras are otherwise treated as the same one, and the later track index would not be kept.
     * The caller takes a fresh code from RequestCodes.next().
     */
    static PendingIntent getPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String itemTitle, final int pendingRequestCode) {
        // Returns a service PendingIntent; onContextItemSelected treats a null result as failure
        // to reach the audio service.
        return PendingIntent.getService(context, pendingRequestCode, buildPlayIntent(context, playlist, trackIndex, itemTitle), 0);
    }

    /**
     * Builds the service intent that plays trackIndex of this screen's playlist. The title extra is
     * added only when it is non-empty. A PendingIntent that loads the playlist from
     * "Podcast39667_playlist.json" is attached for the service to use.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String itemTitle) {
        // Extras: track index, player type 2, an optional playlist id and title, the manager's
        // action prefix, and a PendingIntent that loads the saved playlist.
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            // Without a playlist the id is omitted, but the load intent is still attached.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39667_PlaylistManager.getActionPrefix());
        if (itemTitle != null && !itemTitle.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", itemTitle);
        }
        final Intent loadIntent = Podcast39667_PlaylistManager.createLoadIntent(context, "Podcast39667_playlist.json");
        // The load PendingIntent takes its own fresh request code so it never matches the play
        // PendingIntent.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for an item: title, then any of artist, album and formatted date in
     * parentheses, then the uri, all wrapped in the listening_to string. With only artist A and
     * date d present the summary is Title (A, d) <uri>; with only the date, Title (d) <uri>; with
     * none, Title <uri>. An untitled item gives just its uri, and a null item or one without title
     * and uri gives an empty argument.
     */
    private String describeNowPlaying(final AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            final String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String summary = audioItem.title;
                final String itemArtist = audioItem.artist;
                final String itemAlbum = audioItem.album;
                final String itemDate = audioItem.date;
                // Artist, album and date each count only when non-null and non-empty.
                final boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                final boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                final boolean hasDate = itemDate != null && itemDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String withDetails = summary + " (";
                    if (hasArtist) {
                        String withArtist = withDetails + itemArtist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + itemAlbum;
                        }
                        if (hasDate) {
                            // Dates go through DateParser and are shown by DateUtils as an
                            // abbreviated date without time.
                            final Date parsedDate = DateParser.parse(itemDate);
                            final StringBuilder builder = new StringBuilder().append(withArtist).append(", ");
                            withDetails = builder.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                        }
                        else {
                            withDetails = withArtist;
                        }
                    }
                    else if (hasAlbum) {
                        withDetails += itemAlbum;
                        if (hasDate) {
                            final Date parsedDate = DateParser.parse(itemDate);
                            final StringBuilder builder = new StringBuilder().append(withDetails).append(", ");
                            withDetails = builder.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                        }
                    }
                    else if (hasDate) {
                        final Date parsedDate = DateParser.parse(itemDate);
                        final StringBuilder builder = new StringBuilder().append(withDetails);
                        withDetails = builder.append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                    }
                    // Closes the parenthesis opened above, giving for example Title (Artist,
                    // Album, d).
                    summary = withDetails + ")";
                }
                // The summary holds at least the non-empty title here, so a space always separates
                // it from the uri.
                trackText = ((summary.length() > 0) ? (summary + " ") : summary) + audioItem.uri;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager. Callers pass 86400000 (24 × 60 ×
     * 60 × 1000, one day).
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Results come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts; the receiver
        // answers the latter by starting an expansion.
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.action.LOAD", null, this, Podcast39667_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39667_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, so callers tell them apart by which: -1 is the positive
     * button and any other value counts as a refusal. Back or an outside touch goes to
     * onCancelListener instead.
     */
    private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Ends an info fetch: clears the task and item, then on the main thread swaps progress dialog
     * 3 for info dialog 2. Stream statistics appear only for a non-empty TrackInfo2; null or the
     * empty instance shows just the item's title and description. Artist, album and year are
     * emptied, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast39667.this.removeDialog(3);
                    String shoutcastInfo;
                    // The test against TrackInfo2.empty() compares references, not contents.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        final String property = System.getProperty("line.separator");
                        // A song title is appended after a blank line: the station title, two line
                        // separators, then the song.
                        Podcast39667.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                                ? item.title + property + property + trackInfo.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcastInfo = new StringBuilder()
                                .append(Podcast39667.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                                .append(Podcast39667.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(property)
                                .append(Podcast39667.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(property)
                                .append(Podcast39667.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(property)
                                .append(Podcast39667.this.getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
                    }
                    else {
                        Podcast39667.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Podcast39667.this.trackInfoShoutcast = shoutcastInfo;
                    Podcast39667.this.trackInfoArtist = "";
                    Podcast39667.this.trackInfoAlbum = "";
                    Podcast39667.this.trackInfoYear = "";
                    Podcast39667.this.trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    Podcast39667.this.trackInfoScrollY = 0;
                    Podcast39667.this.trackInfoShowing = true;
                    Podcast39667.this.showDialog(2);
                    Podcast39667.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, stores its enum name under
     * REPEAT_MODE, and shows message in the shared toast when it is non-empty. commit writes
     * synchronously before returning.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * True for a non-null uri other than the last one whose fetch failed; null never counts as
     * new.
     */
    private boolean isNewHtml(final String htmlUri) {
        return htmlUri != null && !htmlUri.equals(this.lastBadHtml);
    }

    // True when the cached file for the given name is present on storage.
    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // path comes from the service and the file is checked.
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Second step of the set-as-sound chain. Records the request so the permission result can
     * resume it. If storage writing is already granted it runs setAsSound at once and clears the
     * request; otherwise it asks, through a rationale dialog first when the platform suggests one,
     * and a refusal or cancel clears the request.
     */
    private void checkStoragePermission(final int permissionRequestCode, final int pendingItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                // The permission request code is the set-as-sound code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Podcast39667.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast39667.this.permissionRequestCode);
                                break;
                            }
                            default: {
                                Podcast39667.this.permissionRequestCode = -1;
                                Podcast39667.this.pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast39667.this.permissionRequestCode = -1;
                        Podcast39667.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            return;
        }
        // Codes 1, 2 and 3 become sound types 1, 2 and 4; other codes do nothing.
        switch (permissionRequestCode) {
            case 1: {
                this.setAsSound(pendingItemIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(pendingItemIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(pendingItemIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Stores the text for saving and shows it in the track title view, which is looked up once and
     * cached until playTrack or onStop clears it.
     */
    private void showStatusText(final String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track if it is the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service has no list the new
        // one is handed over directly; if its list matches this.playlist the index remapping is
        // skipped; a service list that is not the same playlist makes the method return without
        // touching the service.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current track when the new list holds the same item at
                    // that index; otherwise the new list is searched for the service's current
                    // item, first by item, then by uri. Example: the service is on index 3 playing
                    // X and X sits at 5 in the new list; the check at 3 fails, indexOf returns 5,
                    // and the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows and the context menu see it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Write-settings step of the set-as-sound chain, used when the grant is missing: explains why,
     * then opens the system screen for this package with request code 50, which onActivityResult
     * handles. A refusal or cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        Podcast39667.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Podcast39667.this.permissionRequestCode = -1;
                        Podcast39667.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Podcast39667.this.permissionRequestCode = -1;
                Podcast39667.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * itemIndex is a playlist index and soundType a sound type (1, 2 or 4, see getSoundTypeName). Checks run in
     * this order: external storage, playlist, valid index, not a live stream, and for ringtones
     * only, telephony. SetRingtoneService does the work, and its result comes back as a broadcast
     * to SetRingtoneReceiver.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        // Each failed check shows a long toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An invalid index leaves item null and ends in the could-not-get-item toast.
        if (this.playlist.isValidIndex(itemIndex)) {
            item = this.playlist.getItem(itemIndex);
        }
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only ringtones (type 1) need telephony; notification and alarm sounds are allowed
            // without it.
            if (!this.hasTelephony() && soundType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
            // The playlist folder is sent along with the item and the sound type.
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays row itemIndex: moves the list's cursor, hands the whole list to the service and sends
     * its play action with the index. A saved cache position of 0 or more is sent as SEEK_TO so
     * playback resumes there.
     */
    private void playTrack(final int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        // The item comes from the adapter, so a row the adapter does not hold plays nothing,
        // although the list's cursor has already moved.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(itemIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", itemIndex);
            if (this.audioCacheService != null) {
                final int position = this.audioCacheService.getProgress(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                }
            }
            // startService delivers the play command; binding afterwards, only when not yet
            // connected, makes onServiceConnected run and set up the screen.
            this.startService(intent);
            // Forces the title view to be looked up again on next use.
            this.trackTitleView = null;
            if (!this.audioServiceBindActive) {
                this.audioServiceBindPending = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name; any other value throws
     * IllegalArgumentException. The default branch is listed first, but Java still matches cases
     * by value.
     */
    private String getSoundTypeName(final int soundType) {
        int nameResId = 0;
        switch (soundType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(nameResId);
    }

    private void expandPlaylist() {
        // Starts a fresh expansion: a template playlist with path, manual source, playback order,
        // repeat off and episode class goes through the manager's static slot, and the ids of the
        // file, title, description and type arrays go in the intent along with
        // SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops
        // the spinner started here.
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast39667_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Podcast39667/podcast_playlist_407387_214224_39667";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667_Episode";
        Podcast39667_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39667_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39667_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39667_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39667_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39667_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current list: creates the adapter on first use, otherwise gives it the new list
     * and any bound cache, then restores the saved scroll position. A pending auto-play or refresh
     * start runs only when the service is stopped, or paused on a different list, so a track
     * paused on this list is not replaced. Example: autoPlayTrack 4 with the service paused on
     * this list clears the request without playing.
     */
    private void refreshList() {
        // Before the view exists nothing happens and any pending request waits.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast39667));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    playlistAdapter.setCache(this.audioCacheService);
                }
            }
        }
        this.restoreScrollPosition();
        // Without a list or a service both requests stay pending; onServiceConnected handles them
        // on connect.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // No auto-play and no pending refresh: refreshPending stays as it is and the
                // method ends.
                if (!this.refreshPending) {
                    return;
                }
                final boolean isSameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(0);
                }
            }
            this.refreshPending = false;
        }
    }

    /**
     * Supplies the shuffle mode stamped on playlists built in expandPlaylist and onCreate and on
     * lists adopted by the playlist receiver.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Scrolls to the row index saved under listIndex in this activity's private preferences,
        // or row 0 when none was saved.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int savedIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Saves the first fully visible row as listIndex, using 0 when no row is fully visible,
        // together with the list's playback state name and current index. Runs on pause and before
        // a manual refresh so the list comes back at the same place.
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True when the bound service holds this screen's playlist; prev, next, the context-menu
        // refresh and the audio receiver use it to decide whether to act on the service.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android 6 there is no separate write-settings grant, so it counts as held.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        // A phone type of 0 (PHONE_TYPE_NONE) means no telephony; when no manager is returned the
        // device is treated as having it.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Starts the spinner now if the menu item exists and clears the deferred flag; otherwise
        // sets the flag so onCreateOptionsMenu starts it once the menu is built.
        boolean refreshAnimating = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshAnimating = false;
        }
        this.refreshAnimating = refreshAnimating;
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // Negative indexes are ignored. A row tap opens the episode screen for that index after
        // giving the interstitial ad a chance; the list goes through the manager's static slot and
        // the intent carries only the index.
        if (itemIndex < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast39667_Episode.class);
        // CLEAR_TOP closes screens stacked above an episode screen that is already in the task
        // instead of adding another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", itemIndex);
        Podcast39667_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(final int percent, final int extra) {
        // Keeps the last real percent; -1 reports are ignored.
        if (percent != -1) {
            this.lastProgressPercent = percent;
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int itemIndex) {
        if (this.playlist == null || !this.playlist.isValidIndex(itemIndex)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(itemIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLiveStream() && !this.audioCacheService.hasLocalFile(item.uri)) {
                if (Podcast39667.downloadEnabled) {
                    // canDownload is false while the item is queued, downloading, downloaded or
                    // playing. Example: a streaming item can still be downloaded, but
                    // download-and-play is hidden for it.
                    boolean canDownload = false;
                    if (this.audioCacheService != null) {
                        final CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                        canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canDownload) {
                        if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                if (this.audioCacheService != null && this.audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                boolean canStream = false;
                // Streaming is offered only when the item is not already streaming, downloading,
                // downloaded or playing.
                if (this.audioCacheService != null) {
                    final CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                }
                if (canStream) {
                    contextMenu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
                }
                // Current means the service holds this playlist and this row is its current index.
                final boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                if (isCurrent && this.audioService.isPlaying()) {
                    contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop needs a current row that is playing or paused, and rewind appears for it
                // only past position 0; other rows get rewind when the cache remembers progress
                // above 0.
                if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                final boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
                // This branch reads the list's own playback state, which syncServicePlaylist
                // copies from the service, instead of querying the service.
                final AudioService.PlaybackState state = this.playlist.playbackState;
                // Play is hidden only for the current row while it plays.
                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    contextMenu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        contextMenu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (this.audioService != null && this.audioService.getPosition() > 0) {
                        contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.audioCacheService.getProgress(item.uri) > 0) {
                    contextMenu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache holds a local file for the item.
                if (item != null && this.audioCacheService.hasLocalFile(item.uri)) {
                    contextMenu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is offered for any valid row while sharing is on, whatever its cache state.
        if (this.shareEnabled) {
            contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Podcast39667_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static gate whether ads may show on this screen.
        return Podcast39667.adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // audio_main must contain the recycler view and the ad container that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        // After the base class loads its ads, a banner is placed in contentAdLayout.
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Return from the write-settings screen opened with request 50: if the grant is now held
        // and a request is pending, the storage step follows; otherwise the request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.checkStoragePermission(this.permissionRequestCode, this.pendingItemIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int startIndex;
                // Play starts from the list's current index, or 0 without a list.
                if (this.playlist != null) {
                    startIndex = this.playlist.getCurrentIndex();
                }
                else {
                    startIndex = 0;
                }
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", startIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                this.startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast39667");
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
        }
        else if (id == R.id.indicator_repeat) {
            // A missing list counts as repeat off, so the first tap turns on single-track repeat.
            final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // -1 is not a row index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Download and play: local and live items are ignored. A fresh request code keeps this
            // play PendingIntent apart from earlier ones, and it is handed to the cache service as
            // the autoplay intent, directly or through a DOWNLOAD intent that starts the service
            // when it is not bound.
            case 11: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
                    return true;
                }
                final int requestCode = RequestCodes.next();
                final PendingIntent playPendingIntent = getPlayPendingIntent(this, this.playlist, itemId, selectedItem.title, requestCode);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playPendingIntent);
                }
                else {
                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playPendingIntent);
                    this.startService(intent);
                }
                Analytics.logEvent("Podcast", "Play", "Podcast39667");
                return true;
            }
            // Cases 1 to 3 set the row as ringtone, notification or alarm sound when that feature
            // is on, passing through the write-settings step first when that grant is missing.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // An empty description falls back to the app name.
                            String nowPlaying = this.describeNowPlaying(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.nowPlayingIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Plain download without autoplay, by direct call or by starting the cache service
            // with a DOWNLOAD intent.
            case 12: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem == null || !selectedItem.isRemote() || selectedItem.type.isLiveStream()) {
                    return true;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(selectedItem.uri, false);
                }
                else {
                    final Intent downloadIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                }
                return true;
            }
            case 13: {
                if (this.playlist == null) {
                    return true;
                }
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (this.audioCacheService == null) {
                    return true;
                }
                final AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    this.audioCacheService.cancelDownload(selectedItem.uri);
                }
                return true;
            }
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist == null) {
                    return true;
                }
                final AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteItem(selectedItem.uri);
                    }
                    else {
                        final Intent deleteIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        this.startService(deleteIntent);
                    }
                }
                return true;
            }
            case 16: {
                // Pause and stop act only on the service's current row of this playlist; other
                // rows are ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Rewind: for the current row the player seeks to 0, and the saved cache progress is
            // zeroed so the next playTrack sends SEEK_TO 0. The list is redrawn only when
            // something was reset.
            case 18: {
                if (this.audioService == null || this.playlist == null) {
                    return true;
                }
                boolean progressReset = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 2;
                    this.audioService.setActive(true);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    }
                    progressReset = true;
                }
                else if (this.audioCacheService != null) {
                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                    progressReset = true;
                }
                if (progressReset) {
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Stream and play share playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast39667");
                return true;
            }
            // Track info: stores the row's item and shows progress dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem selectedItem = this.playlist.getItem(itemId);
                    if (selectedItem != null) {
                        this.gettingTrackInfoItem = selectedItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast39667_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A pending fetch item also counts as restoring track info.
            if (this.gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.showStatusText(this.statusText);
            }
            // Refresh flags come from the bundle so a spinner that was running before recreation
            // starts again when the menu is built.
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A launching intent may ask for a row to auto-play; refreshList or the service
            // connection consumes it.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // Starting a second load while the manager is still working, for example after rotation,
        // is avoided here.
        if (!Podcast39667_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39667_track_types, R.array.Podcast39667_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                long maxAgeMillis;
                if (!this.trackInfoShowing && !restoringTrackInfo) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the same template values expandPlaylist uses.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Podcast39667/podcast_playlist_407387_214224_39667";
                final Playlist.PlaylistExpander tracksExpander = playlistExpander.fromResources(this, R.array.Podcast39667_track_files, R.array.Podcast39667_track_titles, R.array.Podcast39667_track_descriptions, R.array.Podcast39667_track_types);
                tracksExpander.source = Playlist.PlaylistSource.MANUAL;
                tracksExpander.shuffleMode = this.getPlaybackOrder();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667_Episode";
                this.playlist = tracksExpander.build();
                this.refreshList();
            }
        }
        else {
            // Only a fresh start recomputes the flags; after recreation they come from the bundle.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39667_track_types, R.array.Podcast39667_track_files);
                this.playlistExpandable = playlistExpandable;
                this.refreshAvailable = playlistExpandable;
            }
            if (Podcast39667_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Podcast39667.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast39667.this.trackInfoShowing = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so a later showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Podcast39667.this.trackInfoTask != null) {
                            Podcast39667.this.trackInfoTask.cancel(true);
                            Podcast39667.this.trackInfoTask = null;
                            Podcast39667.this.gettingTrackInfoItem = null;
                            Podcast39667.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Opens the episode screen for the current track only while the service plays this
                // list with a valid index; otherwise a no-current-track toast.
                if (this.playlist != null && this.audioService != null) {
                    final boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentIndex != -1) {
                        final Intent intent = new Intent(this, Podcast39667_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39667_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39667");
                return true;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode allTracks = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(allTracks, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(off, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    final Playlist.RepeatMode oneTrack = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(oneTrack, null);
                    return true;
                }
                break;
            }
            case R.id.share: {
                // Share text prefers the active service's now-playing text, unless empty or equal
                // to the no_track string, followed by the current item's uri; without an active
                // service it describes the list's current item; an empty result falls back to the
                // app name.
                String shareBody = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareBody = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareBody = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                final String shareText = shareBody.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.nowPlayingIndex)) : shareBody;
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Skipped unless the dialog was opened through showTrackInfo or restored as showing.
            if (!this.trackInfoShowing || this.trackInfoView == null) {
                return;
            }
            final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String trackInfoTitle = this.trackInfoTitle;
                // An empty title shows the track_has_no_title string.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                titleView.setText(trackInfoTitle);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the text is laid out; it restores the
                        // offset saved before recreation, or 0 for a new dialog.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Podcast39667.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3) {
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams fetch station statistics through Downloader unless this uri failed
                // before, in which case the dialog opens without statistics; a failure records the
                // uri in lastBadHtml.
                if (item.type.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        final Downloader.DownloadListener2 shoutcastCallback = new Downloader.DownloadListener2() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 result) {
                                Podcast39667.this.showTrackInfo(item, result);
                            }

                            @Override
                            public final void onError(String uri, int errorCode) {
                                Podcast39667.this.lastBadHtml = item.uri;
                                Podcast39667.this.showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        final Downloader downloader = new Downloader(shoutcastCallback);
                        this.trackInfoTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                // For recorded items both outcomes show the dialog with null info, so only the
                // title and description appear.
                final Downloader.DownloadListener2 metadataCallback = new Downloader.DownloadListener2() {
                    @Override
                    public final void onTrackInfo(TrackInfo2 result) {
                        Podcast39667.this.showTrackInfo(item, null);
                    }

                    @Override
                    public final void onError(String uri, int errorCode) {
                        Podcast39667.this.showTrackInfo(item, null);
                    }
                };
                // Asset items are opened under the playlist folder: folder f and uri a.mp3 give
                // f/a.mp3, while a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(this.getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast39667.this.removeDialog(3);
                                    Podcast39667.this.showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote items go to RemoteInfoTask by uri.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataCallback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }
            // With no item to fetch, the progress dialog is removed through a posted runnable
            // rather than during preparation.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast39667.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            final boolean visible = this.playlist != null && this.audioService != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.getCurrentIndex() != -1;
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Podcast39667_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View trackInfoScroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                this.trackInfoScrollY = trackInfoScroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The play-mode preference is re-read on each start so changes made in preferences apply.
        this.playerType = PodcastPreferences.getPlayMode(this);
        if (!this.audioServiceBindActive && !this.audioServiceBindPending) {
            this.audioServiceBindPending = true;
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBindPending) {
            this.cacheServiceBindPending = true;
            final Intent cacheIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(cacheIntent);
            // Started as well as bound, so the cache service keeps running after onStop unbinds
            // it.
            this.bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast39667_cache.dat");
        }
        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, cacheFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast39667_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        if (this.audioServiceBindActive) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBindActive = false;
            this.audioServiceBindPending = false;
        }
        // The adapter loses the cache before the unbind, so rows stop reading a service that is
        // being released.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache((CacheSnapshot) null);
        }
        // Called before the unbind, while audioCacheService still holds the bound service.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindPending = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * repeat off and the screen's playback order, sync it into the service, redraw and rebuild the
     * menu; only LOADED saves it again and only EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the screen's previous list, before it is
                // replaced: the service is updated only when bound and holding no list or the same
                // playlist.
                if (Podcast39667.this.audioService == null || (Podcast39667.this.audioService.getPlaylist() != null && !Podcast39667.this.audioService.getPlaylist().isSamePlaylist(Podcast39667.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackOrder = Podcast39667.this.getPlaybackOrder();
                final Playlist currentPlaylist = Podcast39667_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen unchanged.
                if (currentPlaylist != null) {
                    Podcast39667.this.playlist = currentPlaylist;
                    Podcast39667.this.playlist.repeatMode = repeatOff;
                    Podcast39667.this.playlist.shuffleMode = playbackOrder;
                    // syncServicePlaylist runs before refreshList so the adopted list already
                    // carries the service's current index and state when rows draw.
                    Podcast39667.this.syncServicePlaylist(Podcast39667.this.playlist);
                    Podcast39667.this.refreshList();
                    // Writes the adopted list, with its reset repeat mode and synced state, back
                    // to the same JSON file.
                    Podcast39667.this.savePlaylist();
                    if (updateService) {
                        Podcast39667.this.audioService.setPlaylist(Podcast39667.this.playlist);
                        Podcast39667.this.audioService.playerType = 2;
                    }
                    Podcast39667.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A NOT_LOADED result starts an expansion instead.
                Podcast39667.this.expandPlaylist();
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast39667.this.audioService == null || (Podcast39667.this.audioService.getPlaylist() != null && !Podcast39667.this.audioService.getPlaylist().isSamePlaylist(Podcast39667.this.playlist))) {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatOff = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackOrder = Podcast39667.this.getPlaybackOrder();
                final Playlist currentPlaylist = Podcast39667_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Podcast39667.this.playlist = currentPlaylist;
                    Podcast39667.this.playlist.repeatMode = repeatOff;
                    Podcast39667.this.playlist.shuffleMode = playbackOrder;
                    Podcast39667.this.syncServicePlaylist(Podcast39667.this.playlist);
                    Podcast39667.this.refreshList();
                    if (updateService) {
                        Podcast39667.this.audioService.setPlaylist(Podcast39667.this.playlist);
                        Podcast39667.this.audioService.playerType = 2;
                    }
                    Podcast39667.this.supportInvalidateOptionsMenu();
                }
                Podcast39667.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR reaches this block; PLAYLIST_SAVED passes with no action.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39667.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Podcast39667.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cache service events: status changes redraw the list, a deletion from this playlist shows a
     * toast, a LOADED for either cache file reruns the reconciliation, and an ERROR shows its
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast39667.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast39667.this.playlist != null) {
                    Podcast39667.this.playlist.indexOfUri(fromUri);
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // Only deletions of items in this playlist are announced.
                if (fromUri != null && fromUri.length() > 0 && Podcast39667.this.playlist != null && Podcast39667.this.playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast39667.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String cacheFileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen selects trigger a refresh.
                if (cacheFileName != null && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast39667_cache.dat"))) {
                    Podcast39667.this.cacheRefreshTask = Podcast39667.this.new CacheRefreshTask();
                    if (Podcast39667.this.cacheRefreshTask != null) {
                        Podcast39667.this.cacheRefreshTask.execute();
                    }
                    final RecyclerView.Adapter listAdapter = Podcast39667.this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast39667.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Audio service events, ignored unless the service plays this playlist. State changes redraw
     * the list, position changes move the seek bar and time text, and errors replace the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast39667.this.isPlayingPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast39667.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast39667.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    Podcast39667.this.seekBar.setProgress(position);
                    if (Podcast39667.this.currentTimeView == null) {
                        Podcast39667.this.currentTimeView = (TextView) Podcast39667.this.findViewById(R.id.time_current);
                    }
                    if (Podcast39667.this.currentTimeView != null) {
                        Podcast39667.this.currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Only ERROR reaches this block; TRACK_CHANGED passes with no action.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast39667.this.showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache records in line with storage and playback and returns
     * whether it changed any. An item marked available loses that when storage is unavailable or
     * its file is missing; a downloaded item not marked available regains it when its file exists
     * and is reset to NONE otherwise. With a service, queued downloads start when allowed,
     * non-current playing or streaming items become STOPPED, and the current item of this list
     * follows the player.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            final AudioCacheService audioCacheService = Podcast39667.this.audioCacheService;
            final Playlist playlist = Podcast39667.this.playlist;
            boolean changed = false;
            // Nothing is checked without a list and a bound cache service, and the result is then
            // false.
            if (playlist != null && audioCacheService != null) {
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                if (Podcast39667.this.audioService != null) {
                    final boolean playingThisPlaylist = Podcast39667.this.playlist.isSamePlaylist(Podcast39667.this.audioService.getPlaylist());
                    // When the service plays another list, comparisons use AudioItem.empty()
                    // instead of the service's current item.
                    final AudioItem currentItem = playingThisPlaylist ? Podcast39667.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = Podcast39667.this.playlist.size();
                    // isCancelled is checked each step so onStop's cancel ends the pass early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = Podcast39667.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(storageAvailable && Podcast39667.this.cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && Podcast39667.this.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // A queued remote, non-live item starts downloading when downloads
                                // are allowed; this alone does not set changed.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status follows the service: playing while
                            // streaming gives STREAMING, other playing gives PLAYING, paused gives
                            // PAUSED, and a stopped player leaves the record as it is.
                            if (playingThisPlaylist && isCurrentItem) {
                                final AudioCacheService service = audioCacheService;
                                CacheItem.CacheStatus nowStatus;
                                if (Podcast39667.this.audioService.isPlaying()) {
                                    if (Podcast39667.this.audioService.isStreaming()) {
                                        nowStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        nowStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!Podcast39667.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    nowStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, nowStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only availability is reconciled; records that already
                    // match skip through continue.
                    final int size = Podcast39667.this.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = Podcast39667.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && Podcast39667.this.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast39667.this.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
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

        @Override
        protected final void onPostExecute(final Object taskResult) {
            final Boolean changed = (Boolean) taskResult;
            if (!this.isCancelled() && changed && Podcast39667.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast39667.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
