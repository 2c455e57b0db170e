/*
 * Drives the podcast episode list screen. It builds or loads a playlist, shows it in a
 * RecyclerView, and passes play, pause, download, share and ringtone requests to background
 * services through intents. It binds to AudioService for playback and to AudioCacheService for
 * downloads and saved progress in onStart, and releases both in onStop; most actions check these
 * references for null because either binding may not have arrived yet. Playlists come either
 * straight from resource arrays or through Podcast24774_PlaylistManager, which loads, expands and
 * saves them in the background and answers with local broadcasts handled by the inner receivers. A
 * CacheSyncTask reconciles cache records with files on storage and with the player whenever a
 * service or cache file becomes ready, while track details are fetched behind a progress dialog
 * and shown in a second dialog whose fields survive recreation through the saved instance state.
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
import java.util.Date;

/**
 * Activity that is also its own click, context-menu and adapter listener, so setupRecyclerAdapter
 * passes this instance as the first three PlaylistAdapter constructor arguments. Its state is
 * split between fields written in onSaveInstanceState, values kept in private SharedPreferences
 * (the scroll row and the repeat mode) and whatever the two bound services hold.
 */
public class Podcast24774 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so it is shared by every instance of this activity; onCreateItemContextMenu offers
     * download entries only while it is true.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Static gate consulted by shouldShowAds with the argument "none".
     */
    private static AndromoActivity.AdGate preferenceHelper = new AndromoActivity.AdGate();

    /**
     * Resource id handed to AppUtils.getAppName when the share text falls back to the app title;
     * -1 is passed on unchanged.
     */
    int shareTitleId = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track-info dialog state for dialog id 2. showTrackInfo fills these fields, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation, including the
     * description scroll offset held in trackInfoScrollY.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated track-info layout, set when dialog 2 is created; onPrepareDialog and
     * onSaveInstanceState search it for the individual views.
     */
    private View trackInfoView;

    /**
     * True while dialog 2 is meant to be on screen. Its OK and cancel handlers clear it, and when
     * it is restored as true onCreate loads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched behind dialog 3, and the task fetching them. Both
     * are cleared in showTrackInfo, when dialog 3 is cancelled and in onDestroy; pendingItem is
     * parcelled into the saved state so a recreated activity knows a lookup was running.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Saved and restored under the key "LastBad7Html"; isNewErrorHtml compares an item's uri
     * against it.
     */
    volatile String lastErrorHtml;

    /**
     * Last text set through setStatusText, kept so the track title view can be refilled after
     * recreation.
     */
    private String statusText;

    /**
     * progressVisible means the refresh animation is owed but no menu item existed yet;
     * needRefresh keeps the Refresh entry in the options menu; playlistExpandable means the
     * playlist comes from the playlist manager rather than straight from resources. All three are
     * saved in the instance state.
     */
    private boolean progressVisible;
    private boolean playlistExpandable;
    private boolean needRefresh;
    private MenuItem refreshItem;

    /**
     * lastRotation holds the display rotation read in onCreate; configChanging is set when the
     * activity is retained for a configuration change and cleared again in onPause.
     */
    private int lastRotation = -1;
    private boolean configChanging;

    /**
     * Gates for the ringtone, notification and alarm entries in onContextItemSelected; each must
     * be true before any permission request for that choice starts.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * State of a ringtone request that is waiting on a permission dialog or the settings screen:
     * the request code (1 ringtone, 2 notification, 3 alarm) and, in pendingRequestType, the
     * playlist row index passed from onContextItemSelected. -1 in both means nothing is pending;
     * the paths that finish or abandon the request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences.getPlayMode in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Service references taken from the binder in the connection callbacks and null until bound;
     * audioCacheService is set back to null in onStop, audioService in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * shareEnabled controls the Share context-menu entry and its handling; showShareAction pins
     * the Share action in the toolbar instead of removing it.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Set in onCreate; saveListState reads the first fully visible row from this layout manager
     * and restoreScrollPosition scrolls it back.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Row index last reported through onPositionChanged; reports of -1 are ignored, so the last
     * real position is kept.
     */
    private int visibleIndex;

    /**
     * Player views looked up lazily by id; onStop drops the title view and seek bar, so the first
     * lookup after a restart finds the current layout.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Flipped on each tick of the blink runnable so the elapsed-time view alternates between
     * visible and invisible.
     */
    private boolean timeVisible = false;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * autoPlayIndex comes from the launching intent's "AutoPlayTrack" extra (-1 means none). Both
     * autoplay requests wait until a playlist and the audio service are available and are cleared
     * once acted on.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;

    /**
     * One Toast reused by setRepeatMode, whose text is replaced on each repeated tap.
     */
    private Toast toast = null;

    /**
     * This screen's playlist. Manager broadcasts replace it, and onServiceConnected swaps in the
     * player's own instance when both hold the same playlist, so a reference kept elsewhere can go
     * stale.
     */
    private Playlist playlist;

    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceStarting marks a bind
     * already requested, so onStart does not bind a second time while the connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Same pair for the cache service. cacheSyncTask holds the latest sync pass so onStop can
     * cancel it; each new pass replaces the reference.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private CacheSyncTask cacheSyncTask;

    /**
     * Local-broadcast receivers registered in onStart and unregistered in onStop; a null field
     * means not registered, which keeps either method from doing it twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * there; used to move dialog work onto it from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot selectedItem;
    /**
     * Binding to AudioCacheService. On connect it selects the shared cache, merges this podcast's
     * cache file, reactivates the player when it already holds this playlist, gives the adapter
     * the cache so rows can show download state, and starts a sync pass.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service, which is cast to AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            // Selects "audio_cache.dat" first and then merges "Podcast24774_cache.dat";
            // AudioCacheServiceReceiver reruns the sync when a LOADED broadcast names either file.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24774_cache.dat");

            // Only an identical playlist is reactivated here; a different playlist held by the
            // player is left alone.
            if (audioService != null && playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(currentPlaylist))
                    audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            // The sync reads both services, and it is started from each connection callback, so
            // the callback that arrives last runs it with both references in place.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // On a disconnect the adapter loses the cache, so rows stop reading from the service
            // that is gone.
            audioCacheBound = false;

            selectedItem = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };
    /**
     * Binding to AudioService. If the player has no playlist, this screen's playlist is given to
     * it; if it already holds the same playlist, this screen adopts the player's instance so both
     * share one current index and playback state. Autoplay requests made before the binding
     * existed are carried out here.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 2 is the player type value used for every intent and assignment in this
                    // class.
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // The adapter is pointed at the adopted instance so its rows show the player's
                    // current track.
                    RecyclerView rv = recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter) rv.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                // An explicit index wins over the generic pending flag, which plays row 0; both
                // are cleared so autoplay happens once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show "go to current track" now
            // that the player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Runnable wrapped by BlinkTimer that toggles the elapsed-time view. Starting with timeVisible
     * false, the first run hides the view and sets the flag to true; the next run shows it and
     * sets the flag to false, so the view alternates on each tick.
     */
    private BlinkTimer blinkRunner = new BlinkTimer((Runnable)
            new Runnable() {
                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        TextView textView = timeCurrentView;
                        int i;
                        if (timeVisible) {
                            i = View.VISIBLE;
                        } else {
                            i = View.INVISIBLE;
                        }
                        textView.setVisibility(i);
                        timeVisible = !timeVisible;
                    }
                }
            }
    );
    /**
     * Refreshes the seek bar and elapsed time from the player and reposts itself every 1000 ms
     * while it plays; once playback stops, the chain ends after one last update. A position of -1
     * sets the bar to -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || (seekBar == null))
                return;
            int timeElapsed = audioService.getPosition();
            if (timeElapsed != -1) {
                seekBar.setProgress(timeElapsed);
                // Looked up on first use; if the layout has no such view, the text update is
                // skipped.
                if (timeCurrentView == null)
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                if (timeCurrentView != null)
                    timeCurrentView.setText(TimeFormatter.format(timeElapsed));
            }
            else {
                seekBar.setProgress(timeElapsed);
                if (timeCurrentView == null)
                    timeCurrentView = (TextView) findViewById(R.id.time_current);
                if (timeCurrentView != null)
                    timeCurrentView.setText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed((Runnable) this, 1000);
        }
    };

    /**
     * Ends the refresh animation by collapsing the refresh item's action view, and clears the owed
     * flag so onCreateOptionsMenu does not start the animation again.
     */
    private void stopProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        this.progressVisible = false;
    }

    /**
     * Asks Podcast24774_PlaylistManager to write the playlist to "Podcast24774_playlist.json". The
     * playlist travels through the manager's static setter, not the intent, so it is set before
     * the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.SAVE",
                null, this,
                Podcast24774_PlaylistManager.class
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24774_playlist.json"
        );
        Podcast24774_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * PendingIntent that makes AudioService play the given row; onContextItemSelected hands it to
     * the download as the autoplay target. With flags 0 an existing PendingIntent with the same
     * request code and an equal intent, compared without extras, is returned instead of a new one,
     * and the caller in this class passes RequestCodes.next() as the code.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent originalIntent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, originalIntent, 0);
    }

    /**
     * Builds the PLAY intent: the row index, player type 2, the playlist id when there is a
     * playlist, the manager's action prefix, an optional title, and a PendingIntent for the
     * manager's load of "Podcast24774_playlist.json".
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY",
                null, context,
                AudioService.class
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                index
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                2
        );

        if (playlist != null) {
            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID",
                    playlist.id
            );
        }

        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24774_PlaylistManager.getActionPrefix()
        );

        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && (!title.isEmpty())) {
            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE",
                    title
            );
        }

        Intent loadIntent = Podcast24774_PlaylistManager.createLoadIntent(context, "Podcast24774_playlist.json");
        // Each call creates its load PendingIntent under the next request code from RequestCodes.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent
        );

        return intent;
    }

    /**
     * Share text for one item, wrapped in R.string.listening_to. With a title, whichever of album,
     * artist and date are present go in brackets, separated by commas, followed by a space and the
     * uri; for title "Talk", artist "Ann" and no album or date this gives "Talk (Ann) " plus the
     * uri. Without a title only the uri is used, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                text = item.title;

                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.date;

                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    text = text + " (";

                    if (hasAlbum) {
                        text = text + itemAlbum;

                        if (hasArtist) {
                            text = text + ", " + itemArtist;
                        }

                        if (hasYear) {
                            // The date string goes through DateParser and is shown as an
                            // abbreviated date without a time.
                            Date date = DateParser.parse(itemYear);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        text = text + itemArtist;

                        if (hasYear) {
                            Date date = DateParser.parse(itemYear);
                            text = text + ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(itemYear);
                        text = text + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    text = text + ")";
                }

                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds;
     * callers use 0 or 86,400,000 (one day). PlaylistManagerReceiver adopts the playlist on
     * PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.LOAD",
                null, this,
                Podcast24774_PlaylistManager.class
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24774_playlist.json"
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(intent);
    }

    /**
     * OK/Cancel dialog. Both buttons report to the same listener, which tells them apart by the
     * which value (-1 is the positive button), while dismissing with back or an outside tap goes
     * to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Final step of the track-info lookup. It clears the pending item and task, then on the main
     * thread closes progress dialog 3, fills the track-info fields and opens dialog 2. A null info
     * or the TrackInfo2.empty() instance yields just the item title and no server block; otherwise
     * the song title follows the item title after a blank line, and online status, listener
     * counts, peak, maximum and bitrate form the server text.
     */
    private void showTrackInfo(AudioItem item, TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutCastInfo;
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) trackInfoTitle = item.title + lineSeparator
                                + lineSeparator + info.getSongTitle();
                        else trackInfoTitle = item.title;

                        shoutCastInfo = (getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutCastInfo = "";
                    }

                    // Artist, album and year are always blanked here, so dialog 2 hides those
                    // sections.
                    trackInfoShoutcast = shoutCastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the player and to the playlist, stores the mode's enum name under
     * "REPEAT_MODE" in a private preferences file, and shows message in the reused toast when one
     * is given. commit writes synchronously before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(
                "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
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
     * True when uri is non-null and differs from lastErrorHtml; a null uri gives false.
     */
    private boolean isNewErrorHtml(String uri) {
        boolean retcode = false;

        if (uri != null && !uri.equals(lastErrorHtml)) {
            retcode = true;
        }

        return retcode;
    }

    /**
     * True only when the cache service is bound and the file exists at the path the cache service
     * gives for it; a null or empty name gives false without touching storage.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cache = audioCacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }

    /**
     * Storage step of the ringtone flow. It records the pending request, then, without write
     * permission, either shows a rationale dialog whose OK button asks the system or asks
     * directly; the answer arrives in onRequestPermissionsResult. When the permission is already
     * held it acts at once, mapping request code 1 to ringtone type 1, 2 to 2 and 3 to 4, and
     * clears the pending state.
     */
    private void requestStoragePermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE; the request code is
                                    // read from the field, which still holds the value recorded
                                    // above.
                                    case -1: {
                                        ActivityCompat.requestPermissions(
                                                Podcast24774.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    // Declining abandons the request, so the pending pair is
                                    // reset.
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode
                );
            }
        } else {
            // Request code 3 (alarm) becomes type 4, the value getRingtoneTypeLabel accepts for
            // the alarm label; an unknown code does nothing beyond resetting the pending state.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(requestType, 1);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(requestType, 2);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(requestType, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Stores the text for saving and shows it in the track title view, looking the view up again
     * after onStop or playTrack has dropped it.
     */
    private void setStatusText(String newText) {
        statusText = newText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the player while keeping its current track. If
     * the player's playlist is a different playlist altogether, nothing is handed over. Otherwise
     * the old index is kept when the item there is still the player's current item, else that item
     * is searched for by value and then by uri. Example: the player is on row 3 and a refresh put
     * a new episode first, so that episode is now row 4; getItem(3) no longer matches, indexOf
     * finds 4, and the new playlist is set to 4.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the player's playlist already matches the playlist field, index recovery is
                // skipped and only the playback state is copied.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int selectedIndex = currentPlaylist.getCurrentIndex();
                    if (selectedIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedIndex = newPlaylist.indexOf(currentItem);
                            // Falls back to a uri match when no equal item is found; an index that
                            // is still -1 or out of range leaves the new playlist's index
                            // unchanged.
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            selectedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The playback state is copied so menus and rows built from this playlist reflect
                // what the player is doing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the player had no playlist at all; the new one is then simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Final step of the ringtone flow: sends the selected row's item, the playlist folder and the
     * type (1 ringtone, 2 notification, 4 alarm) to SetRingtoneService. It refuses with a toast
     * when external storage is not mounted, there is no playlist or valid row, the item is a live
     * stream, or a ringtone is asked for on a device without telephony.
     */
    private void setRingtoneFromItem(int selectedIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    } else if ((!hasTelephony()) && ringtoneType == 1) {
                        Toast
                                .makeText(
                                        this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM",
                                item
                        );
                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType
                        );
                        startService(intent);
                    }
                }
                else
                    Toast
                            .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            )
                            .show();
            }
            else
                Toast
                        .makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        )
                        .show();
        }
        else
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG
                    )
                    .show();
    }

    /**
     * Asks the user to allow system settings changes. OK opens the platform screen for this
     * package under request code 50; onActivityResult handles the return and continues with
     * requestStoragePermission when the permission was granted.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Starts playback of one row: marks it current, takes the item from the adapter, gives the
     * player this playlist and sends a play intent with the index. It binds with the same intent
     * when the player is not bound, and does nothing without an adapter item or a player
     * reference.
     */
    private void playTrack(int selectedIndex) {
        AudioItem selected = null;

        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selected = (AudioItem) adapter.getItem(selectedIndex);
        }

        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        selectedIndex
                );
                // Resuming: a saved position of 0 or more is sent as SEEK_TO, and a negative value
                // means none and is left out. After a rewind the stored value is 0, so play starts
                // from the beginning.
                if (audioCacheService != null) {
                    int seekTo = audioCacheService.getProgress(selected.uri);
                    if (seekTo >= 0) {
                        intent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO",
                                seekTo
                        );
                    }
                }
                startService(intent);

                // Makes setStatusText look the title view up again.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(
                            intent,
                            this.audioServiceConnection,
                            Context.BIND_AUTO_CREATE
                    );
                }
            }
        }
    }

    /**
     * Row tap: opens the episode screen for the row through AdLoader.showInterstitial with an
     * IntentLauncher. The intent carries only the index; the playlist itself is stored in
     * Podcast24774_PlaylistManager first. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(
                    (Context) this,
                    Podcast24774_Episode.class
            );
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast24774_PlaylistManager.setCurrentPlaylist(playlist);
            AdLoader.showInterstitial(
                    this,
                    new IntentLauncher(
                            this,
                            intent
                    )
            );
        }
    }

    @Override
    protected final void onPositionChanged(int index, int positionOffset) {
        if (index != -1) {
            visibleIndex = index;
        }
    }

    /**
     * Builds a row's long-press menu. Each item's id is the row index and its group id is the
     * action, which onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel
     * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Remote items
     * without a local copy get download and stream choices from their cache status; local or
     * cached items get play controls from the playlist's playback state. Every entry except share
     * needs the cache service bound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selected = playlist.getItem(index);

            if (selected != null) {
                menu.setHeaderTitle(selected.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                boolean canControl;
                // Remote, not a local file and not cached on disk: the choices depend on the cache
                // status.
                if (selected != null && selected.isRemote() && (!selected.isLocalFile())
                        && !audioCacheService.hasLocalFile(selected.uri)) {
                    if (downloadsEnabled) {
                        boolean supportsDownload = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(selected.uri);
                            // Download is offered only when the item is not queued, downloading,
                            // downloaded or playing; "download and play" is also withheld while it
                            // streams.
                            if (status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING) {
                                supportsDownload = true;
                            }
                        }
                        if (supportsDownload) {
                            if (audioCacheService.getStatus(selected.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    boolean supportsCancel = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(selected.uri);
                        // Cancel is offered only during an active download.
                        supportsCancel = status == CacheItem.CacheStatus.DOWNLOADING;
                    }
                    if (supportsCancel) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean supportsStream = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(selected.uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING) {
                            supportsStream = true;
                        }
                    }
                    if (supportsStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }

                    // canControl means the player holds this playlist and this row is its current
                    // one; only then are pause, stop and a player-position rewind offered.
                    // Otherwise rewind appears when the cache holds saved progress above 0.
                    canControl = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index);
                    if (canControl && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selected.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    canControl = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index);
                    // For local or cached items the playlist's stored playback state decides: play
                    // unless this row is already playing, pause while playing or preparing, stop
                    // unless stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!canControl || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (canControl) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selected.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache holds a local file for the item.
                    if (selected != null && audioCacheService.hasLocalFile(selected.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * Background pass that brings cache records in line with storage and the player. For each
     * playlist item with a cache record it marks the record unavailable when its file or the
     * storage is gone, and revives DOWNLOADED records whose file exists or resets them to NONE.
     * With the player bound it also starts queued downloads and replaces stale PLAYING or
     * STREAMING marks. It returns whether anything changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] objArr)
        {
            boolean modifiedCache = false;
            // Local copy, so clearing the field in onStop does not affect a pass in progress.
            AudioCacheService audioCacheService = Podcast24774.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean downloadAllowed = StorageUtils.isDownloadAllowed();
                int playlistLength;

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For a different playlist the current item is AudioItem.empty(), and each row
                    // is compared with that.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    playlistLength = playlist.size();
                    // isCancelled is checked on every row, so the cancel in onStop ends a pass
                    // between items.
                    for (int i = 0; i < playlistLength && !this.isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String mediaUrl = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            // Only items the cache already records are reconciled here; the player
                            // check below applies to every row.
                            if (audioCacheService.isCached(mediaUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(mediaUrl);
                                if (cacheItem.available) {
                                    // A file counts as present only when storage is available and
                                    // cachedFileExists finds it.
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(mediaUrl, false);
                                        modifiedCache = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED record marked unavailable is revived when its
                                    // file is back, or else reset to NONE, which brings the
                                    // download entries back in the context menu.
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(mediaUrl, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    modifiedCache = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading here only when StorageUtils
                                // allows downloads and the item is remote and not a live stream.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isRemote() && (!playlistItem.type.isLiveStream())) {
                                        audioCacheService.startDownload(playlistItem.uri, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark on an item that is not the
                                    // player's current one is stale and becomes STOPPED.
                                    audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.STOPPED);
                                    modifiedCache = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; in other states its record is left as it
                            // is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setStatus(mediaUrl, status);
                                    modifiedCache = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.PAUSED);
                                    modifiedCache = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only file availability is reconciled; queued downloads
                    // and play marks wait for a pass with the player bound.
                    playlistLength = playlist.size();
                    for (int i = 0; i < playlistLength && !this.isCancelled(); i++) {
                        AudioItem playlistItem = playlist.getItem(i);
                        if (playlistItem != null) {
                            String mediaUrl = playlistItem.uri;
                            if (audioCacheService.isCached(mediaUrl)) {
                                CacheItem cacheItem = audioCacheService.getItem(mediaUrl);
                                if (cacheItem.available) {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(mediaUrl, false);
                                        modifiedCache = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(mediaUrl, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(mediaUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    modifiedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            return modifiedCache;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object taskResult)
        {
            // taskResult is the Boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            if (!this.isCancelled() && ((Boolean) taskResult).booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Class names for this activity, read from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(
                R.array.activity_000_classes
        );
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24774_activity_title);
    }

    /**
     * Ad display is decided by the static gate with the argument "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return preferenceHelper.isAllowed(
                this,
                "none"
        );
    }

    /**
     * audio_main supplies the recycler, player views and ad container that the rest of the class
     * looks up by id.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adds the banner to contentAdLayout after the base class's own ad loading.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission now holds and a request is pending, the flow moves on to storage permission
     * with the same code and row; if it does not hold, the pending request is dropped. Every
     * result is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player control buttons. Play sends the playlist's current row (0 without a playlist) to the
     * player; pause and stop go to the player. Previous and next go through the player only when
     * it holds this playlist, else they move this playlist's current index and redraw. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                // Without a bound player the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                            2
                    );
                    startService(intent);

                    // Logged only after a play request has been sent.
                    Analytics.logEvent("Podcast", "Play", "Podcast24774");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    // Without the player on this playlist, the selection moves only within this
                    // screen's playlist.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView rv = recyclerView;
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView rv = recyclerView;
                        RecyclerView.Adapter adapter = rv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast
                                .makeText(
                                        this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG
                                )
                                .show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
            }
            else if (id == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * Handles a context-menu choice: the item id carries the row and the group id the action.
     * Groups 1 to 3 start the ringtone, notification and alarm flows, 4 shares, 6 fetches track
     * info, and 11 to 19 drive downloads and playback. An item id of -1 or an unknown group goes
     * to the base class; handled groups return true even when their checks did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            final AudioItem selectedItem;
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings permission comes first. With it the flow moves on to storage
                    // permission; without it the settings screen is requested, and
                    // onActivityResult resumes the flow.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, selectedIndex); // ringtone
                        }
                        else {
                            requestWriteSettingsPermission(1, selectedIndex); // ringtone
                        }
                    }
                    break;
                case 2:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, selectedIndex); // notification
                        }
                        else {
                            requestWriteSettingsPermission(2, selectedIndex); // notification
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, selectedIndex); // alarm
                        }
                        else {
                            requestWriteSettingsPermission(3, selectedIndex); // alarm
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null) {
                                String textToSend = buildNowPlayingText(audioItem);
                                // An empty text is replaced by R.string.listening_to filled with
                                // the app name.
                                if (textToSend.length() == 0) {
                                    String appTitle = AppUtils.getAppName(Podcast24774.this, shareTitleId);
                                    textToSend = getString(R.string.listening_to, appTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            }
                            else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG
                                        )
                                        .show();
                            }
                        }
                        else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG
                                    )
                                    .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info: stores the item and opens progress dialog 3; onPrepareDialog
                    // then starts the lookup, which ends in showTrackInfo.
                    if (playlist != null && (selectedItem = playlist.getItem(selectedIndex)) != null) {
                        this.pendingItem = selectedItem;
                        showDialog(3);
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(selectedIndex);
                        if (selected != null && selected.isRemote() && (!selected.type.isLiveStream())) {
                            // The play target for after the download, created under the next
                            // request code.
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayPendingIntent(this, playlist, selectedIndex, selected.title, requestCode);
                            if (playIntent != null) {
                                // With the cache service bound, the download starts directly with
                                // autoplay; otherwise the same request goes out as a DOWNLOAD
                                // intent carrying the uri, the autoplay flag and the play target.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(selected.uri, false, true, playIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    intent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                            selected.uri
                                    );
                                    intent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                            true
                                    );
                                    intent.putExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            playIntent
                                    );
                                    startService(intent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24774");
                            }
                            else {
                                Toast
                                        .makeText(
                                                this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        ).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(selectedIndex);
                        if (selected != null && selected.isRemote() && (!selected.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.uri, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        selected.uri
                                );
                                intent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(selectedIndex);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Stream and play both go through playTrack, which resumes from saved progress
                // when the cache has any.
                case 14:
                case 15:
                    playTrack(selectedIndex);
                    Analytics.logEvent("Podcast", "Play", "Podcast24774");
                    break;
                // Pause and stop act only when the player holds this playlist and the row is its
                // current one; the player is reactivated first.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                // Rewind: for the player's current row it seeks to 0 and clears saved progress;
                // for any other row only saved progress is set to 0, so the next playTrack sends
                // SEEK_TO 0. The list redraws after either.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean canControl = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedIndex);
                        boolean shouldRefresh = false;
                        if (canControl) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }

                            shouldRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            shouldRefresh = true;
                        }
                        if (shouldRefresh) {
                            RecyclerView rv = recyclerView;
                            RecyclerView.Adapter adapter = rv.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes to the cache service directly when bound, else as a DELETE intent;
                // AudioCacheServiceReceiver shows a toast when the DELETED broadcast names a
                // playlist item.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(selectedIndex);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        selected.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and menu state and reads the autoplay row from the intent,
     * then gets the playlist. A non-expandable playlist is built at once from resource arrays; an
     * expandable one is requested from the playlist manager. If the manager is already loading or
     * expanding, no new request is sent, and the refresh animation resumes while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(
                R.string.Podcast24774_activity_title
        );

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean requestTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running; it makes the playlist load below
            // use a maximum age of 0.
            if (pendingItem != null) {
                requestTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressVisible = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asks for no autoplay row; the generic autoplay flag always
            // starts false here.
            autoPlayIndex = intent.getIntExtra(
                    "AutoPlayTrack", -1);

            intent.getBooleanExtra(
                    "fromNotification", false);
        }
        autoPlayPending = false;

        // Expandability is decided from the track type and track file arrays.
        if (!Podcast24774_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast24774_track_types,
                    R.array.Podcast24774_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;

                // 86,400,000 ms is one day; 0 is passed while track info is pending or showing.
                long maxAge = requestTrackInfo ||
                        showingTrackInfo ? 0 : 86400000;
                loadPlaylist(maxAge);
            }
            else {
                // Static playlist built from the files, titles, descriptions and types arrays with
                // sequential shuffle, repeat off and manual source, each item opening
                // Podcast24774_Episode; the adapter can be attached straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24774/podcast_playlist_407387_214224_24774";
                expander = expander.fromResources(this, R.array.Podcast24774_track_files,
                        R.array.Podcast24774_track_titles, R.array.Podcast24774_track_descriptions,
                        R.array.Podcast24774_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774_Episode";
                playlist = expander.build();

                setupRecyclerAdapter();
            }
        }
        else {
            // While the manager is busy, a restored instance keeps its saved flags and a fresh one
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast24774_track_types,
                        R.array.Podcast24774_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Podcast24774_PlaylistManager.isExpanding(this)) {
                showRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // The system service named "window" is the WindowManager.
        WindowManager wm = (WindowManager) this
                .getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info from an inflated layout, and its OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * running lookup and removes the dialog, so a later showDialog(3) builds it anew. Other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no task recorded, cancelling leaves the pending item and the dialog
                        // registration in place.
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
     * Inflates the options menu. Share is either pinned as a toolbar action or removed, and
     * Refresh is kept only while needRefresh holds, remembered in refreshItem so the refresh
     * animation can expand it. An animation owed from before the menu existed starts here, and the
     * base class's createOptionsMenu gives the final result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(
            R.menu.podcast_list_options_menu,
            menu
        );

        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            final MenuItem refreshMenuItem = menu.findItem(R.id.refresh);
            refreshItem = refreshMenuItem;
            if (progressVisible) {
                showRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels a running track-info lookup and drops the player reference; onStop has already
     * released the bindings and receivers.
     */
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
     * Options menu: preferences, refresh (saves the scroll row, then expands), share, go to
     * current track, stop, and the three repeat modes. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24774");

                handled = true;
                break;
            case R.id.share:
                String textToSend = "";
                boolean playing = false;
                if (audioService != null) {
                    if (audioService.isActive()) {
                        playing = true;
                    }
                }

                if (playing) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // When the player is active, its now-playing text is used unless it is empty
                    // or the no-track placeholder, and the current item's uri is appended;
                    // otherwise the playlist's current item is used, and an empty text falls back
                    // to the app title.
                    if ((nowPlaying != null)
                            && (nowPlaying.length() > 0)
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        textToSend = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (textToSend.length() > 0) {
                            textToSend = textToSend + " ";
                        }
                        textToSend = textToSend + audioItem.uri;
                    }
                } else if ((playlist != null)
                        && (playlist.getCurrentIndex() != -1)) {
                    textToSend = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (textToSend.length() == 0) {
                    String appTitle = AppUtils.getAppName(
                            this,
                            shareTitleId
                    );
                    textToSend = getString(
                            R.string.listening_to,
                            appTitle
                    );
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        textToSend
                );
                startActivity(intent);

                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean fromSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                        int selectedIndex = playlist.getCurrentIndex();
                        if (fromSamePlaylist && selectedIndex != -1) {
                            intent = new Intent(
                                    this,
                                    Podcast24774_Episode.class
                            );
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra(
                                    "TRACK_INDEX",
                                    selectedIndex
                            );

                            Podcast24774_PlaylistManager.setCurrentPlaylist(playlist);

                            startActivity(intent);
                            handled = true;
                        }
                    }
                }
                // When the current track cannot be opened, a toast explains and the item still
                // counts as handled.
                if (!handled) {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG
                    ).show();
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll row and playback info each time the screen leaves the foreground, and
     * resets configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        this.configChanging = false;
    }

    /**
     * For dialog 2 the text views are filled; the artist, album, year, server and description
     * sections each show heading, divider and text only when their value is non-empty. For dialog
     * 3 the lookup for pendingItem starts: live streams are queried remotely unless their uri
     * equals lastErrorHtml, and other items are read from the bundled asset or from the uri.
     * Without a pending item, dialog 3 is removed again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable so it is applied
                        // after layout, when the text's height is known.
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
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastErrorHtml shows empty info without a
                    // remote query.
                    if (!isNewErrorHtml(item.uri)) {
                        this.showTrackInfo(item,
                                TrackInfo2.empty());
                    }
                    else {
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        this.pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
                else {
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Bundled assets are opened relative to the playlist folder when it has one;
                    // folder "a" and uri "b.mp3" open "a/b.mp3".
                    if (!item.isAsset()) {
                        RemoteInfoTask urlInfoTask = new RemoteInfoTask(callback);
                        this.pendingTask = urlInfoTask;
                        urlInfoTask.execute(item.uri);
                    }
                    else {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        this.pendingTask = assetInfoTask;
                        try {
                            String assetFileName = item.uri;
                            String assetsFolder = playlist != null ? playlist.folder : null;
                            if (assetsFolder != null && (!"".equals(assetsFolder))) {
                                assetFileName = assetsFolder + "/" + assetFileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the lookup is abandoned and
                            // showTrackInfo is posted with null info, which shows only the title.
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            else if (handler != null) {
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
     * Shows "go to current track" only when the player holds this playlist and the playlist has a
     * current row.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean menuEnabled = false;
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    boolean fromSamePlaylist = playlist.isSamePlaylist(currentPlaylist);
                    int selectedIndex = playlist.getCurrentIndex();
                    if (fromSamePlaylist && selectedIndex != -1) {
                        menuEnabled = true;
                    }
                }
            }
            menuItem.setVisible(menuEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. Element 0 equal to 0 (PERMISSION_GRANTED) runs
     * setRingtoneFromItem for the stored row, with code 3 mapped to ringtone type 4. Denied or
     * empty results do nothing, and either way the pending pair is reset, also for codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int requestType;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    requestType = pendingRequestType;
                    setRingtoneFromItem(requestType, 1); // ringtone
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    requestType = pendingRequestType;
                    setRingtoneFromItem(requestType, 2); // notification
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    requestType = pendingRequestType;
                    setRingtoneFromItem(requestType, 4); // alarm
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED repeats the expansion, SAVED loads the file with a one-day
     * maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus result = Podcast24774_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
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
     * Marks a configuration change before the base class builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state (with the live scroll offset while the dialog shows), the
     * pending lookup item, the menu flags and the status text under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressVisible);
        outState.putBoolean("NeedRefreshAction",
                needRefresh);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the player with a START intent, and starts and binds the cache
     * service with BIND_IMPORTANT, or, when that binding is already live, selects and merges the
     * cache files again. It then registers the four local receivers that onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && (!serviceStarting)) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE",
                    2);
            bindService(
                    intent,
                    this.audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && (!audioCacheStarting)) {
            audioCacheStarting = true;
            Intent intent = new Intent(
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START",
                    null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(
                    intent,
                    audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT
            );
        }
        else if (audioCacheBound && audioCacheService != null) {
            // With a live cache binding, the shared cache is selected and this screen's file
            // merged, as in the connection callback.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24774_cache.dat");
        }

        // Cache service broadcasts: download finished, status change, already cached, deleted,
        // cache file loaded, cancelled and error.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                LocalBroadcastManager lbm = localBroadcastManager;
                BroadcastReceiver receiver = audioCacheReceiver;
                lbm.registerReceiver(receiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                LocalBroadcastManager lbm = localBroadcastManager;
                BroadcastReceiver receiver = audioServiceReceiver;
                lbm.registerReceiver(receiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                LocalBroadcastManager lbm = localBroadcastManager;
                BroadcastReceiver receiver = setRingtoneReceiver;
                lbm.registerReceiver(receiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                LocalBroadcastManager lbm = localBroadcastManager;
                BroadcastReceiver receiver = playlistManagerReceiver;
                lbm.registerReceiver(receiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the sync pass, unbinds both services, asks the cache to save, unregisters the
     * receivers and drops view references. The adapter loses the cache, and requestSaveCache
     * receives the service, before audioCacheService is set to null.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast24774_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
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

        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) and, with a playlist,
     * its playback state name and current row in this activity's private preferences.
     */
    private void saveListState() {
        int visible = 0;
        if (layoutManager != null) {
            visible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visible == -1) visible = 0;

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor edit = p.edit();
                if (edit != null) {
                    edit.putInt("listIndex", visible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        int visible = 0;
        if (p != null) {
            visible = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visible);
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use or swapping playlist
     * and cache into the existing one, and restores the scroll row. With a bound player, a pending
     * autoplay then runs only if the player is stopped, or paused on a different playlist.
     * Example: autoPlayIndex 2 with the player paused on this same playlist plays nothing and
     * clears the index. Without the player, the requests stay for onServiceConnected.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast24774
            );
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean canControl = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!canControl))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                }
                else {
                    if (autoPlayPending) {
                        boolean canControl = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && (!canControl))) {
                            playTrack(0);
                        }
                    } else {
                        // No autoplay is pending, so the flags need no reset.
                        return;
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards. A
     * template from an empty expander with this screen's path and modes goes through the manager's
     * static setter, while the arrays travel as resource ids. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast24774_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24774/podcast_playlist_407387_214224_24774";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774_Episode";
        Podcast24774_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24774_track_files
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24774_track_titles
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24774_track_descriptions
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24774_track_types
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24774_playlist.json"
        );
        intent.putExtra(
                "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        showRefreshAnimation();
    }

    /**
     * Shuffle mode given to new and adopted playlists; the value is SEQUENTIAL, assigned on its
     * first line.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * True when the player is bound and holds the same playlist as this screen. It decides whether
     * previous and next go to the player and whether player broadcasts are handled.
     */
    private boolean isPlaylistPlaying() {
        boolean result = (audioService != null) &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    /**
     * Below API level M, changing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean retcode = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retcode = Settings.System.canWrite(this);
        }
        return retcode;
    }

    /**
     * True when the device reports a phone type; a missing TelephonyManager also yields true, so
     * only PHONE_TYPE_NONE blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean retcode = false;
        TelephonyManager tm = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            retcode = true;
        }
        return retcode;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Label used in toasts for a ringtone type: 1 ringtone, 2 notification sound, 4 alarm sound.
     * Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId = 0;

        switch (ringtoneType) {
            case 1: {
                labelId = R.string.ringtone;
                break;
            }
            case 2: {
                labelId = R.string.notification_sound;
                break;
            }
            case 4: {
                labelId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + String.valueOf(ringtoneType));
            }
        }

        return getString(labelId);
    }

    // Without a menu item yet, remember to start the animation once the item exists.
    private void showRefreshAnimation() {
        // Expanding the action view shows the refresh progress, and the owed flag is cleared.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressVisible = false;
        }
        else {
            progressVisible = true;
        }
    }

    /**
     * Player broadcasts, ignored unless the player holds this playlist. State changes redraw the
     * list, position changes update the seek bar and elapsed time, and errors that carry a message
     * become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(position));
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this point; now-playing and track-change
                // broadcasts fall through untouched.
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Playlist manager broadcasts. LOADED and EXPANDED adopt the manager's playlist with repeat
     * off and the shuffle mode, and attach it to the player and the list; LOADED also saves it
     * again, and EXPANDED stops the refresh animation. NOT_LOADED starts an expansion instead, and
     * ERROR stops the animation when the status is ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // canControl is decided against the previous playlist, before the field is
                // replaced: true when the player has no playlist or holds that same one.
                boolean canControl = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || currentPlaylist.isSamePlaylist(playlist)) {
                        canControl = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast24774_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    setupRecyclerAdapter();

                    savePlaylist();

                    if (canControl) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canControl = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if ((currentPlaylist == null) || currentPlaylist.isSamePlaylist(playlist)) {
                        canControl = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast24774_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    setupRecyclerAdapter();

                    if (canControl) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopProgress();
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24774.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cache service broadcasts. Status changes redraw the list, deleting a playlist item shows a
     * toast, a LOADED report for either cache file reruns the sync and redraws, and errors with
     * text are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String downloadedUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(downloadedUri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && playlist != null) {
                    int deletedIndex = playlist.indexOfUri(fileUri);
                    if (deletedIndex != -1) {
                        Toast.makeText(Podcast24774.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast24774_cache.dat")) {
                        // A fresh sync pass follows each reload of the shared cache file or of
                        // this screen's cache file.
                        cacheSyncTask = new CacheSyncTask();
                        if (cacheSyncTask != null)
                            cacheSyncTask.execute();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24774.this,
                            message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
