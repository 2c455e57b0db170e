/*
 * Shows one podcast's episode list and drives playback and downloads through two bound services,
 * an audio service and a cache service. onStart binds both services and registers four local
 * broadcast receivers, and onStop saves the playlist, cancels the cache task, unbinds both
 * services and unregisters the receivers, so each start has a matching teardown. The playlist is
 * either built from resource arrays at once or, when expandable, loaded or expanded by a playlist
 * manager service whose broadcasts replace the playlist field and refresh the list. Row taps open
 * an episode screen, and long presses build a context menu whose group ids select play, download,
 * cache, rewind, share and sound-setting actions. A background task reconciles each item's cache
 * record with files on disk and with what the audio service is playing, and repaints the list when
 * anything changed.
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
 * Serves as its own click, item-click, context-menu and adapter listener, so the PlaylistAdapter
 * created in refreshList reports row events back to this instance.
 */
public class Podcast24918 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so every instance shares it; while true, onCreateItemContextMenu may offer the
     * download entries (groups 11 and 12) for remote items not yet stored locally.
     */
    private static boolean downloadAllowed = true;

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name; this class never
     * assigns it, so that call gets -1.
     */
    int listId = -1;

    /**
     * Static, so one gate is shared by all instances; shouldShowAds asks it whether ads may show
     * on this screen.
     */
    private static AndromoActivity.AdGate sharedHelper = new AndromoActivity.AdGate();

    /**
     * The list currently shown. It is replaced wholesale when the manager broadcasts
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED, and it is handed to the audio service whenever this
     * screen starts playback.
     */
    private Playlist playlist;

    /**
     * Hold a sound-setting request while a permission prompt or the system write-settings screen
     * is open: pendingTrack keeps the case (1 ringtone, 2 notification, 3 alarm) and pendingType
     * the playlist index. -1 in both means nothing is pending.
     */
    private int pendingTrack = -1;
    private int pendingType = -1;

    /**
     * Obtained in onCreate; the four receivers below are registered with it in onStart and
     * unregistered in onStop. A null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The most recent reconciliation task; startCacheUpdate overwrites it and onStop cancels it.
     */
    private Podcast24918.CacheUpdateTask cacheUpdateTask;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * One toast reused by setRepeatMode, so quick repeated taps change the text of one toast
     * instead of queueing several.
     */
    private Toast toast = null;

    private int lastSeekPosition = -536870913;
    private int lastPlayPosition = -536870913;

    /**
     * serviceStarting is set before bindService so that onStart does not bind a second time while
     * a connection is still pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    /**
     * Runs once the audio binding completes. If the service already holds the same list, this
     * screen adopts the service's instance; if the service has no list or an empty one, it
     * receives this screen's playlist. Either way a pending auto-play request is then consumed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read through the binder's serviceRef; the null check below
            // covers the case where it yields nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Nothing is synced while there is no playlist yet; when it arrives later, the manager
            // broadcast handler calls syncServicePlaylist instead.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    // Same list already in the service: taking the service's instance makes the
                    // current index and playback state shown in rows match the service, and the
                    // adapter is pointed at that instance.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(isPlaylistShown());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else {
                    // The service's list is null or empty, so it is given this screen's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(isPlaylistShown());
                }

                // Reconciliation runs again because the service's current item can now be checked
                // against the rows.
                startCacheUpdate();

                // An AutoPlayTrack index from the intent takes priority over autoPlayPending, and
                // both are consumed so a later reconnect does not start playback again. Example:
                // AutoPlayTrack 4 plays index 4, then autoPlayTrack becomes -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Force an update of the options menu
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy nulls
            // it.
            serviceBound = false;
        }

    };
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService audioCacheService;
    /**
     * Runs once the cache binding completes: selects the shared cache file, merges this podcast's
     * own cache file, hands the cache to the adapter and starts reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The same two calls, in the same order, are repeated in onStart when the binding
            // already exists.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24918_cache.dat");

            // Marks the audio service active only when it holds this same playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            // Update list with cache info
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // The adapter does not exist until refreshList first runs; in that case refreshList
            // passes the cache service when it creates the adapter.
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // A second trigger point for reconciliation: the task needs both service references,
            // and whichever binding completes last finds both set.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter is detached from the cache so rows stop reading its status;
            // audioCacheService itself is not cleared here.
            cacheBound = false;
            cacheStore = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    /**
     * Each tick applies timeVisible and then inverts it, so successive ticks alternate the time
     * label between VISIBLE and INVISIBLE; it does nothing before timeView has been looked up.
     */
    private BlinkTimer hideTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView == null)
                return;

            if (timeVisible)
                timeView.setVisibility(View.VISIBLE);
            else
                timeView.setVisibility(View.INVISIBLE);
            timeVisible = !timeVisible;
        }
    });
    private boolean timeVisible = false;

    /**
     * Last real position reported through onPositionChanged; -1 reports never overwrite it.
     */
    private int scrollPosition;
    private final Handler handler = new Handler();
    /**
     * Reads the service position, mirrors it on the seek bar and the time label, and reposts
     * itself every 1000 ms only while the service reports playing, so the loop ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Local copies are taken so a field cleared in onStop or onDestroy between the check
            // and the use cannot cause a null dereference.
            AudioService audioService = Podcast24918.this.audioService;
            if (audioService == null)
                return;

            SeekBar seek = seekBar;
            if (seek == null) {
                return;
            }

            int position = audioService.getPosition();
            // -1 means the service has no position; the bar still receives -1, but the label shows
            // 0:00 rather than formatting -1.
            if (position != -1) {
                seek.setProgress(position);
                showCurrentTime(formatTime(position));
            }
            else {
                seek.setProgress(position);
                showCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seek.postDelayed(progressUpdater, 1000L);

        }
    };
    private CacheSnapshot cacheStore;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index requested through the AutoPlayTrack intent extra, -1 when none. It is consumed
     * by refreshList or onServiceConnected, whichever first runs with both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from index 0 when no specific track was asked for; it is consumed at the
     * same points as autoPlayTrack.
     */
    private boolean autoPlayPending;

    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and reapplied when
     * dialog 2 is prepared.
     */
    int scrollY;

    /**
     * Contents of the track-info dialog (id 2). They are filled by fillTrackInfo or by the
     * metadata listener and saved in the bundle, so the dialog text survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched while the progress dialog (id 3) shows. It is saved as
     * a parcelable, and onCreate reads its presence as a sign that a fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a read on any thread sees the latest write. isNewBadHtml returns false for a
     * URI equal to it, and the live-stream branch of onPrepareDialog then shows empty info without
     * starting a fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expansion through the playlist manager. It is persisted
     * across recreation and decides the manager work done in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean wasRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
     * until dialog 2 has been created once.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be visible; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The refresh action item; null until the options menu is built, and null again when the menu
     * removes that item.
     */
    private MenuItem refreshItem;
    /**
     * Set when startRefreshAnimation runs before the menu item exists, so onCreateOptionsMenu can
     * start the animation once the item is there.
     */
    private boolean progressRequested;
    /**
     * Whether the refresh action stays in the menu; it is set only for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * Last text shown in the track title view, saved in the bundle so it can be shown again after
     * recreation.
     */
    private String statusText;
    /**
     * Feature switches: share is offered, while the ringtone, notification and alarm choices are
     * ignored in onContextItemSelected as long as their flags are false.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Collapsing the action view ends the animation, and clearing progressRequested keeps
     * onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRequested = false;
    }

    /**
     * Expands the refresh item's action view to animate it; if the menu is not built yet, the
     * request is recorded for onCreateOptionsMenu to carry out.
     */
    private void startRefreshAnimation() {
        boolean requested;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            requested = false;
        }
        else {
            // The menu item is not ready yet, so start when it is
            requested = true;
        }
        progressRequested = requested;
    }

    /**
     * Builds a playlist template, publishes it as the manager's current playlist and starts the
     * manager with the resource-array ids so it can expand the tracks and save the result. The
     * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent managerService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast24918_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24918/podcast_playlist_407387_214224_24918";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918_Episode";
        // Shared through the manager's static current playlist; the PLAYLIST_EXPANDED handler
        // later reads the expanded result back with getCurrentPlaylist.
        Podcast24918_PlaylistManager.setCurrentPlaylist(expander.build());
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24918_track_files);
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24918_track_titles);
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24918_track_descriptions);
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24918_track_types);
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24918_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerService);

        // Animate the refresh button while expanding
        startRefreshAnimation();
    }

    /**
     * Writes the current playlist to the JSON file through the manager; called after each
     * successful load and from onStop for expandable playlists.
     */
    private void savePlaylist() {
        Intent managerService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.action.SAVE", null,
                this, Podcast24918_PlaylistManager.class);
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24918_playlist.json");
        Podcast24918_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerService);
    }

    /**
     * Wraps the play intent in a service PendingIntent so the cache service can start playback
     * once a download finishes (group 11). With flags 0 an existing PendingIntent that matches the
     * intent and request code is returned unchanged, so callers pass a fresh code from
     * RequestCodes.next() to keep each track's own extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position,
                                                 String title, int requestCode) {

        Intent serviceIntent = createPlayIntent(context, playlist, position, title);

        return PendingIntent.getService(context, requestCode,
                serviceIntent, 0);
    }

    /**
     * Builds a PLAY command for the audio service carrying the index, player type, playlist id,
     * manager action prefix and an optional title, plus a PendingIntent for the manager's load
     * intent for the playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        // Without a playlist the id is omitted, but the index is still sent.
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24918_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out instead of being sent as an empty extra.
        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        Intent loadPlaylist = Podcast24918_PlaylistManager.createLoadIntent(context,
                "Podcast24918_playlist.json");
        PendingIntent loadPlaylistIntent = PendingIntent.getService(context, RequestCodes.next(),
                                                                    loadPlaylist, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
        return intent;
    }

    /**
     * Gate for the three sound-setting actions: a false result sends the user to
     * requestWriteSettingsPermission before the storage check.
     */
    private boolean canWriteSettings() {
        // From Android 6.0 the user has to grant this in the system settings
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE is treated as radio-less and refused a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state passes; read-only or removed storage makes setTrackAsSound stop
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds share text: the title, an optional parenthesised tail of artist, album and date, then
     * the URI, all wrapped in the listening_to string. Example: title Grace, album Sermons, a date
     * and no artist give "Grace (Sermons, <short date>) <uri>". Without a title only the URI is
     * used; with neither, the label is empty but still wrapped.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean artistIsSet = (artist != null && artist.length() > 0);
                boolean albumIsSet = (album != null && album.length() > 0);
                boolean yearIsSet = (year != null && year.length() > 0);
                // The tail is added only when at least one of artist, album or date is non-empty;
                // a title alone stays bare.
                if (artistIsSet || albumIsSet || yearIsSet) {
                    // Generate title string with tail
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    if (artistIsSet) {
                        builder.append(artist);
                        if (albumIsSet) {
                            builder.append(", ").append(album);
                        }
                        if (yearIsSet) {
                            // The date string is parsed by DateParser and shown in the locale's
                            // abbreviated date format, without a time.
                            Date dt = DateParser.parse(year);
                            builder.append(", ").append(DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    else if (albumIsSet) {
                        builder.append(album);
                        if (yearIsSet) {
                            Date dt = DateParser.parse(year);
                            builder.append(", ").append(DateUtils.formatDateTime(this, dt.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE));
                        }
                    }
                    else if (yearIsSet) {
                        Date dt = DateParser.parse(year);
                        builder.append(DateUtils.formatDateTime(this, dt.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_DATE));
                    }
                    builder.append(")");
                    title = builder.toString();
                }
                // The title is non-empty in this branch, so a space always separates it from the
                // URI.
                if (title.length() > 0)
                    title += " ";
                trackLabel = title + item.uri;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        // Every path ends here, so callers always receive the label wrapped in the listening_to
        // string.
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge as the allowed file age.
     * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
     * PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent managerService = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.action.LOAD", null,
                this, Podcast24918_PlaylistManager.class);
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24918_playlist.json");
        managerService.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(managerService);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; a back-press
     * dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                DialogInterface.OnClickListener listener,
                DialogInterface.OnCancelListener cancelListener) {

        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dlg.show();
    }

    /**
     * Clears the pending fetch state, then swaps the progress dialog (3) for the track-info dialog
     * (2). Posting through handler, which was created with the activity, runs the dialog work on
     * the main thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // removeDialog discards dialog 3 entirely, so the next showDialog(3) builds it
                    // again through onCreateDialog.
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    // Resets the scroll so a new item's description starts at the top;
                    // onPrepareDialog applies scrollY.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for an item with optional live-stream statistics. With real info the
     * title gains the current song after a blank line and a five-line status block is built; with
     * null or the shared empty info only the item title and description are used. Artist, album
     * and year are always cleared here, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Compares by identity with TrackInfo2.empty(), which onPrepareDialog passes when no fetch
        // is made.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Morning Service and song title Hymn give "Morning Service", an
            // empty line, then "Hymn"; an empty song title leaves only the item title.
            trackTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero online value picks the online text; listener counts, peak, maximum and
            // bitrate are each formatted into their own resource string, one per line.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service reports for it. CacheUpdateTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Single formatting point for positions shown in the time label, used by both the progress
     * loop and POSITION_CHANGED broadcasts.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Last step before setting a sound. If storage permission is missing it asks for it, first
     * through a confirm dialog when the system says a rationale is due, using icase as the request
     * code so onRequestPermissionsResult knows the sound type. If already granted it sets the
     * sound at once. The pending pair holds the request across the prompt.
     */
    private void requestStoragePermission(int icase, int iid) {
        pendingTrack = icase;
        pendingType = iid;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingTrack = -1;
                                        pendingType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingTrack holds the icase value here, so the request
                                        // code is 1, 2 or 3, the same as in the direct path below.
                                        ActivityCompat.requestPermissions(Podcast24918.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingTrack);
                                        break;
                                    default:
                                        pendingTrack = -1;
                                        pendingType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingTrack = -1;
                                pendingType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        icase);
            }
        }
        else {
            // Permission already held: icase picks the sound type and iid is the playlist index.
            // Example: icase 2 with iid 5 sets item 5 as the notification sound.
            switch (icase) {
                case 1:
                    setTrackAsSound(iid, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(iid, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(iid, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // A direct call leaves nothing pending.
            pendingTrack = -1;
            pendingType = -1;
        }
    }

    /**
     * Looks the title view up lazily because trackTitleView is cleared in onStop and playTrackAt;
     * statusText is kept for onSaveInstanceState.
     */
    private void showStatusText(String text) {
        statusText = text;
        TextView title = trackTitleView;
        if (title == null)
            title = trackTitleView = (TextView) findViewById(R.id.track_title);

        if (title != null)
            title.setText(text);
    }

    /**
     * Same lazy lookup for the time label; timeView is not cleared anywhere in this class, so
     * after the first success the lookup is skipped.
     */
    private void showCurrentTime(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service. When the service holds
     * another instance of the same list, its current track is carried over: the index is kept if
     * the item there still matches, else the item is searched by identity and then by URI. The new
     * list also takes the service's playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against the playlist field; at both call sites newPlaylist
                // has already been assigned to that field.
                if (!audioServicePlaylist.matches((Object) playlist)) {

                    // If the audio service plays another copy of this playlist, keep its
                    // current track selected in the new playlist
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing a different list, so the method returns without
                        // touching the service at all.
                        return;
                    }
                    // Example: the service is at index 3 and the new list has the same item at 3,
                    // so 3 is kept; if an episode was inserted above it, the item lookup finds it
                    // at 4 instead.
                    int currentPosition = audioServicePlaylist.getCurrentIndex();
                    if (currentPosition == -1 || !AudioItem.areSame(newPlaylist.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentPosition = newPlaylist.indexOf(serviceItem);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            // With no current item in the service, no selection is carried over.
                            currentPosition = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentPosition))
                        newPlaylist.setCurrentIndex(currentPosition);
                }
                // Runs whenever the service has any playlist, so row state in the new list
                // reflects what the service is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service held no playlist; in every path except the early
            // return the service ends up holding newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * app. onActivityResult with request code 50 picks the request up again and continues at the
     * storage-permission step.
     */
    private void requestWriteSettingsPermission(int icase, int iid) {
        pendingTrack = icase;
        pendingType = iid;

        // The user has to manually grant this permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingTrack = -1;
                                pendingType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingTrack = -1;
                                pendingType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingTrack = -1;
                        pendingType = -1;
                    }
                });
    }

    /**
     * Starts SetRingtoneService for one playlist item. Here icase is the playlist index and iid
     * the RingtoneManager type. Each check shows a toast and stops: mounted storage, a playlist, a
     * valid index, not a live stream, and a phone radio when the type is a ringtone.
     */
    private void setTrackAsSound(int icase, int iid) {
        if (!isExternalStorageMounted()) {
            // soundTypeName throws for any type other than ringtone, notification or alarm, so iid
            // must be one of those three.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(iid)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex keeps getItem from being called with -1 or an index past the end.
        AudioItem item = playlist.isValidIndex(icase) ? playlist.getItem(icase) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(iid)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone cannot be set on a device without a phone radio
        if (!hasPhoneRadio() && iid == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the sound type go into extras; the service's
        // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
        Intent startIntent = new Intent(this, SetRingtoneService.class);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", iid);
        startService(startIntent);
    }

    /**
     * Selects position and, when the adapter has an item there and the audio service is bound,
     * gives the service this playlist and sends a play command for that index. Saved progress for
     * the item's URI from the cache service is passed as a seek target, so a partly heard episode
     * resumes where it stopped.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is set even when playback cannot start, so the selection still moves.
            playlist.setCurrentIndex(position);
        }

        // Play the selected track by calling the audio service
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        else {
            item = null;
        }
        // Without a bound service nothing plays and the call returns quietly.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

            // Let the audio service continue from the saved position
            if (audioCacheService != null) {
                int seekTo = audioCacheService.getProgress(item.uri);
                // Negative means no saved progress; 0 and above are passed on. Example: a stored
                // value of 125000 for the URI is sent as SEEK_TO 125000.
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }

            startService(intent);
            // Forces the next showStatusText call to look the title view up again.
            trackTitleView = null;

            // When the binding has been lost, the same intent is bound again; serviceStarting
            // keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, for example 99 gives "Invalid type: 99".
     */
    private String soundTypeName(int iid) {
        int resId;
        switch (iid) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(iid)));
        }
        return getString(resId);
    }

    /**
     * Constant true, so every setActive(isPlaylistShown()) call passes true.
     */
    private static boolean isPlaylistShown() {
        return true;
    }

    /**
     * Repeat mode applied to every playlist the manager delivers: always OFF.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Each call starts a fresh task, since an AsyncTask instance can run only once, and keeps only
     * the newest in cacheUpdateTask, which onStop cancels.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null)
            cacheUpdateTask.execute();
    }

    /**
     * Creates the adapter on the first call or hands the current playlist and cache to the
     * existing one, scrolls to the saved row, then consumes any auto-play request. Auto-play
     * starts only when the service is stopped, or paused on a different list, so it never
     * interrupts playback or this list's own paused track.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed for the adapter's context and listener roles, together with
            // the playlist, the cache (possibly null) and the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24918));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not pushed, so an existing adapter keeps its last cache until a
                // disconnect or onStop clears it.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Runs on every refresh, so each reload returns to the row index saved in preferences.
        restoreListPosition();

        // Without both a playlist and a service, the request stays for onServiceConnected to
        // handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when playback did not start, so the request applies at most once.
                autoPlayTrack = -1;
            }
            else {
                // Returning here skips the line that clears autoPlayPending, which is already
                // false on this path.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the row index stored by saveListPosition; 0 when none has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible and -1 is reported) plus
     * the playlist's playback state name and current index in this activity's private preferences.
     * commit writes synchronously, so the data is stored before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds the same playlist as this screen; it filters audio broadcasts
     * and routes prev and next to the service.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * -1 reports are ignored so the last real position is kept.
     */
    @Override
    protected final void onPositionChanged(int position, int count) {
        if (position != -1) {
            scrollPosition = position;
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
        return getString(R.string.Podcast24918_activity_title);
    }

    /**
     * Delegates to the shared gate with this activity as context.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sharedHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class loads its ads, a banner is loaded into the content ad slot.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentLayout);
    }

    /**
     * Opens the episode screen for a tapped row, passing the index and sharing the playlist
     * through the manager's static slot. The intent is not started directly but handed to
     * AdLoader.showInterstitial wrapped in an IntentLauncher.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast24918_Episode.class);

        // Only keep one copy of the episode activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // Make the current playlist available to the episode activity
        Podcast24918_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the long-press menu; the group id picks the action in onContextItemSelected and the
     * item id carries the row position. Remote downloadable items not yet stored locally get
     * download, cancel, stream, pause, stop and rewind entries by cache status; other items get
     * play, pause, stop, rewind and delete by the playlist's playback state. All entries except
     * share need the cache service bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                if (downloadAllowed) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    // Example: status NONE or STOPPED allows downloading, while QUEUED,
                    // DOWNLOADING, DOWNLOADED or PLAYING hide both download entries. STREAMING
                    // still allows a plain download but not download-and-play.
                    boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                    if (canDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // A row is current only when the service holds this playlist and the row is the
                // playlist's current index.
                boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Rewind appears for the current row when the service position is past 0, and for
                // any other row when the cache stores progress above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else {
                boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position);
                // In this branch the playlist's stored playbackState decides, not live queries to
                // the service.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is shown on every row except the current one while it is Playing.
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
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when the cache reports a local file for the URI.
                if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share sits outside the cache check, so it shows even when the cache service is unbound.
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen. If writing is now
     * allowed and a request is pending, the flow continues at the storage-permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingTrack != -1 && pendingType != -1) {
                    requestStoragePermission(pendingTrack, pendingType);
                }
            }
            else {
                pendingTrack = -1;
                pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons: play, pause and stop always go to the service as commands, while prev and
     * next go to the service only when it plays this playlist; otherwise they just move this
     * playlist's selection and repaint the rows.
     */
    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            // Before the binding completes the tap is ignored.
            AudioService audioService = this.audioService;
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            // Play the selected track by calling the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            // Plays the playlist's current index, or 0 when there is no playlist.
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            startService(intent);

            Analytics.logEvent("Podcast", "Play", "Podcast24918");
        }
        else if (id == R.id.pause) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees audioService is non-null for the calls below.
            if (isPlayingThisPlaylist()) {
                AudioService audioService = this.audioService;
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                AudioService audioService = this.audioService;
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode. Without a playlist the mode counts as OFF, so the first tap
            // gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE in a
     * named preferences file and shows toastText when one is given. Menu selections pass null, so
     * they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // Created once and reused through setText, so quick taps update a single toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Supplies the shuffle mode for new and reloaded playlists; as written it yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Dispatches context-menu choices: the group id is the action and the item id the playlist
     * position. An item id of -1 or an unknown group goes to the base class; every handled group
     * returns true even when its precondition fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int iid = item.getItemId();
        if (iid == -1) {
            return super.onContextItemSelected(item);
        }

        int icase = item.getGroupId();
        switch (icase) {
            case 1: // Set as ringtone
                // A disabled switch swallows the choice. When writing settings is allowed the flow
                // goes to the storage check; otherwise to the write-settings prompt, which resumes
                // at the storage check through onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, iid);
                    }
                    else {
                        requestWriteSettingsPermission(1, iid);
                    }
                }
                return true;

            case 2: // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, iid);
                    }
                    else {
                        requestWriteSettingsPermission(2, iid);
                    }
                }
                return true;

            case 3: // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, iid);
                    }
                    else {
                        requestWriteSettingsPermission(3, iid);
                    }
                }
                return true;

            case 4: { // Share track
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(iid);

                        if (trackItem != null) {
                            // Share text comes from buildTrackLabel; the app-name fallback uses
                            // listId.
                            String text = buildTrackLabel(trackItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, listId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case 6: { // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(iid);
                    if (trackItem != null) {
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // fetch for it.
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(iid);
                    // Non-downloadable items and live streams are skipped.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, whose extras for another track would otherwise be reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntentPending = createPlayPendingIntent(this, playlist, iid, trackItem.title, requestCode);
                        if (playIntentPending != null) {
                            // Bound service: the download is started by a direct call; otherwise
                            // the same request is sent as a DOWNLOAD intent, which also starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(trackItem.uri, false, true, playIntentPending);
                            }
                            else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntentPending);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24918");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            case 12: { // Download to cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(iid);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Unbound: a DOWNLOAD intent with AUTOPLAY false starts the service;
                        // bound: a direct call with autoplay off.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.startDownload(trackItem.uri, false);
                        }
                    }
                }
                return true;
            }

            case 13: { // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(iid);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;
            }

            case 14: // Stream track
            case 15: // Start playback
                // Both groups go through playTrackAt, which also applies any saved progress as the
                // seek target.
                playTrackAt(iid);
                Analytics.logEvent("Podcast", "Play", "Podcast24918");
                return true;

            // Pause and stop act only on the row that is the current item of this playlist in the
            // service, the same condition under which the menu offered them.
            case 16: { // Pause current playback
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iid)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: { // Stop playback
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iid)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // For the current item of this playlist the service seeks to 0 and stored progress
            // resets; for other rows only stored progress resets, so playTrackAt later sends
            // SEEK_TO 0. The list is repainted only when something was reset.
            case 18: { // Rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(iid)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(iid), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(iid), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Deleting is a direct call when bound, otherwise a DELETE intent; the DELETED
            // broadcast then shows a toast if the URI belongs to this playlist.
            case 19: { // Delete from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(iid);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle, reads the auto-play extra
     * and obtains the playlist: expandable lists are loaded from the JSON file through the
     * manager, others are built from resource arrays at once. When the manager is already loading
     * or expanding, the screen waits for that broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24918_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startProgress = false;
        // Restored state must be read before the load decision below, which checks
        // showingTrackInfo and whether a fetch was pending.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was running when the activity went away.
            startProgress = pendingItem != null;
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            scrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressRequested = bundle.getBoolean("StartProgressWhenActionReady");
            needsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; the index is consumed once both playlist and service
            // exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Avoids starting a second load or expansion while an earlier one is still running.
        if (!Podcast24918_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24918_track_types, R.array.Podcast24918_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // (Re)load the playlist from a file if possible
                boolean loadAlways = !showingTrackInfo
                        && !startProgress;
                // maxAge is one day (86,400,000 ms) normally and 0 when the track-info dialog or a
                // pending fetch is being restored.
                long maxAge = loadAlways ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Set the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24918/podcast_playlist_407387_214224_24918";
                expander = expander.fromResources(this, R.array.Podcast24918_track_files,
                        R.array.Podcast24918_track_titles,
                        R.array.Podcast24918_track_descriptions,
                        R.array.Podcast24918_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918_Episode";
                // A non-expandable list is complete from resources, so it is shown without any
                // manager round trip.
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the flags come from resources; after recreation the bundle's values
            // are kept.
            if (bundle == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24918_track_types, R.array.Podcast24918_track_files);
            }
            // An expansion already in flight gets its refresh animation back; the EXPANDED or
            // ERROR broadcast stops it.
            if (Podcast24918_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Only the rotation at creation time is recorded.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while metadata
     * loads; both are opened with showDialog and filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Closing by OK or by cancel clears the flag, so
                                        // onSaveInstanceState records the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item; removeDialog makes the next showDialog(3) build a fresh dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins share as an always-visible action or removes it, and keeps refresh
     * only for expandable playlists, starting its animation if that was requested before the item
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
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
     * Options menu: jump to the current episode, refresh (expand) the playlist, preferences, stop,
     * repeat mode and share. handled stays false for the shuffle items and for repeat items
     * without a playlist, which then fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        if (id == R.id.goto_current_track) {
            handled = true;
            Playlist pplaylist = playlist;
            AudioService ppaudioService = audioService;
            int currentPosition = -1;
            // The current index counts only when the service plays this same playlist; otherwise a
            // toast says there is no current track.
            if (pplaylist != null && ppaudioService != null) {
                if (pplaylist.isSamePlaylist(ppaudioService.getPlaylist())) {
                    currentPosition = pplaylist.getCurrentIndex();
                }
            }
            if (pplaylist == null || currentPosition == -1) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            else {

                Intent intent = new Intent(this, Podcast24918_Episode.class);

                // Only keep one copy of the episode activity
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentPosition);

                // Make the current playlist available to the episode activity
                Podcast24918_PlaylistManager.setCurrentPlaylist(pplaylist);

                startActivity(intent);
            }
        }
        else if (id == R.id.refresh) {
            // Saving the row first lets refreshList scroll back to it when the expanded list
            // arrives.
            handled = true;

            // Expand all the tracks in the playlist
            saveListPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24918");
        }
        else if (id == R.id.preferences) {
            handled = true;
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        }

        // Stopping the playback
        else if (id == R.id.stop) {
            handled = true;
            AudioService service = this.audioService;
            if (service != null) {
                Intent intent = new Intent(service.getStopAction(), null, this,
                        service.getClass());
                startService(intent);
            }
        }

        // Changing the shuffle mode is not handled here
        else if (id == R.id.shuffle_mode_on) {
        }
        else if (id == R.id.shuffle_mode_off) {
        }

        // Changing the repeat mode
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (id == R.id.share) {
            // Share text: the service's now-playing text plus the current item's URI when the
            // service is active; otherwise the label of this playlist's current item; otherwise
            // the app name.
            handled = true;
            String titleText = "";
            AudioService service = this.audioService;
            if (service != null && service.isActive()) {
                String track = service.getNowPlayingText();
                // The no_track placeholder is not shared, though the URI may still be appended
                // after it.
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    titleText = getString(R.string.listening_to, track);

                AudioItem currentItem = service.getCurrentItem();
                if (currentItem != null) {
                    if (titleText.length() > 0)
                        titleText += " ";
                    titleText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                titleText = buildTrackLabel(playlist.getCurrentItem());
            }

            if (titleText.length() == 0)
                titleText = getString(R.string.listening_to, AppUtils.getAppName(this, listId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, titleText);
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the row on every pause, so returning from the episode screen restores the same
     * position.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        wasRetained = false;
    }

    /**
     * Dialog 2: each section's heading, rule and text are shown or hidden together by whether the
     * field is empty, and the description scroll is restored after layout. Dialog 3: starts the
     * metadata fetch for pendingItem by kind (live stream, bundled asset or remote file), or
     * removes itself when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // trackInfoView exists only after onCreateDialog(2) has run.
            if (showingTrackInfo && trackInfoView != null) {

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (underline != null) underline.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // scrollTo is posted so it runs after the new description text is laid
                            // out; ScrollView clamps scrollTo to the content height, so an
                            // immediate call could stop short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (underline != null) underline.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the stream-info task unless this URI equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        });

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }

                // pendingItem stays set until the listener or the failure path clears it.
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackInfo2 trackInfo) {
                        // A null result still opens the dialog, using the item's own title and
                        // description.
                        final String title = trackInfo != null ? trackInfo.title : null;
                        final String album = trackInfo != null ? trackInfo.album : null;
                        final String artist = trackInfo != null ? trackInfo.artist : null;
                        final String year = trackInfo != null ? trackInfo.year : null;
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // A non-empty fetched title wins over the item title; the
                                    // stream-statistics section is blanked for files.
                                    trackTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackAlbum = album;
                                    trackArtist = artist;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    scrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened from the app's assets, prefixed with the playlist
                // folder when one is set; for example folder talks and uri a.mp3 give talks/a.mp3.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String asset = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            asset = folder + "/" + asset;
                        }
                        // openFd throws an IOException for a missing or compressed asset; the
                        // catch then opens the dialog with the item's own title and description.
                        task.execute(getAssets().openFd(asset));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    scrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                // Any other item is fetched from its URI.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }

            // No item to fetch, so the progress dialog is removed on the next turn of the main
            // loop.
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
     * Go-to-current is shown only when the service plays this playlist and it has a current index,
     * the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentPosition = playlist.getCurrentIndex();
                if (samePlaylist && currentPosition != -1) {
                    visible = true;
                }
            }
            gotoCurrent.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the icase values from requestStoragePermission; on a grant, the
     * matching sound type is set for the index in pendingType. A denial or an empty result does
     * nothing, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Proceed with setting as ringtone
                    setTrackAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Proceed with setting as notification sound
                    setTrackAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Proceed with setting as alarm sound
                    setTrackAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingTrack = -1;
        pendingType = -1;
    }

    /**
     * On return from another activity an expandable playlist is refreshed by the manager's last
     * status: expanded again when it was EXPANDED, reloaded with a one-day limit when SAVED; other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus pstatus = Podcast24918_PlaylistManager.readStatus(this);
            if (pstatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (pstatus == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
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
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys; the description scroll is read live from
     * the open dialog so the restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved; its presence decides the maxAge chosen in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four
     * receivers. The flags prevent a second bind while a connection is pending, and a non-null
     * receiver field means it is already registered.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so changes made in PodcastPreferences take effect when returning
        // here.
        playerMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT asks the system to raise the cache service to this client's process
            // importance while bound.
            bindService(intent, cacheConnection, BIND_IMPORTANT
                    | BIND_AUTO_CREATE);
        }
        else if (cacheBound && audioCacheService != null) {
            // Already bound: the cache files are selected and merged again, as in the connection
            // callback.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24918_cache.dat");
        }

        // Cache broadcasts: status changes and cache loads repaint the list, while deletions and
        // errors show toasts.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Audio broadcasts are acted on only while the service plays this playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Result broadcasts from the sound-setting service.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Manager results for this podcast's load, save and expand requests.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Tears down what onStart set up: saves an expandable playlist unless the manager is busy,
     * cancels reconciliation, unbinds both services, asks the cache service to save, unregisters
     * the receivers and drops view references. The adapter's cache is cleared and the save
     * requested before audioCacheService is nulled.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if it was expanded
        if (playlistExpandable) {
            if (!Podcast24918_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop updating the cache state
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // Called while audioCacheService is still set; the unbind below nulls it.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        // Unbind from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        // Unregister the cache broadcast receiver
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Unregister the audio broadcast receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist broadcast receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so both views are looked up again after the next start.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results: a load or expansion replaces playlist with the manager's current
     * playlist, applies the default repeat and shuffle modes, syncs the service and refreshes the
     * list. A failed load falls back to expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playerAttached;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service with no list also counts as attached, and when attached it is
                // pointed at the new list.
                playerAttached = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat returns to OFF on every reload, whatever mode was chosen before.
                repeatMode = defaultRepeatMode();
                shuffleMode = getPlayOrder();
                Playlist currentPlaylist = Podcast24918_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written straight back to the JSON file.
                    savePlaylist();

                    if (playerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the action bar menu
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playerAttached = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = defaultRepeatMode();
                shuffleMode = getPlayOrder();
                Playlist currentPlaylist = Podcast24918_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Show the updated playlist
                    refreshList();

                    if (playerAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    // Refresh the action bar menu
                    supportInvalidateOptionsMenu();
                }
                // Stopped whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24918.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status is not a
                    // PlaylistStatus name.
                    PlaylistStatus pstatus = PlaylistStatus.valueOf(status);
                    switch (pstatus) {
                        case ERROR_EXPANDING:

                            // Stop any refresh animation in case it's running
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache events: status changes and loads of either cache file repaint the rows, a
     * load also restarts reconciliation, and deletions of items in this playlist and errors show
     * toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String uri;

            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null
                        && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast24918.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the shared cache file and this podcast's own file trigger a refresh; loads
                // of other cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24918_cache.dat"))) {

                    startCacheUpdate();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                    Toast.makeText(Podcast24918.this, error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Audio events apply only while the service plays this playlist: state changes repaint rows,
     * position updates move the seek bar and time label, and errors appear as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar seek = seekBar;
                if (seek != null) {
                    // Defaults to 0 when the extra is missing, so the label then shows the zero
                    // time.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seek.setProgress(position);
                    showCurrentTime(formatTime(position));
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    showStatusText(errorText);
                }
            }
        }
    }

    /**
     * Reconciles cache records with disk and playback on a background thread. Available items
     * whose file is gone, or whose storage is unavailable, lose the flag; DOWNLOADED but
     * unavailable items regain it if the file exists, else become NONE. With the service bound it
     * also starts queued downloads when allowed, marks other PLAYING or STREAMING records STOPPED
     * and sets the current item's live state. The result says whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object,Object,Object> {

        public CacheUpdateTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast24918.this.audioCacheService;
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                boolean keepDownloads = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead, so no
                    // row of this list matches as current.
                    AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    // isCancelled is checked before each item so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null)
                            continue;

                        String uri = trackItem.uri;
                        boolean isCurrent = trackItem.isSameAs(currentItem);
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                // Example: available is true but external storage is unavailable,
                                // so the flag is cleared even though the file may exist.
                                if (!(keepDownloads && isCachedFilePresent(cacheItem.fileName))) {
                                    // Clear available flag
                                    audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (keepDownloads && isCachedFilePresent(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // Queued items are started only when downloads are allowed and the
                            // item is a downloadable, non-live file.
                            if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    audioCacheService.startDownload(trackItem.uri, false);
                                }
                            } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheStatus.STREAMING)
                                    && (!playingThis || !isCurrent)) {
                                // A PLAYING or STREAMING record on a row that is not the service's
                                // current item of this playlist becomes STOPPED.
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // Update the status of the currently playing or streaming track
                        if (playingThis && isCurrent) {
                            // For the service's current item the live state wins: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the record as it is.
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service only availability is checked; continue skips rows where
                    // nothing changed, so changed is set only for real updates.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null)
                            continue;

                        String uri = trackItem.uri;
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                if (keepDownloads && isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setAvailable(uri, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloads && isCachedFilePresent(cacheItem.fileName)) {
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

            // Autoboxed to Boolean and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Repaints only when the task was not cancelled and at least one record changed.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
