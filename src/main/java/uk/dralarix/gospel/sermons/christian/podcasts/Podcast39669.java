/*
 * Shows one podcast's episode list and drives its playback, downloads and per-episode actions from
 * a single activity. The Playlist it holds is the shared object: the playlist manager service
 * loads, expands and saves it, with the list handed across through Podcast39669_PlaylistManager's
 * static current-playlist slot and results announced by local broadcast; the bound AudioService
 * plays it, and the bound AudioCacheService tracks each episode's download state and saved
 * progress. onStart binds both services and registers four local receivers, onStop saves, unbinds
 * and unregisters them, so service calls in between must tolerate a missing service. The service
 * connections, the playlist receiver and refreshList may each adopt the playlist, start a
 * SyncCacheTask and consume a pending auto-play request, while long-press menus, option items and
 * transport buttons become intents to these services and track details are fetched by background
 * tasks behind dialogs 3 and 2.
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
 * The listener interfaces let the episode rows and the PlaylistAdapter call back into this
 * activity; refreshList passes the activity itself as three of the adapter's constructor
 * arguments.
 */
public class Podcast39669 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so it is shared by every instance; when false, onCreateItemContextMenu leaves out
     * the Download and Download-and-play entries while still offering Cancel and Stream.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * One gate object shared by all instances of this activity; shouldShowAds asks it on each
     * call.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    // Context menu group ids
    private static final int MENU_ITEM_RINGTONE = 1;
    /**
     * The item id of each added entry carries the playlist index, so onContextItemSelected
     * recovers both the action and the episode from one MenuItem. The ringtone, notification and
     * alarm values double as permission request codes, which is why onRequestPermissionsResult
     * switches on them; any renumbering must keep all values distinct.
     */
    private static final int MENU_ITEM_NOTIFICATION = 2;
    private static final int MENU_ITEM_ALARM = 3;
    private static final int MENU_ITEM_SHARE = 4;
    private static final int MENU_ITEM_DETAILS = 6;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Passed to AppUtils.getAppName for the fallback share text in both share paths.
     */
    int defaultTitleResId = -1;
    /**
     * Last message shown by showStatus; kept in the saved state so a recreated activity shows it
     * again.
     */
    private String statusText;
    /**
     * With pendingItemId, remembers which sound action (group id) and playlist index wait for a
     * permission or settings screen; -1 in either means nothing is pending, and each exit of that
     * flow resets both to -1.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int unsetFlagsX = -536870913;
    private int unsetFlagsY = -536870913;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * audioBound is set by the connection callback and audioBindRequested when bindService is
     * called, so onStart does not issue a second bind while the first is still connecting; onStop
     * clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pair for the cache service; onStop also drops cacheService itself, so code that uses it
     * checks for null first.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Latest SyncCacheTask; onStop cancels the one stored here.
     */
    private SyncCacheTask syncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text, saved only while that dialog shows and reapplied
     * after layout in onPrepareDialog; prepareTrackInfo resets it to 0 for a new item.
     */
    int infoScrollY;

    /**
     * These strings are filled by setTrackInfo, kept across recreation through the saved state,
     * and drawn by onPrepareDialog, which hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; set before showDialog(3), cleared when the result
     * arrives or the fetch fails, and saved as a parcelable so a recreated activity restarts the
     * fetch.
     */
    AudioItem pendingItem;

    /**
     * Running detail fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Uri for which isNewHtml answers false, so onPrepareDialog skips the stream download for it
     * and shows empty details instead; kept across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the episodes come from the playlist manager's load and expand cycle rather than
     * straight from resources; decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending asks for track 0 once the list and the service are both ready;
     * autoPlayTrack, read from the launching intent's AutoPlayTrack extra with -1 meaning none,
     * asks for a given index and takes precedence. Whichever of onServiceConnected and refreshList
     * first has both a playlist and a service consumes the request.
     */
    private boolean autoPlayPending;
    /**
     * These three gate the ringtone, notification and alarm long-press actions;
     * onContextItemSelected ignores those groups while the matching flag is false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean retainingInstance;
    /**
     * showShareAction adds Share to each long-press menu and lets that group run; showShareIcon
     * keeps the share action in the options menu, which otherwise removes it.
     */
    private boolean showShareAction = true;
    private boolean showShareIcon = true;
    private boolean timeTextVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; detail callbacks
     * use it to touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null before the menu exists or when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to start the refresh indicator made while refreshItem was null, so
     * onCreateOptionsMenu can apply it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * carried in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown; onPrepareDialog fills that dialog only when this is set, and
     * both of its dismiss paths clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it may be replaced by the service's copy, a loaded copy or an
     * expanded copy, and is null until the first load or build finishes.
     */
    private Playlist playlist;
    private TrackInfoTask.Listener cacheSource;
    /**
     * The seek bar and time views are looked up lazily and dropped in onStop; updates skip them
     * while they are null.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last non -1 position reported through onPositionChanged.
     */
    private int seekPosition;

    /**
     * Runs when the audio service binds: it links the service and this screen's playlist, then
     * starts a cache sync and any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Casting the binder to ServiceBinder relies on the service being bound in this
            // process; serviceRef yields the service object itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // With no playlist yet nothing is linked here; the playlist receiver later passes the
            // loaded list through updateFromPlaylist, and refreshList then runs any auto-play.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service already holding a non-empty list is touched only when that list is
                // this playlist, so playback of another podcast continues; an empty or absent
                // service list is simply replaced by ours.
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // The service already plays this playlist, so adopt its copy
                        playlist = current;
                        // Every path here that gives the service a playlist also sets playerType
                        // to 2 and makes it active. Keep the three together.
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        // The adapter must show the service's instance so the current index and
                        // playback state it draws come from the list being played.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Service state is now known, so cache statuses can be brought in line with the
                // player.
                startSyncTask();
                // The auto-play request is consumed here and both flags cleared so refreshList
                // does not start it again; for example, a launch with AutoPlayTrack 3 plays index
                // 3 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // goto_current_track's visibility depends on the service, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the last service object until
            // onDestroy.
            audioBound = false;
        }
    };

    /**
     * Runs when the cache service binds: it loads this podcast's cache records and lets the list
     * rows show download state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this podcast's own records merged into
            // it; onStart repeats the same two calls in the same order when the service is already
            // bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39669_cache.dat");
            // The two bindings complete independently, so the audio service is reactivated here
            // too when it plays this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // Rows read download state and progress through this cache.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // The sync needs both playlist and cache, so it is started again now that the cache is
            // here.
            startSyncTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Everything that refers to the lost service is dropped, and the rows then draw
            // without cache state.
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the visibility of the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run applies the current flag and then inverts it, so successive runs alternate
            // between visible and invisible; it does nothing until setCurrentTimeText has looked
            // up timeCurrentView.
            if (timeCurrentView != null) {
                if (timeTextVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Both branches set the bar to the reported position; -1, meaning no position, shows
            // 0:00 instead of a formatted time.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself after 1000 ms only while the service plays, so the loop ends
                    // on pause or stop and must be posted again to restart.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Collapses the refresh action and clears progressWhenReady so a later onCreateOptionsMenu
     * does not start it again.
     */
    private void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes this playlist through the manager's static slot before the SAVE intent starts the
     * manager, naming the same JSON file that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.action.SAVE",
                null, this, Podcast39669_PlaylistManager.class);
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39669_playlist.json");
        Podcast39669_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svc);
    }

    /**
     * PendingIntent that starts playback of one track. With flag 0, a request code already used
     * for an equal intent would return the existing PendingIntent with its old extras, since
     * extras are not compared, so callers pass a fresh code from RequestCodes.next().
     */
    static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int index, final String title, final int code) {
        Intent svc = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, code, svc, 0);
    }

    /**
     * Builds the PLAY intent for the audio service: track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, the title only when non-empty, and a
     * PendingIntent that starts the manager loading the saved JSON playlist. That inner
     * PendingIntent takes its own fresh request code so it never matches an earlier one.
     */
    private static Intent createPlayIntent(final Context context, final Playlist playlist, final int index, final String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39669_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39669_PlaylistManager.createLoadIntent(context, "Podcast39669_playlist.json");
        int requestCode = RequestCodes.next();
        PendingIntent pi = PendingIntent.getService(context, requestCode, loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }

    /**
     * Builds the share line for one track, wrapped in the listening_to string. With a title,
     * artist, album and date follow in brackets in that order, each only when non-empty, then a
     * space and the uri; for example title T, artist A and album B give "T (A, B) " followed by
     * the uri. Without a title the text is the uri alone, and a null track gives an empty
     * argument.
     */
    private String buildNowPlayingText(final AudioItem track) {
        String text = "";
        if (track != null) {
            String label = track.title;
            if (label != null && label.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    // Date only, with month and weekday names abbreviated, formatted in the
                    // device's locale.
                    int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(this, d.getTime(), flags);
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            Date d = DateParser.parse(year);
                            label += ", " + DateUtils.formatDateTime(this, d.getTime(), flags);
                        }
                    } else if (hasYear) {
                        Date d = DateParser.parse(year);
                        label += DateUtils.formatDateTime(this, d.getTime(), flags);
                    }
                    label += ")";
                }
                if (label.length() > 0) {
                    label += " ";
                }
                label += track.uri;
                text = label;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, expanding the list
     * on the latter.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.action.LOAD",
                null, this, Podcast39669_PlaylistManager.class);
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39669_playlist.json");
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svc);
    }

    /**
     * OK and Cancel share one click listener, so callers switch on BUTTON_POSITIVE versus
     * BUTTON_NEGATIVE; dismissing by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Called from a detail task's listener. Task and pending item are cleared at once so a
     * rotation does not restart the fetch; the dialog work is posted to the main thread, where the
     * progress dialog is removed rather than dismissed so onPrepareDialog runs afresh next time,
     * the fields are filled, and dialog 2 is shown scrolled to the top.
     */
    private void prepareTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and, when info is non-null and not the very
     * TrackInfo2.empty() object, from its server data. A song title goes after the item title with
     * a blank line between, so item S and song Q give S, two line separators, then Q. The server
     * block lists online state, listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are emptied every time, so those sections stay hidden.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + sep + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri or for the one stored in lastBadHtml.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Copies the field first because SyncCacheTask calls this off the main thread while onStop may
     * null cacheService; a null cache, an empty name or an absent file all give false.
     */
    private boolean cachedFileExists(final String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Keeps the message for the saved state, then writes it to the track title view, looking the
     * view up again after playTrack or onStop dropped it.
     */
    private void showStatus(final String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the audio service while keeping the service's
     * place in it. If the service's list still matches this.playlist nothing is reindexed; if it
     * is another playlist the method returns and the service keeps its own. Otherwise the episode
     * at the service's index is checked in the new list and, when it differs, searched by identity
     * then uri. Example: the service was on index 4, a new episode was added first, the search
     * finds it at 5, and 5 becomes current.
     */
    private void updateFromPlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            // With no list in the service there is no place to keep, so the new list is handed
            // over without copying a playback state.
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keep the track the service is playing selected in the new playlist
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state so the long-press menu, which reads
                // playlist.playbackState, matches the player.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Second step of setting a sound: make sure external storage may be written. The group id
     * doubles as the permission request code so onRequestPermissionsResult knows which sound to
     * set. When a rationale is due the confirm dialog asks first, and Cancel or dismissal clears
     * the pending ids; when the permission is already held, setAsSound runs at once and the ids
     * are cleared.
     */
    private void requestSetSoundPermission(final int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String text = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast39669.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(text, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
            }
        } else {
            // permission already granted
            switch (groupId) {
                case MENU_ITEM_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_ITEM_NOTIFICATION:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ITEM_ALARM:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its enum name under
     * REPEAT_MODE in the SoundBoardActivity preferences file with a synchronous commit, and shows
     * the message when one is given. One Toast is reused, so quick taps replace its text instead
     * of queuing toasts; the options-menu path passes null and shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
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
     * First step of setting a sound on API 23 and later: explains the need, then opens the system
     * write-settings screen for this package under request code 50, which onActivityResult picks
     * up. Cancel or dismissal clears the pending ids.
     */
    private void requestWriteSettingsPermission(final int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        final String text = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroupId = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(text, onClickListener, onCancelListener);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones only, that isCellularNetwork holds; each
     * failure shows its own toast. Then SetRingtoneService is started with the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isCellularNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays one episode. The current index is set even when no service is there, so the selection
     * moves regardless. The track is read from the adapter, so adapter and playlist must agree on
     * positions. Saved cache progress of 0 or more is passed as SEEK_TO, so a half-heard episode
     * resumes where it stopped. When the service is not bound yet, the same play intent is also
     * used to bind it.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
            if (cacheService != null) {
                int seekTo = cacheService.getProgress(track.uri);
                if (seekTo >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The title view is looked up again on the next showStatus.
            trackTitleView = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Localised name of a RingtoneManager type for toasts; any other type throws, so callers pass
     * only the three handled here.
     */
    private String soundTypeName(final int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Finds time_current lazily and skips the update while the layout has no such view.
     */
    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A new task is made on every call because an AsyncTask instance can execute only once; only
     * the latest one is kept for onStop to cancel.
     */
    private void startSyncTask() {
        syncTask = new SyncCacheTask();
        if (syncTask != null) {
            syncTask.execute();
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save
     * the result to the JSON file. Unlike the direct build in onCreate, the expander here gets no
     * arrays; their resource ids travel in the intent instead. PlaylistManagerReceiver stops the
     * refresh indicator started here on PLAYLIST_EXPANDED or on ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39669_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast39669/podcast_playlist_407387_214224_39669";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669_Episode";
        // The playlist must be set before the service is started
        Podcast39669_PlaylistManager.setCurrentPlaylist(expander.build());

        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39669_track_files);
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39669_track_titles);
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39669_track_descriptions);
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39669_track_types);
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39669_playlist.json");
        svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshIndicator();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as its
     * listeners; later calls swap in the playlist and, when bound, the cache. Then the saved
     * scroll position is restored and a pending auto-play runs, but only when the service is
     * stopped, or paused on another playlist, so a playing episode or a paused episode of this
     * list is not interrupted. autoPlayTrack is cleared whenever it was set, even if nothing
     * played; without a playlist or service both requests wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this,
                            playlist, cacheService, R.layout.podcast_list_row_podcast39669));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle mode given to playlists built or adopted here, starting from SEQUENTIAL.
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
     * Scrolls to the index saved under listIndex in this activity's own preferences, or to the top
     * when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0); // default to start of list
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, together with the
     * playlist's playback state name and current index; nothing is written while there is no
     * layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True only when audioService is set and plays this same playlist; it decides whether prev and
     * next go to the service and whether player broadcasts are handled.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist pl = audioService.getPlaylist();
            result = playlist.isSamePlaylist(pl);
        }
        return result;
    }

    /**
     * Before API 23 system settings need no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when the telephony service is missing or reports any phone type, so only a device
     * reporting PHONE_TYPE_NONE counts as having no cellular radio.
     */
    private boolean isCellularNetwork() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action when the menu exists; otherwise progressWhenReady makes
     * onCreateOptionsMenu expand it later.
     */
    private void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Opens the episode screen for the tapped row with CLEAR_TOP; the playlist is published
     * through the manager's static slot first, and the launch goes through
     * AdLoader.showInterstitial with an IntentLauncher. Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39669_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast39669_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * -1 is not stored, so seekPosition keeps the last real position.
     */
    @Override
    protected final void onPositionChanged(int position, int trackIndex) {
        if (position != -1) {
            this.seekPosition = position;
        }
    }

    /**
     * Builds the long-press menu for one episode: each entry's group is its action and its item id
     * the index. Entries that depend on the cache appear only while the cache service is bound. A
     * remote downloadable episode with no local file gets download, cancel, stream, pause, stop
     * and rewind entries chosen by cache status; any other episode gets play, pause, stop, rewind
     * and delete chosen by playback state. Example: a remote episode with status NONE, not
     * current, with saved progress, gets Download and play, Download, Stream and Rewind.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                // True only when the service plays this playlist and the row is its current index.
                boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadMenuEnabled) {
                        boolean canDl = false;
                        String uri = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService.getStatus(uri);
                            // Download is offered unless the episode is queued, downloading,
                            // downloaded or playing; Download and play is also withheld while it
                            // streams.
                            canDl = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDl) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_ITEM_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_ITEM_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean canDl = false;
                    String uri = item.uri;
                    if (cacheService != null) {
                        // Cancel appears only while a download is running.
                        canDl = cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (canDl) {
                        menu.add(MENU_ITEM_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    canDl = false;
                    uri = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(uri);
                        // Stream is offered unless the episode already streams, downloads, is
                        // downloaded or plays.
                        canDl = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canDl) {
                        menu.add(MENU_ITEM_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause needs the service to be playing this very row.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(MENU_ITEM_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current row, rewind depends on the player's position; for any other
                    // row, on the progress the cache saved.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_ITEM_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This branch reads the state copied into the playlist instead of asking the
                    // service; Play is hidden only when this row is current and Playing.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_ITEM_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_ITEM_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_ITEM_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(MENU_ITEM_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears for any episode with a downloaded local file.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(MENU_ITEM_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share does not depend on the cache, so it is added even while the cache service is
            // unbound.
            if (showShareAction) {
                menu.add(MENU_ITEM_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Not the app's home screen.
     */
    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * Activity class names for the base class, read from a string array resource.
     */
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
        return getString(R.string.Podcast39669_activity_title);
    }

    /**
     * Each call asks the shared gate whether ads may show, passing "none".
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
     * After the base class, loads a banner into contentAdLayout, as onCreate also does.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now in place and an action is pending, it moves on to the storage-permission
     * step with the stored group and index; otherwise the pending action is dropped. The base
     * class still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestSetSoundPermission(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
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
     * Transport buttons. Play, pause and stop act only while audioService is set; without it the
     * tap does nothing. Play hands this playlist to the service and plays its current index, or 0
     * without a playlist.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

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
                Analytics.logEvent("Podcast", "Play", "Podcast39669");
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are sent to it; otherwise
            // only the local selection moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            return;
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast naming the
            // new mode; without a playlist the mode counts as OFF, so the first tap sets
            // ONE_TRACK.
            String msg;
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;

                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;

                case ALL_TRACKS:
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Handles long-press choices. An item id of -1 cannot be a playlist index and goes to the base
     * class, as does an unknown group; each handled group returns true even when its guard skipped
     * the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case MENU_ITEM_STREAM:
            case MENU_ITEM_PLAY:
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast39669");
                break;
            case MENU_ITEM_PAUSE:
                // Pause and stop are sent only when the chosen row is the service's current track
                // in this playlist, and they make the service active with player type 2 first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the playing row the player seeks to 0 and the saved progress is zeroed; for any
            // other row only the saved progress is zeroed, which needs the cache. Rows are redrawn
            // only when one of these happened.
            case MENU_ITEM_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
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
            }
            // Shares the buildNowPlayingText line, falling back to the app name when it is empty;
            // a missing playlist or item shows an error toast instead.
            case MENU_ITEM_SHARE:
                if (showShareAction) {
                    int errId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            errId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Setting a sound takes two grants: first WRITE_SETTINGS through the system screen,
            // then the storage permission, and only then setAsSound. Each stage stores the group
            // and index so the next can resume.
            case MENU_ITEM_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(MENU_ITEM_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_RINGTONE, index);
                    }
                }
                break;
            case MENU_ITEM_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(MENU_ITEM_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_ITEM_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(MENU_ITEM_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(MENU_ITEM_ALARM, index);
                    }
                }
                break;
            case MENU_ITEM_DETAILS:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Live streams and non-downloadable items are skipped. Without a bound cache service,
            // the download is requested by starting the service directly with AUTOPLAY false.
            case MENU_ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false);
                        } else {
                            Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(svc);
                        }
                    }
                }
                break;
            // Creates a play PendingIntent with a fresh request code and hands it to the cache
            // service as the autoplay intent, directly when bound or inside a DOWNLOAD intent
            // otherwise.
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        int code = RequestCodes.next();
                        PendingIntent pi = createPlayPendingIntent(this, playlist, index, audioItem.title, code);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pi);
                            } else {
                                Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pi);
                                startService(svc);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast39669");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                // Cancel works only through the bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_ITEM_DELETE:
                // Removes the downloaded copy, through the bound service or a DELETE intent when
                // it is unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            startService(svc);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog, status and refresh state from a saved bundle, reads the
     * auto-play request, and chooses where the playlist comes from. When the playlist manager is
     * idle, an expandable playlist is loaded from its saved JSON file, while a fixed one is built
     * at once from the resource arrays and shown. When the manager is busy its broadcast will
     * deliver the list, and only the refresh indicator is restored if it is expanding.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast39669_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean mayShowDialog;
        if (savedInstanceState != null) {
            // The dialog may be needed again when it was showing or when a fetch was under way,
            // since onPrepareDialog restarts the fetch from pendingItem.
            mayShowDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = mayShowDialog;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                mayShowDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatus(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            mayShowDialog = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Podcast39669_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39669_track_types, R.array.Podcast39669_track_files);
            if (playlistExpandable) {
                // Load the saved playlist if it is not too old
                needRefreshAction = true;
                // Passes 0 instead of one day when the track-info dialog is showing or about to be
                // shown.
                long maxAge = showingTrackInfo || mayShowDialog ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast39669/podcast_playlist_407387_214224_39669";
                expander = expander.fromResources(this, R.array.Podcast39669_track_files, R.array.Podcast39669_track_titles, R.array.Podcast39669_track_descriptions, R.array.Podcast39669_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669_Episode";
                playlist = expander.build();
                refreshList();
            }
        } else {
            // A saved bundle already restored both flags; only a fresh start computes them here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39669_track_types, R.array.Podcast39669_track_files);
            }
            if (Podcast39669_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adContent);
        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track details and keeps its inflated view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch and removes the dialog, so
     * the next showDialog(3) builds and prepares a new one. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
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
                    public void onCancel(final DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Inflates the options menu, pins share as an icon or removes it, and keeps the refresh item
     * only when needRefreshAction is set, starting its indicator if a start was requested before
     * the menu existed. The base class's createOptionsMenu gives the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareIcon) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any detail fetch and drops the pending item and service reference before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Unhandled ids, including the shuffle entries, reach the base class because OK
     * stays false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean OK = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                OK = true;
                break;

            case R.id.share: {
                // Share text: with an active service, its now-playing text unless empty or equal
                // to no_track, then the current item's uri; otherwise the playlist's current item
                // through buildNowPlayingText; and if all of that is empty, the app name.
                String extraText = "";
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                OK = true;
                break;
            }

            case R.id.preferences: {
                final Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                OK = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    OK = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    OK = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    OK = true;
                }
                break;

            case R.id.goto_current_track: {
                // Opens the episode screen only when the service plays this playlist and it has a
                // current index; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (isPlaylist && currentTrack != -1) {
                        Intent detailIntent = new Intent(this, Podcast39669_Episode.class);
                        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        detailIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast39669_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(detailIntent);
                        OK = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                OK = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39669");
                OK = true;
                break;

            default:
                break;
        }
        return OK || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo strings each time it is shown, with each section
     * hidden when its string is empty. Dialog 3 starts the fetch for pendingItem: a live stream
     * goes to a Downloader unless its uri is in lastBadHtml, in which case empty details show at
     * once; an asset is read from the app's assets; anything else goes to RemoteInfoTask. Each
     * result ends in prepareTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    int visibility;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title != null && title.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                        visibility = View.GONE;
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                        visibility = View.GONE;
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                        visibility = View.GONE;
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                        visibility = View.GONE;
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Restore the scroll position once the layout is done
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, infoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            case 3:
                // Local copy so the listeners keep this item even after the field is cleared.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 info) {
                                    prepareTrackInfo(pendingItem, info);
                                }
                            };
                            Downloader task = new Downloader(listener);
                            this.currentTask = task;
                            task.execute(pendingItem.uri);
                            return;
                        }
                        prepareTrackInfo(pendingItem, TrackInfo2.empty());
                        return;
                    }
                    this.pendingItem = pendingItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 info) {
                            prepareTrackInfo(pendingItem, info);
                        }
                    };

                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String uri = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when it is set, so folder f
                            // and uri u open f/u; otherwise the uri itself is the asset path.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            this.pendingItem = null;
                            Handler handler = mainHandler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    currentTask = task;
                    task.execute(pendingItem.uri);
                    return;
                }
                // With nothing to fetch, the progress dialog is removed on a posted turn rather
                // than inside this prepare callback.
                Handler handler = mainHandler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows goto_current_track only while the service plays this playlist and the playlist has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                visible = isPlaylist && currentTrack != -1;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound group ids set in requestSetSoundPermission; a grant sets the
     * pending index as that sound and a denial does nothing. Both pending ids are reset afterwards
     * in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_ITEM_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ITEM_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * On return to an expandable list, the ad state is reset and the manager's recorded status
     * decides the refresh: EXPANDED starts a new expansion, SAVED reloads the file if under a day
     * old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast39669_PlaylistManager.readStatus(this);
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
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, track-info, status and refresh state that onCreate restores. The pending
     * item is written only when set, and the scroll position only while dialog 2 shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                infoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the two services unless bound or already binding, and registers the four local
     * receivers once each; onStop undoes all of this. The cache service is started as well as
     * bound, and bound with BIND_IMPORTANT. When it is already bound, the cache files are selected
     * and merged again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            // Add a hint
            svc.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent svc = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(svc);
            bindService(svc, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39669_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task and unbinds the audio service. The adapter drops the cache, and requestSaveCache
     * runs before the cache service is unbound and nulled since it is given that reference. Then
     * all receivers are unregistered, view references dropped and the refresh indicator stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast39669_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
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

        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        stopRefreshIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Takes load, expand and error results from the playlist manager for this podcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old list: true
                // when the service has no list or plays this same one.
                final boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                final Playlist list = Podcast39669_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // The loaded list replaces the current one with repeat OFF and the current
                    // shuffle mode, is merged with the service's position, shown, and saved back.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was loaded, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist list = Podcast39669_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // Same steps as a load except the save, which expandPlaylist already asked the
                    // manager to do after expanding.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateFromPlaylist(playlist);
                    refreshList();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshIndicator();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39669.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING,
                // which ends a refresh, is acted on.
                String value = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the rows in step with download, deletion and cache-load events.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Any status change redraws every row.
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
                // The deletion toast shows only for a uri that belongs to this playlist.
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast39669.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the shared cache file and this podcast's own file trigger a resync and
                // redraw.
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast39669_cache.dat")) {
                        startSyncTask();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Errors show as a toast only when they carry a message.
                String errMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errMsg != null && errMsg.length() > 0) {
                    Toast.makeText(Podcast39669.this, errMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Player broadcasts matter only while the service plays this playlist; all are ignored
     * otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Podcast39669.this.isPlayingPlaylist()) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                // A state change redraws every row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time text follow the reported position, with 0 when the extra
                // is absent.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Player errors go to the track title area through showStatus.
                String errMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    showStatus(errMsg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Runs off the main thread, reading playlist and audioService directly and taking a local
         * copy of the cache service. For each cached episode: an available entry is marked
         * unavailable unless wifiOnly is true and its file exists; an unavailable DOWNLOADED entry
         * becomes available when both hold, else drops to NONE. Queued entries start downloading
         * when downloads are allowed, and PLAYING or STREAMING entries that are not the player's
         * current track become STOPPED. Without a service only the availability pass runs. Returns
         * whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            AudioCacheService cacheService = Podcast39669.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                final boolean wifiOnly = StorageUtils.isExternalStorageAvailable();
                final boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked on each pass so onStop can end the loop early.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(wifiOnly && cachedFileExists(cacheItem.fileName))) {
                                        // File is not available
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiOnly && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its status from the player
                            if (isCurrentList && isCurrentTrack) {
                                final CacheItem.CacheStatus status;
                                if (audioService.isPlaying()) {
                                    status = audioService.isStreaming() ?
                                            CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    status = null;
                                }
                                if (status != null) {
                                    cacheService.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only availability is checked; continue skips entries that
                    // need no change, so changed stays false for them.
                    for (int i = 0, n = playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (wifiOnly && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && cachedFileExists(cacheItem.fileName)) {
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Redraws only when the task finished uncancelled and changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
