/*
 * Presents one podcast's episode list and drives two bound services: audio playback and an audio
 * download cache. onCreate either builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand it; PlaylistManagerReceiver then installs the result, hands it
 * to the playback service and refreshes the RecyclerView adapter. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves where needed, cancels, unbinds and
 * unregisters again. Row context menus encode actions as group ids that onContextItemSelected
 * decodes, and CacheSyncTask reconciles cache entries with files on disk and with playback state
 * in the background.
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
 * The activity acts as its own click, row-click, context-menu and adapter listener; refreshList
 * passes this instance to the PlaylistAdapter in those roles, so row callbacks such as onItemClick
 * and onCreateItemContextMenu land here.
 */
public class Podcast24772 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Set to -1 in the constructor and, in this class, only read as the argument to
     * AppUtils.getAppName when a share text falls back to the app name.
     */
    int lastIndex;
    /**
     * A set-as-sound request (1 ringtone, 2 notification, 3 alarm) and its row position, parked
     * while a rationale dialog, the system permission prompt or the write-settings screen is in
     * progress; -1 in both means nothing is pending, and each outcome path resets them to -1.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Refreshed from PodcastPreferences in every onStart; each place in this class that sets the
     * service's player type uses 2, independent of this field.
     */
    private PlayMode playerType;
    /**
     * The bound playback service, taken from the binder in onServiceConnected and dropped in
     * onDestroy; it stays null until the first connection, so almost every use is guarded by a
     * null test.
     */
    private AudioService audioService;
    /**
     * The playlist on screen. It is replaced by a loaded or expanded playlist from the manager
     * service, or by the service's own instance when both describe the same playlist, so current
     * index and playback state are shared with the service.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView;
    private View trackInfoView;
    /**
     * Last position reported through onPositionChanged; a -1 report leaves the previous value in
     * place.
     */
    private int seekPosition;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private CacheSnapshot cacheSource;
    private Toast toast;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The most recent sync task; startCacheSync replaces it on each call, and onStop cancels only
     * the one referenced here.
     */
    private CacheSyncTask cacheSyncTask;
    private int noPosition;
    private int noDuration;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true between a connection and onStop's unbind; serviceBindRequested stops
     * onStart and playTrack from issuing a second bindService while a connection is still pending.
     * onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility toggle for the elapsed-time view; timeBlinker's runnable shows or hides the view
     * from this flag and then flips it, so consecutive ticks alternate.
     */
    private boolean timeBlinkOn;
    private BlinkTimer timeBlinker;
    private Handler handler;
    private Runnable progressUpdater;
    /**
     * Contents of the track info dialog (id 2). They are written by fillTrackInfo or the metadata
     * listener, read by onPrepareDialog, and round-tripped through the saved instance state so the
     * dialog can be rebuilt after recreation with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up, plus the
     * task doing the fetch; the item is saved as "GettingTrackInfo" so onCreate knows a fetch was
     * interrupted.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask pendingTask;
    private String statusText;
    /**
     * autoPlayTrack is the position from the launching intent's "AutoPlayTrack" extra, -1 when
     * absent; autoPlayPending asks for track 0 instead. Whichever is set is consumed once, either
     * when the playback service connects or when refreshList runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack;
    private boolean autoPlayPending;
    private int displayRotationValue;
    /**
     * audioCacheStarted marks that onStart already started the cache service and asked to bind, so
     * a second onStart before the connection arrives does not bind twice; audioCacheBound is set
     * once the connection is live.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private boolean retainingInstance;
    /**
     * True when the refresh animation should run but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the animation when it finds this set. Saved across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set for playlists that can be expanded from
     * their sources.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track resources; it chooses between loading through
     * the manager service and building from resources, and gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Shared by every instance and not changed in this class; when false the context menu omits
     * the download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Ad gate shared across instances and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();
    /**
     * A uri compared by hasChangedHtml: a live stream whose uri equals this value skips the remote
     * info request and shows empty stream info. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Sets the -1 sentinels and builds both service connections and both runnables here, so they
     * exist before onStart can bind. The Handler is tied to the thread that constructs the
     * activity, which is the main thread.
     */
    public Podcast24772() {
        super();
        this.lastIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayMode.STREAM;
        this.toast = null;
        this.noPosition = -536870913;
        this.noDuration = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.displayRotationValue = -1;
        this.autoPlayTrack = -1;
        // Reconciles the screen's playlist with whatever the playback service already holds, then
        // runs any pending auto-play; a reconnection after onStop repeats the whole
        // reconciliation.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and the service read from its serviceRef, so
                // this connection only works with a binder of that type.
                Podcast24772.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Podcast24772.this.serviceBound = true;
                // With no playlist yet (still loading) only the bound flag is set; the playlist
                // arrives later through PlaylistManagerReceiver, which calls syncServicePlaylist.
                if (Podcast24772.this.playlist != null && Podcast24772.this.audioService != null) {
                    final Playlist servicePlaylist = Podcast24772.this.audioService.getPlaylist();
                    // The service already has a non-empty playlist. If it is the same playlist,
                    // this screen adopts the service's instance and pushes it into the adapter so
                    // both share one current index and state; if it is another playlist, nothing
                    // is handed over and the service keeps it.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast24772.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast24772.this.playlist = servicePlaylist;
                            Podcast24772.this.audioService.playerType = 2;
                            Podcast24772.this.audioService.setActive(true);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast24772.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Empty or missing service playlist: the service gets ours, marked active
                        // with player type 2.
                        Podcast24772.this.audioService.setPlaylist(Podcast24772.this.playlist);
                        Podcast24772.this.audioService.playerType = 2;
                        Podcast24772.this.audioService.setActive(true);
                    }
                    // A cache sync can now compare cache statuses against the service's current
                    // item.
                    Podcast24772.this.startCacheSync();
                    // An explicit track from the launching intent takes precedence over the
                    // play-first request, and both flags are cleared so a reconnection does not
                    // replay. Example: AutoPlayTrack 3 plays position 3 and resets autoPlayTrack
                    // to -1.
                    if (Podcast24772.this.autoPlayTrack >= 0) {
                        Podcast24772.this.playTrack(Podcast24772.this.autoPlayTrack);
                        Podcast24772.this.autoPlayTrack = -1;
                        Podcast24772.this.autoPlayPending = false;
                    }
                    else if (Podcast24772.this.autoPlayPending) {
                        Podcast24772.this.playTrack(0);
                        Podcast24772.this.autoPlayPending = false;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can show the current-track
                // item now that the service is known.
                Podcast24772.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Podcast24772.this.serviceBound = false;
            }
        };
        // When the cache service connects, the shared cache file is selected and this podcast's
        // cache merged in, playback is reactivated if the service plays this playlist, the adapter
        // receives the cache, and a sync starts.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Podcast24772.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Podcast24772.this.audioCacheBound = true;
                // selectCache runs before loadAndMerge; onStart repeats the same pair in the same
                // order when the service is already bound.
                Podcast24772.this.audioCacheService.selectCache("audio_cache.dat");
                Podcast24772.this.audioCacheService.loadAndMerge("Podcast24772_cache.dat");
                if (Podcast24772.this.audioService != null && Podcast24772.this.playlist != null && Podcast24772.this.playlist.isSamePlaylist(Podcast24772.this.audioService.getPlaylist())) {
                    Podcast24772.this.audioService.setActive(true);
                }
                // The adapter may not exist yet while the playlist is loading; refreshList hands
                // it the cache when it creates or updates the adapter.
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast24772.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCache(Podcast24772.this.audioCacheService);
                }
                Podcast24772.this.startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clears the adapter's cache so rows stop reading from a disconnected service;
                // audioCacheService keeps its reference until onStop nulls it.
                Podcast24772.this.audioCacheBound = false;
                Podcast24772.this.cacheSource = null;
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Podcast24772.this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setCache((CacheSnapshot) null);
                }
            }
        };
        // Each tick shows or hides the elapsed-time view from timeBlinkOn and then flips the flag;
        // with no time view, the tick does nothing and the flag stays put.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Podcast24772.this.currentTimeView != null) {
                    Podcast24772.this.currentTimeView.setVisibility(Podcast24772.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Podcast24772.this.timeBlinkOn = !Podcast24772.this.timeBlinkOn;
                }
            }
        });
        // Copies the service position into the seek bar and time label, then reposts itself after
        // 1000 ms only while the service reports playing, so it stops on its own after pause or
        // stop. A null seek bar also ends it, since the repost goes through the seek bar.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Podcast24772.this.audioService == null) {
                    return;
                }
                if (Podcast24772.this.seekBar != null) {
                    final int position = Podcast24772.this.audioService.getPosition();
                    // -1 from getPosition means no position; the bar still receives -1 but the
                    // label shows "0:00" rather than a formatted -1.
                    if (position != -1) {
                        Podcast24772.this.seekBar.setProgress(position);
                        Podcast24772.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Podcast24772.this.seekBar.setProgress(position);
                        Podcast24772.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast24772.this.audioService.isPlaying()) {
                        Podcast24772.this.seekBar.postDelayed(Podcast24772.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Collapses the refresh item's action view when the menu exists and clears the pending flag,
     * so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * The playlist travels to the manager service through a static holder, not the intent, so
     * setCurrentPlaylist must run before startService; the intent carries only the action and the
     * file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.action.SAVE", null, this, Podcast24772_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24772_playlist.json");
        Podcast24772_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Wraps createPlayIntent for later delivery to the playback service. Callers pass a fresh
     * RequestCodes.next() value because PendingIntents that differ only in extras and share a
     * request code are treated as the same, so a distinct code keeps each track's extras.
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds a PLAY intent carrying the track position, player type 2, the playlist id when there
     * is a playlist, the manager's action prefix and an optional title, plus an embedded
     * PendingIntent that starts a load of the saved playlist file under its own request code.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title) {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24772_PlaylistManager.getActionPrefix());
        // The title extra is left out when null or empty rather than sent as "".
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        final Intent loadIntent = Podcast24772_PlaylistManager.createLoadIntent(context, "Podcast24772_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    // Builds "title (author, album, date) uri" for sharing.
    private String describeTrack(final AudioItem item) {
        // Example: title "Grace", artist "A", album "B" and no date give "Grace (A, B) " followed
        // by the uri, which is then placed into the listening_to string; with an empty title only
        // the uri is used.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String author = item.artist;
                final String album = item.album;
                final String date = item.date;
                final boolean hasAuthor = author != null && author.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // With none of artist, album or date, the title stays bare, with no empty
                // parentheses.
                if (hasAuthor || hasAlbum || hasDate) {
                    String text = title + " (";
                    Date parsedDate;
                    StringBuilder builder;
                    // Artist present: the album follows after ", ", and the date after another ",
                    // ".
                    if (hasAuthor) {
                        final String withAuthor = text + author;
                        text = hasAlbum ? withAuthor + ", " + album : withAuthor;
                        if (hasDate) {
                            // The raw date string is parsed by DateParser and rendered by
                            // DateUtils as an abbreviated, date-only text in the device's locale.
                            parsedDate = DateParser.parse(date);
                            builder = new StringBuilder();
                            builder.append(text);
                            text = ", ";
                            text = builder.append(text).append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                        }
                    }
                    else if (!hasAlbum) {
                        // Date is the only extra: it is appended straight after the opening
                        // parenthesis with no separator.
                        if (hasDate) {
                            parsedDate = DateParser.parse(date);
                            builder = new StringBuilder();
                            text = builder.append(text).append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                        }
                    }
                    else {
                        // No artist but an album: album first, then ", " and the date.
                        text = text + album;
                        if (hasDate) {
                            parsedDate = DateParser.parse(date);
                            builder = new StringBuilder();
                            builder.append(text);
                            text = ", ";
                            text = builder.append(text).append(DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL)).toString();
                        }
                    }
                    title = text + ")";
                }
                // A single space separates the decorated title from the uri; "Grace (A)" with uri
                // u gives "Grace (A) u".
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                // No title: the uri alone, or "" when the uri is also null or empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Every path, including an empty description, goes through the listening_to format string.
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Asks the manager service to load the saved playlist file with the given age limit; onCreate
     * passes one day, or 0 while restoring a track info dialog, and onRestart passes one day. The
     * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering
     * expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.action.LOAD", null, this, Podcast24772_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24772_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument: -1 for
     * positive and -2 for negative, DialogInterface's button constants. Back or an outside touch
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a live-stream info fetch: the pending fetch is cleared at once, then on the
     * handler's thread the progress dialog is removed, the fields are filled, the scroll is reset
     * and the info dialog is shown, keeping the UI work on the thread that created the handler.
     */
    private void fetchTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Podcast24772.this.removeDialog(3);
                    Podcast24772.this.fillTrackInfo(item, info);
                    Podcast24772.this.trackInfoScrollY = 0;
                    Podcast24772.this.showingTrackInfo = true;
                    Podcast24772.this.showDialog(2);
                    Podcast24772.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the screen's playlist, stores it under
     * "REPEAT_MODE" with a synchronous commit, and shows an optional toast. One Toast object is
     * reused, so quick repeated taps replace its text instead of queueing several toasts.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The mode is stored by enum name, for example "ALL_TRACKS", so it can be turned back into
        // a RepeatMode with valueOf.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Fills the track info fields for a live stream. Stream info that is neither null nor the
     * shared empty instance (compared by identity) adds the song title under the item title and
     * builds the stream status text; otherwise only the item title is used. Artist, album and year
     * are cleared so their sections are hidden.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            final String property = System.getProperty("line.separator");
            // Example: item title "Live" and song title "Hymn" give "Live", two line separators,
            // then "Hymn"; an empty song title leaves just "Live".
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle() : item.title;
            // Online status, current and unique listeners, peak listeners, maximum listeners and
            // bitrate, each separated by the platform's line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(property)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(property)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml, so while lastBadHtml is null any
     * non-null uri counts as changed; a null uri never does.
     */
    private boolean hasChangedHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service maps the name to a file path
     * and the file's existence decides. CacheSyncTask passes a cache entry's file name here.
     */
    private boolean isCachedFileOnDisk(final String uri) {
        final AudioCacheService service = this.audioCacheService;
        return service != null && uri != null && uri.length() > 0 && new File(service.getFilePath(uri)).exists();
    }

    /**
     * Parks the request, then explains and asks, asks directly, or acts at once when external
     * storage write access is already granted. A permission request is answered in
     * onRequestPermissionsResult under the same request code, which reads the parked row position.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted; any other value means a
        // prompt is needed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog appears only when the system reports the user declined before;
            // its OK button then asks with the parked request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Podcast24772.this.pendingRequestCode = -1;
                                Podcast24772.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1:
                                ActivityCompat.requestPermissions(Podcast24772.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast24772.this.pendingRequestCode);
                                return;
                            default: {
                                Podcast24772.this.pendingRequestCode = -1;
                                Podcast24772.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast24772.this.pendingRequestCode = -1;
                        Podcast24772.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to 4
        // (alarm). Example: "set as alarm" arrives as code 3 and starts SetRingtoneService with
        // type 4.
        switch (requestCode) {
            case 1:
                this.setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                this.setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                this.setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The immediate path is complete, so nothing stays parked.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Keeps the text for onSaveInstanceState and writes it to the title view, looking the view up
     * lazily because playTrack and onStop drop the cached reference.
     */
    private void setStatusText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    // Carries the service's current track position over to a freshly loaded playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Runs only with both a service and a new playlist. If the service's playlist matches the
        // one on screen, no index work is done; if it is neither that nor the same playlist as the
        // new one, the service is left untouched. Otherwise the current index is kept when the new
        // list holds the same item there, or found by item and then by uri.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4, but the reloaded list gained an episode
                    // at the top, so position 4 holds a different item; indexOf finds the playing
                    // episode at 5 and 5 becomes current. A result of -1 fails isValidIndex and
                    // the loaded index is kept.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // In both the matching and same-playlist cases the playback state is copied before
                // the service receives the new instance.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * Parks the request and asks the user to open the system screen that grants permission to
     * modify system settings. OK launches that screen for result code 50, which onActivityResult
     * recognises; declining or cancelling drops the parked request.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Podcast24772.this.pendingRequestCode = -1;
                        Podcast24772.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        Podcast24772.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Podcast24772.this.pendingRequestCode = -1;
                        Podcast24772.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Podcast24772.this.pendingRequestCode = -1;
                Podcast24772.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Guards in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for a ringtone (type 1) a device with telephony; each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set; the toast names the sound kind through
                    // getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work happens in the service, and its broadcasts go to
                    // SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Marks the position current in the playlist, looks the item up through the adapter, and when
     * both item and service exist starts playback with an explicit PLAY intent. If the service is
     * not bound yet, the same intent is used to bind it.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        // Without an adapter item or a bound service nothing starts, but the playlist's current
        // index has already moved.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setActive(true);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            // A saved cache progress of 0 or more is forwarded as SEEK_TO so playback resumes
            // there; a negative value sends no seek extra.
            if (this.audioCacheService != null) {
                final int resumePosition = this.audioCacheService.getProgress(item.uri);
                if (resumePosition >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", resumePosition);
                }
            }
            this.startService(intent);
            // Dropped so the next setStatusText looks the title view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException, e.g. 3 gives "Invalid type: 3". Callers in this
     * class pass only 1, 2 or 4.
     */
    private String getSoundTypeName(final int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Lazily finds the time_current view and writes the text; does nothing if the layout lacks
     * that view.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts a new sync on each call without cancelling an earlier one; AsyncTask.execute queues
     * tasks on its default serial executor, so syncs run one after another. Only the newest is
     * kept for onStop to cancel.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and
     * save it afterwards. A blank playlist with path, MANUAL source, shuffle mode, repeat OFF and
     * the episode item class goes through the static holder first; the result returns as
     * PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, both of which stop the animation
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast24772_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24772/podcast_playlist_407387_214224_24772";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772_Episode";
        Podcast24772_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24772_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24772_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24772_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24772_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24772_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use with this activity as listeners, the current playlist, the
     * cache service and the row layout, or updates the existing one; then restores the saved
     * scroll position and runs any pending auto-play once.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        // A null cache service is passed through at creation; on later updates the cache is only
        // replaced when one is bound.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.audioCacheService, R.layout.podcast_list_row_podcast24772));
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
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||: auto-play runs when the service is stopped, or when it
                // is paused on a different playlist. Example: paused on this same playlist,
                // nothing starts, yet autoPlayTrack is still reset to -1, so the request is
                // dropped.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            // The play-first request is cleared after one attempt, whether or not playback
            // started.
            this.autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode written into loaded, expanded and resource-built playlists; the
     * local starts as SEQUENTIAL, which is what callers receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Reads "listIndex" from this activity's private preferences (0 if never saved) and scrolls
     * there; saveScrollPosition writes the same key.
     */
    private void restoreScrollPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus player state and current track when a playlist
     * exists, with a synchronous commit. When no row is fully visible, for example one row taller
     * than the screen, the -1 result is stored as 0.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the bound service holds the same playlist as the screen; receivers and the
     * prev/next buttons use it to choose between talking to the service and moving the local
     * cursor.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (M) writing system settings has no runtime gate, so the answer there is
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A phone type of 0 is PHONE_TYPE_NONE, a device with no voice radio. A missing telephony
     * manager counts as having telephony, so only an explicit NONE blocks ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED, external storage present with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, expands the refresh item's action view and clears the pending flag;
     * without it, sets refreshInProgress so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    /**
     * Opens the episode screen for a row; negative positions are ignored. The playlist reaches
     * that screen through the manager's static holder, and the start is routed through AdLoader so
     * an interstitial may appear first.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast24772_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast24772_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Only keeps the position; -1 means no position and leaves the previous value.
     */
    @Override
    protected final void onPositionChanged(final int position, final int duration) {
        if (position != -1) {
            this.seekPosition = position;
        }
    }

    /**
     * Builds a row's context menu: group ids are the action codes decoded in onContextItemSelected
     * and the item id is the row position. Remote items not cached locally get download, cancel,
     * stream and transport entries driven by cache status; local or cached items get play, pause,
     * stop, rewind and delete driven by the playlist's playback state. Invalid positions get no
     * entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // Example: a remote episode with cache status NONE and downloads enabled gets
                // "download and play", "download" and "stream"; while STREAMING it gets only
                // "download", because download-and-play and stream both exclude that status.
                if (item != null && item.isRemote() && !item.isLocalFile() && !this.audioCacheService.isCached(item.uri)) {
                    if (downloadEnabled) {
                        final String uri = item.uri;
                        CacheItem.CacheStatus status;
                        final boolean canDownload = this.audioCacheService != null && (status = this.audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String uri = item.uri;
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final String streamUri = item.uri;
                    CacheItem.CacheStatus status;
                    final boolean canStream = this.audioCacheService != null && (status = this.audioCacheService.getStatus(streamUri)) != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only if the service holds this same playlist and
                    // the position is the playlist's current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        // A row that is not current offers rewind when the cache remembers a
                        // position greater than 0 for it.
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's stored playbackState rather than asking the
                    // service: Play is offered unless this row is current and Playing, Pause while
                    // Playing or Preparing, Stop unless Stopped.
                    final AudioService.PlaybackState state = this.playlist.playbackState;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (this.audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items present in the cache.
                    if (item != null && this.audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid position, whether or not the cache service is bound.
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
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
        return this.getString(R.string.Podcast24772_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 is the write-settings screen opened by requestSettingsPermission. If settings are
     * now writable and a request is parked, it continues to the storage permission step with the
     * parked values; otherwise the parked request is dropped. Every code is then passed to the
     * base class.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat and shuffle indicators of the player bar.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 2;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The playlist's current index is sent as the track, or 0 without a playlist.
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24772");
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
                // Prev and next go to the service when it plays this playlist; otherwise they only
                // move the playlist's cursor and redraw the list, and with no playlist they show
                // an error toast.
                if (this.isPlayingThisPlaylist()) {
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
                if (this.isPlayingThisPlaylist()) {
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
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode; no playlist counts as OFF, so the first tap selects ONE_TRACK.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action code assigned in
     * onCreateItemContextMenu. Recognised groups return true even when a guard stops the action;
     * unknown groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Set-as-sound groups 1 to 3 act only when their enabled flag is set, and
                    // those flags start false. With settings writable the flow goes straight to
                    // the storage permission step, otherwise through the settings permission
                    // dialog first.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 4: {
                    // Shares a text/plain description of the row through ACTION_SEND.
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.describeTrack(item);
                                // An empty description is replaced by the app name in the
                                // listening_to format.
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.lastIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Group 6 parks the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    this.pendingAudioItem = item;
                    this.showDialog(3);
                    break;
                }
                // Download-and-play accepts only remote, non-live items. A PendingIntent that
                // plays this position is handed to the cache service together with the download;
                // with no bound cache service the request goes as a DOWNLOAD intent with AUTOPLAY
                // extras. A null PendingIntent shows an error toast.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            final int requestCode = RequestCodes.next();
                            final PendingIntent pendingIntent = createPlayPendingIntent(this, this.playlist, itemId, item.title, requestCode);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownloadWithAutoplay(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24772");
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Plain download of remote, non-live items, through the bound cache service or,
                // failing that, a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                this.startService(intent);
                                break;
                            }
                            this.audioCacheService.startDownload(item.uri, false);
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Stream (14) and play (15) both go through playTrack.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    Analytics.logEvent("Podcast", "Play", "Podcast24772");
                    break;
                }
                // Pause and stop apply only to the row that is current in the service's playlist;
                // player type and active flag are set before the action intent is sent.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Rewind: for the current row the service seeks to 0 and saved cache progress is
                // cleared; for other rows only the saved progress is reset, which also hides their
                // rewind entry next time. The list redraws only when something was reset.
                case 18: {
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }
                    boolean rewound = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 2;
                        this.audioService.setActive(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service, or by a DELETE intent when it is not
                // bound.
                case 19: {
                    if (this.playlist == null) {
                        break;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        break;
                    }
                    if (this.audioCacheService == null) {
                        final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        break;
                    }
                    this.audioCacheService.deleteItem(item.uri);
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads auto-play from
     * the intent, then obtains the playlist: through the manager service when it is expandable,
     * directly from resource arrays otherwise, or by waiting for a manager operation already
     * running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Podcast24772_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // Keys here must match onSaveInstanceState. restoringTrackInfo becomes true if the info
        // dialog was showing or a fetch was interrupted, which changes the load age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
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
                this.setStatusText(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When no load or expansion is in progress a fresh decision is made; otherwise the running
        // operation's outcome arrives through PlaylistManagerReceiver.
        if (!Podcast24772_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24772_track_types, R.array.Podcast24772_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Example: a normal start accepts a saved playlist no older than one day
                // (DAY_IN_MILLIS, 86,400,000 ms); while restoring the info dialog it passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24772/podcast_playlist_407387_214224_24772";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Podcast24772_track_files, R.array.Podcast24772_track_titles,
                        R.array.Podcast24772_track_descriptions, R.array.Podcast24772_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772_Episode";
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            // On a fresh start during a running operation the expandable and refresh flags are
            // computed here; after recreation they came from the bundle.
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24772_track_types, R.array.Podcast24772_track_files));
            }
            if (Podcast24772_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotationValue = defaultDisplay.getRotation();
        }
    }

    /**
     * Builds the managed dialogs: 2 is track info, 3 the indeterminate progress shown while info
     * is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Podcast24772.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Podcast24772.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch task and removes the
                        // managed dialog, so the next showDialog(3) builds a fresh one and
                        // onPrepareDialog starts a new fetch.
                        if (Podcast24772.this.pendingTask != null) {
                            Podcast24772.this.pendingTask.cancel(true);
                            Podcast24772.this.pendingTask = null;
                            Podcast24772.this.pendingAudioItem = null;
                            Podcast24772.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    /**
     * Inflates the list menu, pins share as an action or removes it, and keeps the refresh item
     * only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuEnabled) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts animating here.
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu decides the return value.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running info fetch and drops the service reference; bindings and receivers were
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; repeat items without a playlist and the shuffle items fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null && this.audioService != null) {
                    final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    final int currentIndex = this.playlist.getCurrentIndex();
                    // Opens the episode screen at the current track only when the service holds
                    // this playlist and a track is current; otherwise a "no current track" toast.
                    if (samePlaylist && currentIndex != -1) {
                        final Intent intent = new Intent(this, Podcast24772_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24772_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24772");
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String shareText = "";
                // While the service is active, the share text is the now-playing text (unless it
                // equals the no_track placeholder) followed by a space and the current item's uri.
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Otherwise the playlist's current item is described the same way as in a row
                    // share.
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }
                // Empty text falls back to the app name in the listening_to format.
                final String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.lastIndex)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            // Shuffle items are not handled here.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves scroll position, player state and current track on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        // Reset here so that only a configuration change, which calls
        // onRetainCustomNonConfigurationInstance, sets it.
        this.retainingInstance = false;
    }

    /**
     * For id 2, fills the info view from the trackInfo fields; for id 3, starts fetching details
     * for pendingAudioItem, whose completion replaces the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream status, description) has a heading, a divider
        // line and a text view; a non-empty value shows all three, while a null or empty value
        // hides all three with GONE.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty title falls back to the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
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
                final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new description text has been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast24772.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        }
        else if (id == 3) {
            // No pending item: the progress dialog is simply removed.
            final AudioItem item = this.pendingAudioItem;
            if (item != null) {
                // Live streams use the remote info task, unless the uri equals lastBadHtml, in
                // which case empty info is shown at once without a request.
                if (item.type.isLiveStream()) {
                    if (this.hasChangedHtml(item.uri)) {
                        this.pendingAudioItem = item;
                        final TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                Podcast24772.this.fetchTrackInfo(item, info);
                            }
                        };
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(streamListener);
                        this.pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                        return;
                    }
                    this.fetchTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingAudioItem = item;
                // Shared completion for asset and stream metadata: clears the fetch, removes the
                // progress dialog and shows track info with title, artist, album and year (empty
                // when metadata is null) and the item description.
                final TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackInfo2 metadata) {
                        Podcast24772.this.pendingTask = null;
                        Podcast24772.this.pendingAudioItem = null;
                        Podcast24772.this.removeDialog(3);
                        Podcast24772.this.trackInfoTitle = item.title;
                        Podcast24772.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                        Podcast24772.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                        Podcast24772.this.trackInfoYear = metadata != null ? metadata.year : "";
                        Podcast24772.this.trackInfoShoutcast = "";
                        Podcast24772.this.trackInfoDescription = item.description;
                        Podcast24772.this.trackInfoScrollY = 0;
                        Podcast24772.this.showingTrackInfo = true;
                        Podcast24772.this.showDialog(2);
                    }
                };
                // Assets are opened with AssetManager.openFd, which throws for assets stored
                // compressed; a folder prefix is added when the playlist has one.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "eps" and uri "a.mp3" give "eps/a.mp3"; a null or empty
                        // folder uses the uri alone.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(this.getAssets().openFd(assetPath));
                        return;
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened still gets an info dialog, with only the
                        // title and description.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Podcast24772.this.removeDialog(3);
                                    Podcast24772.this.fillTrackInfo(item, null);
                                    Podcast24772.this.trackInfoScrollY = 0;
                                    Podcast24772.this.showingTrackInfo = true;
                                    Podcast24772.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items, such as remote files, are read by the stream info task from their
                // uri.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(metadataListener);
                this.pendingTask = streamInfoTask;
                streamInfoTask.execute(item.uri);
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Podcast24772.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the set-as-sound requests; a first grant result of 0 is PERMISSION_GRANTED.
     * An empty result array, as when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            }
        }
        // Cleared for every code, including those passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen re-reads the manager's last status:
     * EXPANDED triggers a fresh expansion, SAVED a load with a one-day age limit, other statuses
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus loadStatus = Podcast24772_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks a configuration change in progress; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog texts, the in-progress fetch item and the refresh flags; the info scroll offset
     * is read live from the dialog view only while it is showing, otherwise none is stored and
     * onCreate defaults to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers, each step guarded so a repeated onStart does nothing twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayMode(this);
        // The START intent is only bound with BIND_AUTO_CREATE, not started, so this screen's
        // binding alone does not keep the service running after onStop unbinds.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // The cache service is started before binding, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            this.startService(intent);
            this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.audioCacheBound && this.audioCacheService != null) {
            // Already bound from an earlier start: the same select-then-merge pair as in the
            // connection callback runs again.
            this.audioCacheService.selectCache("audio_cache.dat");
            this.audioCacheService.loadAndMerge("Podcast24772_cache.dat");
        }
        // Each receiver is registered with LocalBroadcastManager only while its field is null;
        // onStop unregisters it and nulls the field, keeping registrations paired with
        // unregistrations.
        if (this.audioCacheReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, intentFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the playlist, cancels the sync, unbinds both services, detaches the adapter's cache,
     * asks the cache to save and unregisters the receivers, then drops view references and stops
     * the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, since an expansion
        // requested here saves by itself.
        if (this.playlistExpandable && !Podcast24772_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The adapter stops reading from the cache before the cache service is unbound.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache((CacheSnapshot) null);
        }
        // The save request comes before the unbind below, while audioCacheService may still be
        // set.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);
        if (this.audioCacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are found again lazily on the next update.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService; onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to playlist manager results: loaded and expanded playlists replace the screen's
     * playlist, a missing saved playlist triggers an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service is bound and its
                // playlist is null or the same as the old on-screen playlist, meaning the service
                // should follow the new one. Example: a service playing another podcast gives
                // false, so that playback is left alone.
                final boolean serviceUsesPlaylist = !(Podcast24772.this.audioService == null
                        || Podcast24772.this.audioService.getPlaylist() != null && !Podcast24772.this.audioService.getPlaylist().isSamePlaylist(Podcast24772.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast24772.this.getShuffleMode();
                // The new playlist comes from the manager's static holder, not from the intent.
                final Playlist loadedPlaylist = Podcast24772_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast24772.this.playlist = loadedPlaylist;
                    Podcast24772.this.playlist.repeatMode = repeatMode;
                    Podcast24772.this.playlist.shuffleMode = shuffleMode;
                    // The service's position is transferred before the adapter is refreshed and
                    // the playlist saved back.
                    Podcast24772.this.syncServicePlaylist(Podcast24772.this.playlist);
                    Podcast24772.this.refreshList();
                    Podcast24772.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Podcast24772.this.audioService.setPlaylist(Podcast24772.this.playlist);
                        Podcast24772.this.audioService.playerType = 2;
                    }
                    Podcast24772.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            // No saved playlist to load, so it is built from the sources.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast24772.this.expandPlaylist();
                return;
            }
            // Same as a load, except it is not saved again here, because the expansion was
            // requested with SAVE_AFTER_EXPANDING; the refresh animation stops whether or not a
            // playlist arrived.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceUsesPlaylist = !(Podcast24772.this.audioService == null
                        || Podcast24772.this.audioService.getPlaylist() != null && !Podcast24772.this.audioService.getPlaylist().isSamePlaylist(Podcast24772.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Podcast24772.this.getShuffleMode();
                final Playlist expandedPlaylist = Podcast24772_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Podcast24772.this.playlist = expandedPlaylist;
                    Podcast24772.this.playlist.repeatMode = repeatMode;
                    Podcast24772.this.playlist.shuffleMode = shuffleMode;
                    Podcast24772.this.syncServicePlaylist(Podcast24772.this.playlist);
                    Podcast24772.this.refreshList();
                    if (serviceUsesPlaylist) {
                        Podcast24772.this.audioService.setPlaylist(Podcast24772.this.playlist);
                        Podcast24772.this.audioService.playerType = 2;
                    }
                    Podcast24772.this.supportInvalidateOptionsMenu();
                }
                Podcast24772.this.stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the status check; PlaylistStatus.valueOf throws
            // IllegalArgumentException for a status string that is not an enum constant name.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24772.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Podcast24772.this.stopRefreshAnimation();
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
     * Keeps the list in step with cache events: status changes and cache-file loads redraw rows, a
     * deletion of one of this playlist's episodes shows a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Any status change redraws the whole list.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = Podcast24772.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && Podcast24772.this.playlist != null) {
                    Podcast24772.this.playlist.indexOfUri(stringExtra);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The toast appears only when the deleted uri belongs to this playlist.
                if (stringExtra != null && stringExtra.length() > 0 && Podcast24772.this.playlist != null && Podcast24772.this.playlist.indexOfUri(stringExtra) != -1) {
                    Toast.makeText(Podcast24772.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the two cache files this screen selects and merges trigger a
                // resync and redraw.
                if (stringExtra != null && (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast24772_cache.dat"))) {
                    Podcast24772.this.startCacheSync();
                    final RecyclerView.Adapter adapter = Podcast24772.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors with a missing or empty message show nothing.
                final String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (stringExtra != null && stringExtra.length() > 0) {
                    Toast.makeText(Podcast24772.this, stringExtra, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reflects playback service events on this screen, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another playlist are dropped before the action is checked.
            if (!Podcast24772.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = Podcast24772.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar and time label follow the SEEK_POSITION extra, default 0; without a
            // seek bar nothing is updated.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast24772.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    Podcast24772.this.seekBar.setProgress(intExtra);
                    Podcast24772.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            // Only ERROR broadcasts with a message reach the status text; TRACK_CHANGED and other
            // actions are ignored.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Podcast24772.this.setStatusText(stringExtra);
                }
            }
        }
    }

    // Reconciles cache entries with files on disk and with the service's playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Created fresh by startCacheSync for each run.
         */
        public CacheSyncTask() {
        }

        /**
         * Walks the playlist and corrects each cached entry. An entry marked available whose file
         * is gone, or with external storage unavailable, becomes unavailable; a DOWNLOADED but
         * unavailable entry becomes available again if its file exists, else its status resets to
         * NONE. Returns whether anything changed; the loop ends early once cancelled.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist currentPlaylist = Podcast24772.this.playlist;
            final AudioCacheService cacheService = Podcast24772.this.audioCacheService;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // Both checks are taken once per run, so a storage change during the loop is only
                // seen by the next sync.
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                // With a service bound, statuses are also aligned with playback; without one only
                // availability is checked.
                if (Podcast24772.this.audioService != null) {
                    final boolean samePlaylist = Podcast24772.this.playlist.isSamePlaylist(Podcast24772.this.audioService.getPlaylist());
                    // When the service plays another playlist the comparison item is
                    // AudioItem.empty(), and the current-item status update below is skipped
                    // because samePlaylist is false.
                    final AudioItem currentItem = samePlaylist ? Podcast24772.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = Podcast24772.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = Podcast24772.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (cacheService.isCached(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                // Example: an entry marked available while external storage is
                                // unmounted becomes unavailable and marks the run as changed.
                                if (cacheItem.available) {
                                    if (!(storageAvailable && Podcast24772.this.isCachedFileOnDisk(cacheItem.fileName))) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Downloaded but unavailable: restored when its file is
                                    // present again, otherwise demoted to status NONE.
                                    if (storageAvailable && Podcast24772.this.isCachedFileOnDisk(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads resume only when downloads are allowed and the
                                // item is remote and not live.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item no longer matches playback and is set to
                                    // STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when neither, its status is left
                            // as it is.
                            if (samePlaylist && isCurrentItem) {
                                final AudioCacheService service;
                                final CacheItem.CacheStatus playbackStatus;
                                if (Podcast24772.this.audioService.isPlaying()) {
                                    if (Podcast24772.this.audioService.isStreaming()) {
                                        service = cacheService;
                                        playbackStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        service = cacheService;
                                        playbackStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    if (!Podcast24772.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the availability rules run; status updates
                    // wait for a sync after the service connects.
                    final int count = Podcast24772.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = Podcast24772.this.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                final CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (storageAvailable && Podcast24772.this.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Podcast24772.this.isCachedFileOnDisk(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list redraws only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && Podcast24772.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Podcast24772.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
