/*
 * Runs a podcast episode list screen: it gets a playlist, shows it in a RecyclerView, and drives
 * playback, downloads, ringtone setting and track details through background services. Expandable
 * playlists arrive asynchronously: onCreate, onRestart and the refresh item ask a playlist manager
 * service to load or rebuild the list, and PlaylistManagerReceiver adopts the result, hands it to
 * the audio service and rebuilds the adapter. onStart binds the audio and cache services and
 * registers four local broadcast receivers, and onStop unbinds and unregisters them. CacheSyncTask
 * reconciles each track's cache status with the files on disk and with the player. Permission
 * prompts, dialogs and their callbacks share the pending request fields to finish actions that
 * take several steps.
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
import android.support.v4.content.ContextCompat;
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
 * Acts as its own item-click, context-menu and adapter listener, so setupList passes this activity
 * to the adapter for all three roles.
 */
public class Podcast24839 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so the value is shared by every instance; when false, onCreateItemContextMenu adds
     * no download entries.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Passed to AppUtils.getAppName when the share text falls back to the app name; nothing here
     * changes it from -1.
     */
    int defaultIndex = -1;
    /**
     * Last text shown in the track title view, saved in onSaveInstanceState so a recreated screen
     * shows it again.
     */
    private String statusText;
    /**
     * Static gate shared by all instances and consulted by shouldShowAds.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Sound request code (1 ringtone, 2 notification, 3 alarm) waiting on a rationale dialog,
     * permission prompt or the write-settings screen; it and pendingItemIndex return to -1 when
     * that flow ends or is declined.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; onRequestPermissionsResult and
     * onActivityResult read it to resume the sound action.
     */
    private int pendingItemIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode so rapid mode changes replace the visible message instead of queuing
     * one toast per tap.
     */
    private Toast toast = null;
    private int progressValue;
    private TextView timeCurrentView;
    private int statusFlags = -536870913;
    private int mediaFlags = -536870913;
    /**
     * Set by the audio connection callback; serviceBindRequested is set as soon as bindService is
     * called, so onStart and playTrack do not bind a second time while a connection is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    private AudioService audioService;
    /**
     * Whether the list comes from an expandable source, whether the refresh menu item is kept, and
     * whether the refresh spinner should start once the menu exists; all three are saved and
     * restored with the instance state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate sets
     * it to false.
     */
    private boolean pendingAutoPlay;
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Visibility the blink task applies on its next tick; flipped after every tick.
     */
    private boolean timeBlinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track-info dialog; applyTrackInfo or the info listener fill
     * them, onPrepareDialog copies them into the view, and they travel through the saved instance
     * state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog waits, and saved so
     * a recreated screen knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running details fetch, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; volatile so a write from the
     * fetch listener's thread is seen by the main thread. A matching uri skips the network fetch
     * next time.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; cleared by its OK button or cancel, and used to force a
     * fresh playlist load after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once,
     * by whichever of the audio connection or setupList runs with both the service and the
     * playlist present.
     */
    private int autoPlayTrack = -1;
    /**
     * Same pattern as the audio flags: cacheBound is set on connection, cacheStarting as soon as
     * onStart binds, and both are cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheStarting;
    private AudioCacheService audioCacheService;
    private CacheSnapshot cacheStatus;

    /**
     * Adopts or hands over the playlist when the audio service connects, then refreshes cache
     * statuses and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service object through serviceRef, so the activity calls the
            // service directly rather than only through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            if (playlist != null && audioService != null) {
                // A non-empty service list that matches this one replaces the local instance so
                // the rows show the live current index and state; a non-empty list that does not
                // match is left playing. A missing or empty service list is replaced with this
                // screen's playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache statuses depend on which item the service is playing, so they are
                // re-synced once the service is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A track from the launching intent takes priority over playing track 0; both
                // requests are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Rebuilds the options menu so the go-to-current-track item reflects the bound
            // service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connects the cache service, loads the cache files into it and gives the adapter access to
     * download states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's own cache file is merged
            // into it; onStart repeats the same pair when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24839_cache.dat");

            // Marks the audio service active again when it is already playing this playlist.
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Runs a cache reconciliation now that statuses can be read; the LOADED broadcast for
            // these files starts another one.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the snapshot and the adapter's cache so rows stop reading from a service that
            // has gone away.
            cacheBound = false;
            cacheStatus = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot)null);
            }
        }
    };
    /**
     * Each tick shows or hides the current-time label and then flips the flag, so successive ticks
     * alternate the label on and off.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position, writes it to the seek bar and time label, and
     * reposts itself every 1000 ms only while the service is playing, so the loop ends by itself
     * after a pause or stop.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int seekPosition = audioService.getPosition();
            // A position of -1 means none is available; the bar is still given -1 and the label
            // falls back to 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                if (timeCurrentView == null) {
                    // The label is looked up lazily and cached; it stays null if the layout has no
                    // time_current view.
                    timeCurrentView = (TextView)findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText(TimeFormatter.format(seekPosition));
                }
            }
            else {
                seekBar.setProgress(seekPosition);
                if (timeCurrentView == null) {
                    timeCurrentView = (TextView)findViewById(R.id.time_current);
                }
                if (timeCurrentView != null) {
                    timeCurrentView.setText("0:00");
                }
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTask, 1000L);
            }
        }
    };
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
     * the null check is what lets onStart register it again after a stop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;


    /**
     * Opens the episode screen for the tapped row; negative positions are ignored. The intent
     * carries only the index, so the playlist itself goes through the manager's static current
     * playlist, and CLEAR_TOP reuses an episode screen already on the stack. The launch goes
     * through AdLoader so an interstitial may appear before the episode screen.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast24839_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast24839_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void onPositionChanged(int progress, int max) {
        // Updates reporting -1 are dropped, so progressValue keeps the last real position.
        if (progress != -1) {
            progressValue = progress;
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to the json file. The intent names
     * only the file; the playlist object is handed over through setCurrentPlaylist just before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.action.SAVE", null,
            this, Podcast24839_PlaylistManager.class);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24839_playlist.json");
        Podcast24839_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Wraps the play intent for delivery to AudioService later, for example when a download
     * completes. The caller supplies a distinct request code because PendingIntents that differ
     * only in extras would otherwise resolve to the same one and keep the first track index.
     */
    static PendingIntent createPlayPendingIntent(
            Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for AudioService that holds everything needed without this activity:
     * track index, player type, playlist id when a playlist exists, the manager's action prefix,
     * an optional title and a PendingIntent that reloads the playlist file.
     */
    private static Intent createPlayIntent(Context context,
            Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
            AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast24839_PlaylistManager.getActionPrefix());

        // use the static title if available

        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        // pending intent that reloads the playlist from disk

        Intent loadIntent = Podcast24839_PlaylistManager.createLoadIntent(context, 
            "Podcast24839_playlist.json");
        // Each reload PendingIntent takes a fresh request code from RequestCodes.next(), so
        // earlier ones are not reused.
        PendingIntent loadPending = PendingIntent.getService(
            context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPending);
        return intent;
    }

    /**
     * Builds share text for one item. With a title, the present metadata follows in parentheses in
     * the order album, artist, date, comma-separated, then a space and the uri: title T, album A,
     * no artist and a date give "T (A, formatted date) uri". Without a title the uri alone is
     * used, and with neither an empty string. The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item) {
        String replyText = "";
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                String album = item.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String year = item.date;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or date is
                // present; a bare title gives "T uri".
                if (haveAlbum || haveArtist || haveYear) {
                    String info = description + " (";
                    if (haveAlbum) {
                        info += album;
                        if (haveArtist) {
                            info += ", " + artist;
                        }
                        if (haveYear) {
                            // DateParser turns the stored date string into a Date, rendered as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            info += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveArtist) {
                        info += artist;
                        if (haveYear) {
                            Date date = DateParser.parse(year);
                            info += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveYear) {
                        Date date = DateParser.parse(year);
                        info += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    description = info + ")";
                }
                // description is non-empty on this path, so a space always separates it from the
                // uri; a null uri is appended as the text null by string concatenation.
                replyText = (description.length() > 0 ? description + " " : description) + item.uri;
            }
            else {
                String pathForShare = item.uri;
                if (pathForShare != null && pathForShare.length() > 0) {
                    replyText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, replyText);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds;
     * the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.action.LOAD",
            null, this, Podcast24839_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24839_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from its resource arrays. An empty expander carrying the
     * path, source, modes and item class becomes the manager's current playlist first; the intent
     * supplies the four resource ids and asks for the result to be saved. The new list arrives as
     * PLAYLIST_EXPANDED, and the refresh spinner runs until that broadcast or an ERROR_EXPANDING
     * status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast24839_PlaylistManager.class);

        Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
        exp.path = "Podcast24839/podcast_playlist_407387_214224_24839";
        exp.source = Playlist.PlaylistSource.MANUAL;
        exp.shuffleMode = getShuffleMode();
        exp.repeatMode = Playlist.RepeatMode.OFF;
        exp.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839_Episode";
        Podcast24839_PlaylistManager.setCurrentPlaylist(exp.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast24839_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast24839_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast24839_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast24839_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
            "Podcast24839_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; dismissal
     * by back or an outside touch goes to the cancel listener instead, so callers reset their
     * pending state in both places.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, 
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Completes a live-stream details fetch. The task and pending item are cleared at once; the
     * dialog changes are posted to the handler, which was created with the activity on the main
     * thread, so they run there whatever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(DIALOG_PENDING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);

                    isHtmlChanged(item.uri);
                }
            });
    }

    /**
     * Fills the dialog fields for a stream. With real metadata the title gets the current song
     * after a blank line, and a five-line block lists online status, current and unique listeners,
     * peak, maximum and bitrate; with null or the empty marker only the item title is used and the
     * block is empty. Artist, album and year are always blanked, so onPrepareDialog hides those
     * sections.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Compared by identity with TrackInfo2.empty(), the value passed when a stream's fetch is
        // skipped.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + newLine + newLine + info.getSongTitle() : item.title;

            String statusMessage = getString(info.online != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcast = new StringBuilder()
                .append(statusMessage)
                .append(newLine)
                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                .append(newLine)
                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                .append(newLine)
                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                .append(newLine)
                .append(getString(R.string.metadata_bitrate, info.bitrate))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when html is non-null and differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri gives true, so streams are fetched until one fails; afterwards that same uri
     * gives false and its details are shown without fetching.
     */
    private boolean isHtmlChanged(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * path the service builds for it.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService service = audioCacheService;
        return service != null && fileName != null && fileName.length() > 0
            && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * Code and index are stored first because every later step resumes from them. Without
     * permission it shows a rationale and then requests, or requests at once; the requestCode
     * doubles as the permission request code, so codes 1 to 3 pick the sound type again in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        // has storage write permission?

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) {

            // The system reports that a rationale is due when the user has declined before; the
            // request then waits for OK in the confirm dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Podcast24839.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            // Cancel and any other button drop the pending action.
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }

            // Returns without acting; the sound is set later from onRequestPermissionsResult if
            // the user grants access.
            ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // have permission

        switch (requestCode) {
        // Codes map 1 to ringtone, 2 to notification and 3 to alarm; any other code does nothing
        // but still clears the pending fields.
        case 1:
            setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the text for saved state and shows it in the track title view, looking the view up
     * lazily; playTrack and onStop null the cached view so it is found again.
     */
    private void showStatus(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Explains the need, then opens the system screen that lets this package modify system
     * settings. The pending code and index survive the trip, and onActivityResult continues with
     * setSoundWithPermission if access was granted.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index holding an item, not a
     * live stream, and for ringtones a telephony-capable device; each failure shows a toast and
     * stops. Otherwise SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void setSoundFromTrack(int trackIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, 
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {

            // won't work for streams

            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Lack of telephony blocks only ringtones; notification and alarm sounds still go ahead.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Makes trackIndex current and asks the service to play it. The playlist's current index moves
     * even when nothing is sent, which happens if the adapter has no item there or the service is
     * not bound. The service first receives this playlist and becomes active; a stored cache
     * position of 0 or more is passed as SEEK_TO so playback resumes there.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), 
                null, this, audioService.getClass());

            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                int cacheStart = audioCacheService.getProgress(item.uri);
                if (cacheStart >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", cacheStart);
                }
            }

            startService(intent);

            // Nulled so showStatus looks the title view up again.
            trackTitleView = null;

            // Binding with the play intent reconnects the activity if the service was lost;
            // serviceBindRequested keeps onStart from binding again meanwhile.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String soundTypeName(int soundType) {
        String name;
        switch (soundType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Returns the shuffle mode given to newly built and loaded playlists; the local starts as
     * SEQUENTIAL, so that is the value callers receive.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE in
     * a named preferences file, and shows the message in the single reused toast. A null or empty
     * message shows nothing, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
            "uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning, so the stored mode is on disk when
                // this method ends.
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
     * Creates the adapter on the first call and later swaps in the current playlist and, when
     * bound, the cache service, then restores the saved scroll position. Autoplay happens only
     * when the service is stopped, or paused on a different playlist, so this list's own playing
     * or paused track is never interrupted; the request is consumed either way.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24839));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            else {
                // With neither autoplay request pending, the flag reset below is skipped.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 when nothing
     * was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * playback state name and current index, in this activity's private preferences; runs in
     * onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist matches this one, whatever the playback
     * state; it gates prev and next and filters AudioServiceReceiver.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant is needed, so the check passes; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // hands the loaded playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already plays the old list, the index carry-over is skipped;
                // otherwise it runs only when the service list and the new list are the same
                // playlist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when the new list holds the same item there;
                    // otherwise the playing item is searched for by identity, then by uri.
                    // Example: the service plays index 3, a newer episode is added at the top of
                    // the refreshed list, index 3 now holds another item, and indexOf finds the
                    // playing item at 4.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem identifiedItem = audioService.getCurrentItem();
                        if (identifiedItem != null) {
                            currentTrack = newPlaylist.indexOf(identifiedItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(identifiedItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // A result of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // use existing playback state

                newPlaylist.playbackState = audioService.getState();
            }

            // Runs even when the service had no playlist, so a freshly loaded list always reaches
            // a bound service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the long-press menu for one row; each entry's item id is the row index, which
     * onContextItemSelected reads back. Without the cache service only Share can appear. Remote
     * items not yet cached get download, stream and transport entries; local or cached items get
     * play, transport and delete entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                if (downloadOptionsEnabled) {
                    // Download entries appear only when the item is not queued, downloading,
                    // downloaded or playing; download-and-play is also withheld while it streams.
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    boolean showDownload = status != CacheItem.CacheStatus.QUEUED
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING;
                    if (showDownload) {
                        if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP,
                                index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXTMENU_DOWNLOAD_GROUP, index, 0,
                            R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only during an active download.
                boolean downloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (downloading) {
                    menu.add(CONTEXTMENU_CANCEL_DOWNLOAD_GROUP, index, 0, 
                        R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean showStream = streamStatus != CacheItem.CacheStatus.STREAMING
                    && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                    && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                    && streamStatus != CacheItem.CacheStatus.PLAYING;
                if (showStream) {
                    menu.add(CONTEXTMENU_STREAM_GROUP,
                        index, 0, R.string.audio_context_menu_stream);
                }

                // Current means the service plays this list and this row is its current index.
                boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(CONTEXTMENU_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
                }
                // A playing or paused current item gets Stop, and Rewind when its position is past
                // 0; a non-current item gets Rewind when the cache holds a saved position above 0.
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXTMENU_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXTMENU_REWIND_GROUP, index, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXTMENU_REWIND_GROUP, index, 0,
                        R.string.audio_context_menu_rewind);
                }
            }
            else {
                // For local or cached items the list's own playback state decides: Play is hidden
                // only for the current row while playing, Pause shows while playing or preparing,
                // and Stop whenever not stopped.
                boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index);
                AudioService.PlaybackState state = playlist.playbackState;
                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXTMENU_PLAY_GROUP, index, 0, R.string.audio_context_menu_play);
                }

                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXTMENU_PAUSE_GROUP, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXTMENU_STOP_GROUP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXTMENU_REWIND_GROUP, index, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(CONTEXTMENU_REWIND_GROUP, index, 0,
                        R.string.audio_context_menu_rewind);
                }

                // Delete is offered only for items present in the cache.
                if (item != null && audioCacheService.isCached(item.uri)) {
                    menu.add(CONTEXTMENU_DELETE_GROUP, index, 0,
                        R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added for every valid row when sharing is enabled, whether or not the cache
        // service is bound.
        if (shareEnabled) {
            menu.add(CONTEXTMENU_SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index; an id of -1 or an
     * unknown group goes to the superclass. Every handled group returns true, even when its checks
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Sound actions go straight to the storage-permission step when system settings are
            // writable, otherwise through the write-settings screen first; codes 1, 2 and 3 travel
            // with them.
            case CONTEXTMENU_RINGTONE_GROUP:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    }
                    else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                break;
            case CONTEXTMENU_NOTIFICATION_GROUP:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    }
                    else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                break;
            case CONTEXTMENU_ALARM_GROUP:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    }
                    else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                break;
            case CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP:

                // download and autoplay

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Live streams and non-remote items are excluded because there is no file to
                    // download.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent separate from one made
                        // earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingPlayIntent = createPlayPendingIntent(
                            Podcast24839.this, playlist, itemIndex, audioItem.title, requestCode);

                        if (pendingPlayIntent != null) {
                            // With the cache service bound the call is direct; otherwise an intent
                            // carries the uri, the autoplay flag and the PendingIntent, and starts
                            // the service if it is not running.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);

                                downloadIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);

                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24839");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXTMENU_DOWNLOAD_GROUP:

                // just download

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // The second argument matches the download-and-play call, so both
                            // paths start the download the same way apart from autoplay.
                            audioCacheService.startDownload(audioItem.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent(
                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", 
                                null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXTMENU_CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CONTEXTMENU_SHARE_GROUP:
                // Sends the item's description as plain text through ACTION_SEND; missing playlist
                // or item shows a toast instead and no intent starts.
                String replyText;
                Intent intent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            replyText = describeItem(audioItem);
                            if (replyText.length() == 0) {
                                replyText = getString(R.string.listening_to, 
                                    AppUtils.getAppName(this, defaultIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, replyText);
                        }
                        else {
                            Toast.makeText(this, 
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Play and Stream both go through playTrack; how the item is fetched is left to the
            // service.
            case CONTEXTMENU_PLAY_GROUP:
            case CONTEXTMENU_STREAM_GROUP:
                playTrack(itemIndex);
                Analytics.logEvent("Podcast", "Play", "Podcast24839");
                break;
            // Pause and Stop act only on the current row of the playlist the service is playing;
            // other rows are ignored.
            case CONTEXTMENU_PAUSE_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), 
                                null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            case CONTEXTMENU_STOP_GROUP:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);

                            Intent stopIntent = new Intent(
                                audioService.getStopAction(), 
                                null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            case CONTEXTMENU_REWIND_GROUP:
                if (audioService != null && playlist != null) {
                    // Rewinding the current track seeks the player to 0 and resets its saved cache
                    // position; any other track only has its saved position reset, which needs the
                    // cache service. The rows redraw only if something changed.
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {

                        // rewind the current track and its saved position

                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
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
            // Direct deletion when the cache service is bound, otherwise a DELETE intent to the
            // cache service carrying the uri.
            case CONTEXTMENU_DELETE_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", 
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Stores the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog when that dialog is prepared.
            case CONTEXTMENU_DETAILS_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PENDING_TRACK_INFO);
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
     * Expands the refresh item's action view as a spinner. If the options menu does not exist yet
     * the request is stored in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Collapses the spinner if the menu exists and drops any deferred start request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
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
        return getString(R.string.Podcast24839_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads appear is left to the shared static gate.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the recycler, contentAdLayout and the transport views that
        // onCreate and onClick look up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();

        // The banner goes into contentAdLayout after the superclass has done its own ad loading.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Only the write-settings screen is handled here; a grant with both pending fields set
        // resumes the sound action, while a refusal drops it.
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons; null views are ignored and the shuffle indicator
     * does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist before PLAY, so the button always plays from
                // this screen's list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent play = new Intent(
                    audioService.getPlayAction(), 
                    null, this, audioService.getClass());
                // Plays the list's current index, or index 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(play);
                Analytics.logEvent("Podcast", "Play", "Podcast24839");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(
                    audioService.getPauseAction(), 
                    null, this, audioService.getClass());
                startService(pause);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(
                    audioService.getStopAction(), 
                    null, this, audioService.getClass());
                startService(stop);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, prev and next are sent to it; otherwise only the
            // list's selection moves and the rows redraw, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent prev = new Intent(
                    audioService.getPreviousAction(), 
                    null, this, audioService.getClass());
                startService(prev);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent forward = new Intent(
                    audioService.getNextAction(), 
                    null, this, audioService.getClass());
                startService(forward);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
            // mode counts as OFF, so the tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
     * Sets up the list view, restores dialog and refresh state, reads the autoplay extra, then
     * obtains the playlist: through the manager for expandable sources, or built at once from
     * resources otherwise. If the manager is already loading or expanding, nothing new is
     * requested and the result arrives through PlaylistManagerReceiver once onStart registers it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24839_activity_title);

        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        boolean notYet = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The saved key reads "LastBad7Html" and must stay identical to the one used in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // notYet records that a details fetch was under way, which makes the playlist load
            // below demand a fresh file.
            if (pendingItem != null) {
                notYet = true;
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
                showStatus(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;

        if (!Podcast24839_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast24839_track_types,
                R.array.Podcast24839_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxPlaylistAgeMilliseconds;
                // A pending or visible details dialog needs the playlist at once, so the saved
                // file may be 0 ms old; otherwise a file up to 86,400,000 ms (24 hours) old is
                // accepted.
                if (notYet || showingTrackInfo) {
                    maxPlaylistAgeMilliseconds = 0;
                }
                else {
                    maxPlaylistAgeMilliseconds = 86400000;
                }

                loadPlaylist(maxPlaylistAgeMilliseconds);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // setupList can run immediately.
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.path = "Podcast24839/podcast_playlist_407387_214224_24839";

                Playlist.PlaylistExpander tracks = exp.fromResources(this,
                    R.array.Podcast24839_track_files, 
                    R.array.Podcast24839_track_titles, 
                    R.array.Podcast24839_track_descriptions, 
                    R.array.Podcast24839_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839_Episode";

                playlist = tracks.build();

                setupList();
            }
        }
        else {
            // Only a fresh start recomputes these flags; a recreated screen keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast24839_track_types,
                    R.array.Podcast24839_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A rebuild already in progress shows the spinner, deferred until the menu exists.
            if (Podcast24839_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Clearing the flag keeps a recreated activity from reopening the
                            // dialog and from forcing a fresh playlist load.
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
        case DIALOG_PENDING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(Podcast24839.this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts a running fetch, forgets the pending item and removes the dialog
            // so it is rebuilt next time; with no task running the dialog just closes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Share is always shown as an action bar icon when enabled, otherwise removed from the
        // menu.
        if (shareMenuShown) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and its reference stored for the spinner, only for expandable
        // playlists; a deferred spinner start is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The details fetch is cancelled and references dropped so no late callback shows a dialog
        // on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;

        // Opens the episode screen only when the service is playing this list and it has a current
        // index; every other case shows a toast and still counts as handled.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean isPlayingList = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlayingList && currentTrack != -1) {
                    intent = new Intent(this, Podcast24839_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);

                    Podcast24839_PlaylistManager.setCurrentPlaylist(playlist);

                    startActivity(intent);

                    handled = true;
                    break;
                }
            }

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the rebuild so the new list returns to the same
            // place.
            saveListPosition();
            expandPlaylist();
            Analytics.logEvent("Podcast", "Refresh", "Podcast24839");
            handled = true;
            break;
        case R.id.shuffle_mode_on: {
            break;
        }
        case R.id.shuffle_mode_off: {
            break;
        }
        case R.id.repeat_mode_single:
            // Repeat modes change only when a playlist exists; otherwise the item goes unhandled
            // to the superclass.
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
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.share:
            String replyText = "";
            // While the service is active, its now-playing text (unless it is the no_track
            // placeholder) and its current item's uri form the text, even when that item belongs
            // to another playlist; otherwise the list's current item is described.
            if (audioService != null && audioService.isActive()) {
                String description = audioService.getNowPlayingText();
                if (description != null && description.length() > 0
                        && !description.equals(getString(R.string.no_track))) {
                    replyText = getString(R.string.listening_to, description);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null) {
                    if (replyText.length() > 0) {
                        replyText += " ";
                    }
                    replyText += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                replyText = describeItem(playlist.getCurrentItem());
            }

            // With nothing to describe, the text names the app instead.
            if (replyText.length() == 0) {
                replyText = getString(R.string.listening_to, 
                    AppUtils.getAppName(this, defaultIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, replyText);
            startActivity(shareIntent);

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent stop = new Intent(
                    audioService.getStopAction(), 
                    null, this, audioService.getClass());
                startService(stop);
            }
            handled = true;
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so setupList can restore it after a reload or
        // recreation.
        super.onPause();

        saveListPosition();
        this.configChanging = false;
    }

    /**
     * DIALOG_INFO copies the stored fields into the dialog, hiding each section with empty text.
     * DIALOG_PENDING_TRACK_INFO starts the details fetch for pendingItem through a stream
     * download, an asset tag read or a remote tag read; each path ends by removing the progress
     * dialog and showing DIALOG_INFO.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View view;
        switch (id) {
        case DIALOG_INFO:
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            view = trackInfoView;

            TextView titleText = (TextView)view.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title falls back to the track_has_no_title text.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                    : getString(R.string.track_has_no_title));
            }

            View artistHeading = view.findViewById(R.id.artist_heading);
            View artistLine = view.findViewById(R.id.artist_line);
            TextView artistText = (TextView)view.findViewById(R.id.artist_text);

            // Heading, divider and text of a section share one visibility, so an empty field
            // leaves no gap; the same rule repeats for album, year, stream block and description.
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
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
            else {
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

            View albumHeading = view.findViewById(R.id.album_heading);
            View albumLine = view.findViewById(R.id.album_line);
            TextView albumText = (TextView)view.findViewById(R.id.album_text);

            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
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
            else {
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

            View yearHeading = view.findViewById(R.id.year_heading);
            View yearLine = view.findViewById(R.id.year_line);
            TextView yearText = (TextView)view.findViewById(R.id.year_text);

            if (trackInfoYear == null || trackInfoYear.length() == 0) {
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
            else {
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

            View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = view.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)view.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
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
            else {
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

            View descriptionHeading = view.findViewById(R.id.description_heading);
            View descriptionLine = view.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)view.findViewById(R.id.description_text);

            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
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
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the description text is laid out;
                    // trackInfoScrollY is 0 for a new dialog and the saved offset after
                    // recreation.
                    final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
            }
            break;
        case DIALOG_PENDING_TRACK_INFO:
            final AudioItem item = pendingItem;
            if (item == null) {
                // With no item to fetch, removal is posted so it runs after the dialog being
                // prepared has been shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PENDING_TRACK_INFO);
                            }
                        });
                }
                return;
            }

            if (item.type.isLiveStream()) {
                // A stream whose last fetch failed is shown straight away with empty metadata
                // instead of being fetched again.
                if (!isHtmlChanged(item.uri)) {
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener downloadListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        // remember the stream whose metadata could not be read
                        if (info == null) {
                            lastBadHtml = item.uri;
                        }
                        showTrackInfo(item, info);
                    }
                };

                // The downloader is kept as trackInfoTask so the progress dialog's cancel can stop
                // it.
                Downloader downloader = new Downloader(downloadListener);
                trackInfoTask = downloader;
                downloader.execute(item.uri);
                return;
            }

            pendingItem = item;
            TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(final TrackInfo2 info) {
                    // The fields are copied into finals before posting so the runnable works with
                    // this result only.
                    final String title = info.title;
                    final String album = info.album;
                    final String artist = info.artist;
                    final String year = info.year;
                    trackInfoTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PENDING_TRACK_INFO);
                                    // An empty tag title falls back to the item's own title;
                                    // stream lines are blanked because this path is for files.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_INFO);
                                }
                            });
                    }
                }
            };

            if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                trackInfoTask = assetInfoTask;
                try {
                    String sampleUri = item.uri;
                    // Assets sit under the playlist folder when it has one; an empty or missing
                    // folder means the uri is the asset path itself.
                    String folder = this.playlist != null ? this.playlist.folder : null;
                    String path;
                    if (folder == null || "".equals(folder)) {
                        path = sampleUri;
                    }
                    else {
                        path = folder + "/" + sampleUri;
                    }
                    // openFd throws IOException when the asset is missing or stored compressed;
                    // the catch then shows the item without its tags.
                    assetInfoTask.execute(getAssets().openFd(path));
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                    trackInfoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // show what is known about the track without its tags
                                    removeDialog(DIALOG_PENDING_TRACK_INFO);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_INFO);
                                }
                            });
                    }
                }
                return;
            }

            // Remote files are read by uri in the background; the same listener finishes the
            // dialog.
            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(item.uri);
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when the service plays this list and it has a
        // current index; supportInvalidateOptionsMenu after binding or loading re-runs this check.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean ok = false;
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaying && currentTrack != -1) {
                    ok = true;
                }
            }
            item.setVisible(ok);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Resumes the sound action for codes 1 to 3 when the first grant result is positive, using
     * pendingItemIndex; an empty result array counts as denied. Pending fields are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list asks the manager's last status: EXPANDED rebuilds the
        // list again, SAVED loads the file if it is under 86,400,000 ms (24 hours) old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24839_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAgeMilliseconds = 86400000;
                loadPlaylist(maxPlaylistAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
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
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, so a restore reads null otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog shows; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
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
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Refreshes the play mode, binds the audio and cache services unless already bound or binding,
     * and registers the four receivers, which onStop removes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The START action and player type go with the bind so a newly created service knows
            // its mode.
            Intent start = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", 
                null, this, AudioService.class);
            start.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheStarting) {
            cacheStarting = true;

            Intent start = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", 
                null, getApplicationContext(), AudioCacheService.class);
            // startService before bindService keeps the cache service running after onStop
            // unbinds, so downloads can carry on; BIND_IMPORTANT raises its priority while bound.
            startService(start);
            bindService(start, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24839_cache.dat");
        }

        // Filters use CATEGORY_DEFAULT, so broadcasts must carry that category to match.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Podcast24839_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads audioCacheService, which is nulled below, so it is cancelled before
        // the services are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache before the service reference goes away.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot)null);
        }

        // The cache save is requested while audioCacheService still refers to the bound service.
        AudioCacheService.requestSaveCache(this, this.audioCacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Group ids for the row context menu; onContextItemSelected switches on them, so each value
     * must stay distinct.
     */
    private static final int CONTEXTMENU_RINGTONE_GROUP = 1;
    private static final int CONTEXTMENU_NOTIFICATION_GROUP = 2;
    private static final int CONTEXTMENU_ALARM_GROUP = 3;
    private static final int CONTEXTMENU_PLAY_GROUP = 15;
    private static final int CONTEXTMENU_STREAM_GROUP = 14;
    private static final int CONTEXTMENU_REWIND_GROUP = 18;
    private static final int CONTEXTMENU_PAUSE_GROUP = 16;
    private static final int CONTEXTMENU_STOP_GROUP = 17;
    private static final int CONTEXTMENU_DELETE_GROUP = 19;
    private static final int CONTEXTMENU_DETAILS_GROUP = 6;
    private static final int CONTEXTMENU_SHARE_GROUP = 4;
    private static final int CONTEXTMENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXTMENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXTMENU_CANCEL_DOWNLOAD_GROUP = 13;

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PENDING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; it takes no
     * action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to cache service broadcasts: redraws rows on status changes, warns when a file of
     * this playlist is deleted, re-syncs after one of this screen's cache files loads, and toasts
     * error messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change may alter a row's download badge, so the whole list redraws.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || 
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(from);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast appears only when the deleted uri belongs to this playlist.
                String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(from) != -1) {
                            Toast.makeText(Podcast24839.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the shared cache file and this screen's own file trigger a re-sync; loads
                // of other files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || 
                        fileName.equals("Podcast24839_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Empty or missing error messages are not shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24839.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // brings the cache status of every playlist track up to date with the files and the player
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's fields directly, except the
            // cache service, which it reads once. The loop checks isCancelled() on each item, so
            // onStop can end it early.
            AudioCacheService audioCacheService = Podcast24839.this.audioCacheService;
            Playlist currentPlaylist = playlist;
            boolean needsUpdate = false;

            if (currentPlaylist != null && audioCacheService != null) {
                // Storage availability and whether downloading is allowed are read once for the
                // whole pass.
                boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean online = StorageUtils.isDownloadAllowed();
                // With the audio service bound, statuses are also compared with the player;
                // without it only file availability is checked.
                if (audioService != null) {
                    boolean playingList = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, the empty item stands in as the current item,
                    // so no row here counts as current.
                    AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        // A cached entry marked available whose file is gone, or whose storage is
                        // unavailable, becomes unavailable; a DOWNLOADED entry not marked
                        // available becomes available if its file exists, otherwise its status
                        // resets to NONE.
                        if (audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.available) {
                                if (!(storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                    audioCacheService.setAvailable(uri, false);
                                    needsUpdate = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    audioCacheService.setAvailable(uri, true);
                                }
                                else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                needsUpdate = true;
                            }

                            // The status read from cacheItem drives the next choice; QUEUED items
                            // restart when downloading is allowed.
                            CacheItem.CacheStatus status = cacheItem.status;
                            if (online && status == CacheItem.CacheStatus.QUEUED) {

                                // start downloading again

                                if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!playingList || !isCurrent)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                needsUpdate = true;
                            }
                        }

                        // The current item takes its status from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped current item is skipped
                        // and keeps its status.
                        if (playingList && isCurrent) {
                            CacheItem.CacheStatus playState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    playState = CacheItem.CacheStatus.STREAMING;
                                }
                                else {
                                    playState = CacheItem.CacheStatus.PLAYING;
                                }
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheStatus.PAUSED;
                            }
                            audioCacheService.setStatus(uri, playState);
                            needsUpdate = true;
                        }
                    }
                }
                else {
                    // Without the player only availability is reconciled, using the same rules as
                    // above; rows not in the cache, or already consistent, are skipped without
                    // flagging an update.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (!audioCacheService.isCached(uri)) {
                            continue;
                        }

                        CacheItem cacheItem = audioCacheService.getItem(uri);
                        if (cacheItem.available) {
                            if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            audioCacheService.setAvailable(uri, false);
                        }
                        else {
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                audioCacheService.setAvailable(uri, true);
                            }
                            else {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }
                        needsUpdate = true;
                    }
                }
            }

            // The Boolean result tells onPostExecute whether any status changed.
            return needsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows redraw only when the task finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean needsUpdate = (Boolean)result;
            if (!isCancelled()) {
                if (needsUpdate && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the list, seek bar and status line from audio service broadcasts about this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // only broadcasts about this playlist are of interest

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // The state and player type extras are read but not used; any state change redraws
            // every row.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates touch the views only when a seek bar exists; a missing position
                // extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title text through showStatus.
                String errorMessage = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Adopts playlists produced by the manager service and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or is playing the old one, which is then swapped for the new one.
                boolean restart;
                if (audioService == null) {
                    restart = false;
                }
                else if (audioService.getPlaylist() == null) {
                    restart = true;
                }
                else {
                    restart = audioService.getPlaylist().matches(playlist);
                }

                // A loaded list always starts with repeat OFF and the mode from getShuffleMode,
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24839_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service state is synced into the new list before the adapter rebuilds,
                    // so rows show the right current item and state.
                    syncServicePlaylist(playlist);

                    setupList();

                    // Saving straight after the load writes the synced list back to the file.
                    savePlaylist();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old file is replaced by a rebuild from resources.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean restart;
                if (audioService == null) {
                    restart = false;
                }
                else if (audioService.getPlaylist() == null) {
                    restart = true;
                }
                else {
                    restart = audioService.getPlaylist().matches(playlist);
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast24839_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24839.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                    "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
}
