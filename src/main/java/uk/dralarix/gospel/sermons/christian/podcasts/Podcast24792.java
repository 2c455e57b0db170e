/*
 * Shows one podcast's episodes in a RecyclerView, driving playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The playlist is either built from resource
 * arrays or requested from Podcast24792_PlaylistManager, whose local broadcasts hand back a list
 * that replaces the playlist field, is reconciled with the service and is redrawn. onStart binds
 * both services and registers four receivers; onStop undoes this and clears the flags so the next
 * onStart repeats it. Row menus carry the action as the group id and the row index as the item id.
 * Track info is fetched when waiting dialog 3 is prepared, then rendered into dialog 2.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click,
 * context-menu and cache listener; refreshList passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Podcast24792 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so it is shared by every instance of this activity; when false,
     * onCreateItemContextMenu leaves out the download and download-and-play entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Shared gate that shouldShowAds asks, with the key "none", whether ads may show.
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();
    /**
     * Last text put into the track title view by setStatusText; saved under StatusText and shown
     * again by onCreate after a restart.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; the null check in onStart keeps a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection's onServiceConnected until onStop or a disconnect;
     * cacheBindRequested, set just before bindService, stops onStart from binding a second time
     * while the connection is still pending. onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Null until the cache connection is up and again after onStop; every use checks it, and
     * several context actions fall back to starting AudioCacheService with an intent when it is
     * null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate, before onStart registers any receiver; all receivers here listen to
     * in-process local broadcasts only.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds only the most recent CacheStatusTask from refreshCacheStatus, so onStop can cancel it;
     * earlier tasks are not tracked.
     */
    private CacheStatusTask loadTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has first been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState
     * only while the dialog shows, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the sections of dialog 2; onPrepareDialog hides a section's
     * heading, divider and text when its string is null or empty, so an empty string is how a
     * section is switched off.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the group 6 context action, cleared when a result
     * is shown or the fetch is cancelled, and saved in the bundle so onCreate can tell that a
     * fetch was running.
     */
    AudioItem pendingAudioItem;
    TrackInfoTask trackInfoTask;
    /**
     * Address of the last stream whose status fetch failed with code -3 or -1; declared volatile
     * so writes made by DownloaderCallback are visible to later reads in isNewHtml from any
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
     * then the list is loaded or expanded asynchronously instead of being built in onCreate, and
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first refreshList or service connection that has a playlist starts track 0
     * and clears the flag; onCreate sets it false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, or null before the menu exists or when
     * needRefreshAction removes it; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before refreshMenuItem existed; onCreateOptionsMenu starts
     * the spinner when it is set, and the value survives restarts through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists, and
     * it is saved and restored with the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or cancel, saved in the
     * bundle, and checked by onPrepareDialog before the view is filled.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen; replaced wholesale by loaded or expanded playlists and possibly swapped
     * for the service's own instance on connect, so other code should not hold on to an older
     * reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cachedItem;
    /**
     * seekBar, currentTimeView and titleView are each checked for null before use; onStop nulls
     * seekBar and titleView.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Last position reported through onPositionChanged; -1 reports are not stored.
     */
    private int pendingSeek;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text; starts at -1.
     */
    int lastSelected = -1;
    /**
     * pendingRequestCode and pendingItemId carry a sound request (code 1 to 3 and the row index)
     * across the write-settings screen and the permission dialog; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int ignoredPosition = -536870913;
    private int ignoredDuration = -536870913;
    /**
     * serviceBound mirrors the audio connection; serviceStartRequested is set before binding so
     * onStart does not bind twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * Gates for the sound-type context actions of groups 1, 2 and 3; with a flag false, choosing
     * that action does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry of the row menu and its group 4 action.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-shown action or
     * removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the next blink run will apply to the current-time view; flipped after every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument while the activity is constructed on the main thread, so
     * runnables posted to it touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; stays -1 when no display was available.
     */
    private int rotation = -1;
    /**
     * Row index from the AutoPlayTrack extra; refreshList or the audio connection plays it once
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this screen to the audio service. On connect, the service's playlist is adopted if it
     * is the same list, this screen's playlist is handed over if the service has none, and a
     * different non-empty service playlist is left alone; then cache statuses are recomputed and
     * any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service; if it yields null, the sync below is
            // skipped but serviceBound is still set.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as none, so this screen's list is handed
                // over in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the current index and playback
                        // state on screen are the ones the service actually uses.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Cache statuses depend on which item the service plays, so they are recomputed
                // once the service is known.
                refreshCacheStatus();
                // A requested track wins over playFirstOnConnect, and both are cleared so a later
                // reconnect does not start playback again; for example AutoPlayTrack 3 plays index
                // 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show goto_current_track now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Links this screen to the cache service; the adapter shows download state only while it holds
     * the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Picks the shared cache file, then merges this podcast's own file into it; onStart
            // repeats these two calls when the service is already bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24792_cache.dat");
            // If the audio service plays this playlist, it is marked active again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(audioCacheService);
            }
            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The adapter drops the service so rows stop querying a service that has gone.
            cacheBound = false;
            cachedItem = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCache(null);
            }
        }
    };

    /**
     * Each run flips the current-time view between visible and invisible; the first run hides it
     * because blinkVisible starts false.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time label to the service's position and posts itself again one
     * second later, but only while the service is playing, so the loop ends by itself on pause or
     * stop; nothing happens without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast24792.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Clearing startProgressWhenReady as well keeps onCreateOptionsMenu from starting the spinner
     * again after it was stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist itself is handed over through the manager's static current playlist, set before
     * startService so the manager finds it; only the JSON file name travels in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.action.SAVE",
                null, this, Podcast24792_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24792_playlist.json");
        Podcast24792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * PendingIntents whose intents differ only in extras are treated as the same, so each caller
     * passes a fresh request code, as group 11 does with RequestCodes.next(), to keep them apart.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix, an optional title, and a
     * PendingIntent that starts the manager's load of the saved playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24792_PlaylistManager.getActionPrefix());
        // The title extra is left out when null or empty.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24792_PlaylistManager.createLoadIntent(context, "Podcast24792_playlist.json");
        // The nested PendingIntent takes its own fresh request code so it does not match an
        // earlier load PendingIntent.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text: the title with artist, album and formatted date in parentheses, then a
     * space and the item's uri, all placed into the listening_to string; with no title only the
     * uri is used, and with neither an empty text goes in.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Parentheses appear only when at least one detail is present; for title "Ep 1"
                // with album "Talks" and no artist or date, the text is "Ep 1 (Talks)" followed by
                // a space and the uri.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    // With an artist, album and date follow after commas, e.g. "Ep 1 (Ann, Talks,
                    // <date>)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            // DateParser turns the stored date text into a Date, shown as an
                            // abbreviated date in the device's locale.
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        // Neither artist nor album: the date stands alone inside the parentheses
                        // with no leading comma.
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                // Title and uri are joined by a single space.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file with the caller's maximum age: one day from
     * onRestart and normally from onCreate, and 0 from onCreate when the info dialog was showing
     * or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.action.LOAD",
                null, this, Podcast24792_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24792_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument: -1 is the
     * positive button and -2 the negative one; dismissing with back goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Clears the task and pending item at once so a restart does not fetch again, then posts the
     * dialog work to the main-thread handler so it runs on the UI thread whatever thread the
     * result arrived on.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is removed before the info dialog is shown, so the two
                    // never stack.
                    removeDialog(3);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE,
     * and shows the message in one reused toast, so quick repeated taps replace the text instead
     * of queuing toasts; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
                // commit writes synchronously, so the mode is stored before the toast appears.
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
     * Fills the fields for dialog 2 from a stream status: the title gets the song title after a
     * blank line, and the status section lists online state, current and unique listeners, peak,
     * maximum and bitrate one per line; artist, album and year are set empty so their sections are
     * hidden.
     */
    private void setTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcast;
        // Compared by reference, so only the exact instance returned by TrackInfo2.empty() counts
        // as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            // For item "Live" and song "Hymn" the title becomes "Live", two line separators, then
            // "Hymn"; an empty song title leaves the item title alone.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + property + property + trackInfo.getSongTitle() : audioItem.title;
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + property
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                    trackInfo.uniqueListeners) + property
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + property
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + property
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for a non-null uri that is not the one last recorded as failing; onPrepareDialog uses
     * it to decide whether to fetch a stream's status again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * False with no bound cache service or a null or empty file name; otherwise asks the service
     * for the full path and checks that the file exists on disk.
     */
    private boolean cachedFileExists(String filename) {
        AudioCacheService service = audioCacheService;
        return service != null && filename != null && filename.length() > 0
                && new File(service.getFilePath(filename)).exists();
    }

    /**
     * The view is looked up once and kept in the field; if the layout has no such view, nothing is
     * shown.
     */
    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the request first so the permission result can finish it. Without the storage
     * permission it either explains and asks through a confirm dialog, or asks directly, and the
     * answer arrives in onRequestPermissionsResult. When the permission is already granted, the
     * sound is set immediately.
     */
    private void requestStoragePermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Positive button: the system permission dialog is shown with the
                            // stored request code, which carries the sound type to
                            // onRequestPermissionsResult.
                            case -1:
                                ActivityCompat.requestPermissions(Podcast24792.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            // Negative button, or any other value, drops the pending request.
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Request codes 1..3 map to ringtone, notification and alarm sound types
        switch (requestCode) {
            case 1:
                setAsSound(itemId, 1);
                break;
            case 2:
                setAsSound(itemId, 2);
                break;
            case 3:
                // Request code 3 becomes sound type 4, which soundTypeName treats as the alarm
                // sound.
                setAsSound(itemId, 4);
                break;
            default:
                break;
        }
        // Cleared after immediate handling so a later permission or settings result does not act
        // on this request again.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Keeps the text in statusText for saving, then shows it in the title view when that view
     * exists.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands a new playlist to the service while keeping its current track. When the service's list
     * does not match but is the same playlist, the current index is carried over and re-found by
     * item, then by uri, if it moved. A service playlist for a different list makes this return
     * without touching the service.
     */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // matches is checked against the playlist field, which callers have already set to
                // the new list; if the service's list matches, index repair is skipped and only
                // the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays index 2, a refresh puts a new episode at the top,
                    // index 2 of the new list no longer holds the playing item, indexOf finds it
                    // at 3, and the new list's current index becomes 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Uri lookup is the fallback when the item objects themselves are
                                // not found.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's real state, so row menus built from
                // playbackState stay correct.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service holds no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the request, then asks through a confirm dialog; OK opens the system write-settings
     * screen for this app with request code 50, and onActivityResult picks the request up from
     * there.
     */
    private void requestWriteSettings(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for a ringtone a phone radio; the first failing check shows a toast and stops. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only sound type 1, the ringtone, needs telephony; notification and alarm
                    // sounds pass on devices without a phone radio.
                    if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the playlist's current index, then, if the adapter yields the row's item and the
     * service is known, hands the playlist to the service and starts PLAY for that index. Without
     * the service nothing is played.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A stored progress of 0 or more is sent as SEEK_TO so playback resumes where it
                // stopped; negative values are not sent.
                int progress = audioCacheService.getProgress(item.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Nulled so the next setStatusText looks the title view up again.
            titleView = null;
            // If the connection flag is down, the same intent is used to bind again.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException, so callers pass only these three.
     */
    private String soundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 4:
                resId = R.string.alarm_sound;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(resId);
    }

    /**
     * Creates a new task on each call because an AsyncTask can run only once; the previous task is
     * not cancelled, only replaced in loadTask.
     */
    private void refreshCacheStatus() {
        loadTask = new CacheStatusTask();
        if (loadTask != null) {
            loadTask.execute();
        }
    }

    /**
     * Starts a full rebuild: a skeleton playlist (path, manual source, shuffle mode, repeat off,
     * episode class) is handed to the manager through its static current playlist, and the intent
     * names the resource arrays for files, titles, descriptions and types plus the JSON file to
     * save afterwards. The PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24792_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24792/podcast_playlist_407387_214224_24792";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792_Episode";
        Podcast24792_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24792_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24792_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24792_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24792_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24792_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps in the current playlist and cache,
     * then restores the saved scroll position and runs any pending autoplay. Does nothing before
     * onCreate has set up the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast24792));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    // A null cache service is not pushed, so the adapter keeps what it had until
                    // the disconnect handler clears it.
                    playlistAdapter.setCache(audioCacheService);
                }
            }
        }
        restoreScroll();
        // Autoplay needs both a playlist and a service; without them the requests stay pending for
        // the audio connection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on another
                // playlist; a playing service, or one paused on this list, is left alone.
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Neither request pending: return without touching playFirstOnConnect.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrackAt(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Shuffle mode given to every playlist built or loaded here and checked by the shuffle
     * indicator.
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
     * Scrolls to the row index saved under listIndex by saveScrollState, or to the top when none
     * is saved.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, and, with a
     * playlist, its playback state name and current index; skipped before the layout manager
     * exists.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service is known and plays the same playlist as this screen; transport
     * buttons and the audio receiver branch on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M no permission is needed, so the answer there is always true; from M it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; phone type 0, PHONE_TYPE_NONE, means
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Only the exact state "mounted" passes, so storage mounted read-only fails the check.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Called by expandPlaylist, by onCreate while the manager is expanding, and by
     * onCreateOptionsMenu when an earlier request is waiting.
     */
    private void showRefreshSpinner() {
        // Remember to start the spinner later if the menu item does not exist yet
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Opens the episode screen for the row, clearing any activities above an existing instance of
     * it; the playlist goes through the manager's static current playlist and the launch is routed
     * through AdLoader.showInterstitial. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24792_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24792_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Keeps the last real position; -1 reports leave pendingSeek unchanged.
     */
    @Override
    protected final void onPositionChanged(int position, int unused) {
        if (position != -1) {
            this.pendingSeek = position;
        }
    }

    /**
     * Builds a row's menu. Downloadable remote items not yet stored locally get download, stream
     * and transport entries based on cache status; other items get transport entries based on the
     * playlist's playback state and a delete entry when a local copy exists. Without a bound cache
     * service only share can be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch is for items that are downloadable, not local files and not yet
                // stored by the cache.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Download entries are offered only while the item is not queued,
                        // downloading, downloaded or playing; download-and-play is also held back
                        // while it streams.
                        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the item already streams, downloads, is
                    // downloaded or plays.
                    if (streamStatus != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is current only if the service plays this playlist and the row is
                    // that list's current index.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current row to be playing or paused, and rewind then also
                    // needs a position above 0; otherwise rewind appears when the cache holds
                    // saved progress above 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Local, non-downloadable or already stored items: the menu follows the
                    // playlist's stored playbackState rather than asking the service.
                    boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState playbackState = playlist.playbackState;
                    // Play is offered unless this row is current and Playing, so a paused or
                    // preparing current row can be started again.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered for the current row in any state but Stopped.
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete needs a local copy held by the cache.
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // The share entry does not depend on the cache service.
            if (shareEnabled) {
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24792_activity_title);
    }

    /**
     * Ads show only if the shared gate allows the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The base class loads its ads first, then the banner goes into contentAdLayout; onCreate also
     * loads that banner directly.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If the
     * app may now write settings and a request is pending, it goes on to the storage permission
     * step; otherwise the request is dropped. Every result also reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts
     * its current index, or 0 with no playlist; prev and next go to the service when it plays this
     * list and otherwise only move the playlist's cursor and redraw. Play, pause and stop need the
     * bound service.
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
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                Analytics.logEvent("Podcast", "Play", "Podcast24792");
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
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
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
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                return;
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first tap sets ONE_TRACK; the cycle is OFF
            // to ONE_TRACK to ALL_TRACKS and back to OFF, each with its toast.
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

    /**
     * Dispatches row menu actions by group id, with the row index as item id; an item id of -1 did
     * not come from a row menu and goes to the base class, as do unknown groups. Every handled
     * group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 asks for track info: storing the item and showing dialog 3 makes onPrepareDialog
        // start the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingAudioItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Sound types need the write-settings right first, then the storage permission;
                // each step passes the request code and row on.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = describeTrack(item);
                            // describeTrack's text is used unless empty, in which case the share
                            // says the user listens to the app name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, lastSelected)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Group 11, download with autoplay: a fresh request code keeps this play
                        // PendingIntent apart from earlier ones. A bound cache service starts the
                        // download directly; otherwise the service is started with a DOWNLOAD
                        // intent carrying the autoplay flag and the play PendingIntent.
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayPendingIntent(this, playlist, itemId, item.title,
                                requestCode);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24792");
                            // This break skips the error toast, which is shown only when no
                            // PendingIntent could be made.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Group 12, plain download: directly on the bound service, or through a
                        // DOWNLOAD intent without autoplay when unbound.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        audioCacheService.startDownload(item.uri, false);
                    }
                }
                break;
            case 13:
                // Group 13: cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 (stream) and 15 (play) both play the row through playTrackAt.
            case 15:
                playTrackAt(itemId);
                Analytics.logEvent("Podcast", "Play", "Podcast24792");
                break;
            case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // Rewind on the current row seeks the service to 0 and resets stored progress;
                    // on any other row only the stored progress is reset, and the rows are redrawn
                    // in both cases.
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Group 19: delete through the bound service, or through a DELETE intent
                        // when unbound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                            break;
                        }
                        audioCacheService.deleteItem(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the list, restores saved fields, then gets the playlist: expandable lists are loaded
     * by the manager unless it is already busy, and plain lists are built from resource arrays
     * right here and shown.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created here because onStart, which always follows onCreate, registers the receivers
        // with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24792_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // measuring itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending becomes true if the info dialog was showing or a fetch was in
            // flight; it makes the load below ask for maximum age 0 instead of one day.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The keys read here must match the ones written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restored status text is put back into the title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A row to play once the service and playlist are both ready; -1 when the extra is
            // absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // If the manager is not already loading or expanding, this screen decides how to get the
        // list; otherwise it waits for the manager's broadcast.
        if (!Podcast24792_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24792_track_types,
                    R.array.Podcast24792_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
                // expandPlaylist.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24792/podcast_playlist_407387_214224_24792";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Podcast24792_track_files,
                        R.array.Podcast24792_track_titles, R.array.Podcast24792_track_descriptions,
                        R.array.Podcast24792_track_types);
                withResources.source = Playlist.PlaylistSource.MANUAL;
                withResources.shuffleMode = currentShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792_Episode";
                // Built directly from the resource arrays, so no manager round trip is needed.
                playlist = withResources.build();
                refreshList();
            }
        } else {
            // After a restart the bundle already restored these two flags; a fresh start
            // recomputes them.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24792_track_types,
                        R.array.Podcast24792_track_files);
            }
            if (Podcast24792_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView; its OK button and
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate waiting dialog whose cancel
     * stops the running fetch and removes the dialog so it is built again next time. Other ids go
     * to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a recorded task the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share item as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removes it,
     * keeps the refresh item only when needRefreshAction is set and starts its spinner if one was
     * requested earlier, then returns the base class's createOptionsMenu result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unhandled or declined items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    // The episode screen opens only when the service plays this playlist and it
                    // has a current index; otherwise a toast says there is no current track.
                    if (sameAs && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast24792_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24792_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list returns to the same row.
                saveScrollState();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24792");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items pass no message, so no toast appears, and report unhandled when
                // there is no playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // With an active service its now-playing text is used unless empty or the no_track
                // placeholder, followed by the current item's uri; e.g. text "Sermon" and uri "u"
                // give the listening_to text for "Sermon" then " u". Otherwise the playlist's
                // current item is described.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, lastSelected)) : text;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // Shuffle items are not handled here and fall through to the base class.
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving in onPause lets restoreScroll find the position when the list is next rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * fetch for pendingAudioItem, choosing the fetcher by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to track_has_no_title.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows one rule: heading, divider and text are visible only
                // when the string is non-empty, and otherwise GONE, taking no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY holds the offset saved before a restart, or 0
                            // for fresh info.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingAudioItem;
            if (item != null) {
                // Live streams get a status fetch through Downloader unless their address last
                // failed, in which case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingAudioItem = item;
                        DownloaderCallback downloaderCallback = new DownloaderCallback(this, item);
                        Downloader downloader = new Downloader(downloaderCallback);
                        trackInfoTask = downloader;
                        downloader.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingAudioItem = item;
                TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
                // Assets are opened from the app's assets, under the playlist folder when one is
                // set; folder "a" and uri "b.mp3" give "a/b.mp3", and no folder gives "b.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so only the waiting dialog is
            // removed.
            if (handler != null) {
                handler.post(new ClearTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service plays this playlist and it has a
        // current index, the same test onOptionsItemSelected applies.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (sameAs && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from requestStoragePermission; request codes 1 to 3
     * give sound types 1, 2 and 4. An empty result array or a denial sets nothing, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // 0 is PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingItemId, 4);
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
     * When returning to an expandable playlist, ads are reset and the manager's last status picks
     * the step: EXPANDED rebuilds again, SAVED reloads the file with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24792_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the info dialog's scroll offset is captured and
     * saved only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingAudioItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, and starts and binds the cache service, unless already done;
     * refreshes the cache selection when already bound; and registers the four receivers that
     * onStop unregisters.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read afresh on each start so preference changes apply.
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            // The audio service is only bound here, created by BIND_AUTO_CREATE; the startService
            // calls in playTrackAt and onClick start it.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so unbinding in onStop does not by itself destroy the
            // cache service; BIND_IMPORTANT asks for it to share this client's importance while
            // bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound: re-select and re-merge the cache files, as the connection callback
            // does.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24792_cache.dat");
        }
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
                broadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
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
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the status
     * task, unbinds each bound service and resets its flags so onStart binds again, unregisters
     * every receiver, drops held views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24792_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // The adapter lets go of the cache before it is saved and unbound.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            playlistAdapter.setCache(null);
        }
        // Asks for the cache to be saved while the service reference is still held, before
        // unbinding clears it.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the ringtone service's done and error broadcasts while the screen is started.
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
     * Handles the manager's results. LOADED and EXPANDED replace the playlist with the manager's
     * current one, set repeat to OFF, apply the shuffle mode, reconcile with the service, redraw
     * and invalidate the menu; LOADED also saves right away. NOT_LOADED falls back to expanding,
     * and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated only when it
                // exists and holds no playlist or the same playlist as the old one, so a service
                // playing another list is not taken over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast24792_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Podcast24792_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshSpinner();
                return;
            }
            // Only the ERROR broadcast passes this test.
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24792.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String stringExtra = intent.getStringExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Keeps rows in step with the cache: status changes and loads of either cache file redraw,
     * loads also recompute statuses, deletion of an item in this playlist shows a toast, and
     * errors show their message.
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
                String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && playlist != null) {
                    playlist.indexOfUri(stringExtra);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (stringExtra != null && stringExtra.length() > 0 && playlist != null
                        && playlist.indexOfUri(stringExtra) != -1) {
                    Toast.makeText(Podcast24792.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (stringExtra != null
                        && (stringExtra.equals("audio_cache.dat") || stringExtra.equals("Podcast24792_cache.dat"))) {
                    refreshCacheStatus();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (stringExtra != null && stringExtra.length() > 0) {
                    Toast.makeText(Podcast24792.this, stringExtra, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * rows, position changes move the seek bar and time label when a seek bar exists, and errors
     * become the status text.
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
                    int seekPosition = intent.getIntExtra(
                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setStatusText(stringExtra);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with what the service plays, in the
     * background. It reads the activity's fields from the worker thread, stops early when
     * cancelled, and returns a Boolean that onPostExecute uses to decide on a redraw.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast24792.this.audioCacheService;
            boolean changed = false;
            // Without a playlist or bound cache service nothing is checked and false is returned.
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For a list the service is not playing, every row counts as not playing.
                    AudioItem playingItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An entry marked available loses that mark if storage is
                                // unavailable or its file is gone.
                                if (cacheItem.available) {
                                    if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry not marked available becomes available if
                                    // its file exists; otherwise it is reset to NONE. Either way
                                    // it counts as a change.
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading when downloads are allowed and
                                // the item is downloadable and not live.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isThisPlaylist || !isPlayingItem)) {
                                    // Example: the cache still marks A as PLAYING while the
                                    // service now plays B; A becomes STOPPED here and B is marked
                                    // PLAYING below.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED when paused; in any other state it is left as is
                            // and not counted as a change.
                            if (isThisPlaylist && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only file availability is reconciled; play statuses stay
                    // as stored.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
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
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the run was not cancelled, changed something and the list still
            // exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passes a stream's status to showTrackInfo. On error, only codes -3 and -1 keep the address
     * in lastBadHtml, so the same stream is not fetched again.
     */
    static final class DownloaderCallback implements Downloader.DownloadListener2 {
        final Podcast24792 podcast;
        final AudioItem item;

        DownloaderCallback(Podcast24792 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onError(String uri, int errorCode) {
            if (errorCode == -3 || errorCode == -1) {
                podcast.lastBadHtml = uri;
            }
        }

        /**
         * showTrackInfo posts its dialog work to the handler, so this result may arrive on any
         * thread.
         */
        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            podcast.showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Fills the track info fields from a file's tags and shows dialog 2 in place of dialog 3.
     */
    static final class TrackInfoCallback implements TrackInfoTask.Listener {
        final Podcast24792 podcast;
        final AudioItem item;

        TrackInfoCallback(Podcast24792 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        /**
         * Touches the dialogs directly instead of posting to the handler; a null result leaves
         * artist, album and year empty, which hides their sections.
         */
        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            podcast.removeDialog(3);
            podcast.trackInfoTitle = item.title;
            if (info != null) {
                podcast.trackInfoArtist = info.artist;
                podcast.trackInfoAlbum = info.album;
                podcast.trackInfoYear = info.year;
            } else {
                podcast.trackInfoArtist = "";
                podcast.trackInfoAlbum = "";
                podcast.trackInfoYear = "";
            }
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * When the asset can't be opened, the info dialog still opens, with the item's own title and
     * description.
     */
    static final class AssetErrorRunnable implements Runnable {
        final Podcast24792 podcast;
        final AudioItem item;

        AssetErrorRunnable(Podcast24792 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            // Leaves every tag section empty, so only the title and description appear.
            podcast.removeDialog(3);
            podcast.trackInfoTitle = item.title;
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.description;
            podcast.trackInfoScrollY = 0;
            podcast.showingTrackInfo = true;
            podcast.showDialog(2);
        }
    }

    /**
     * With no pending item, only the waiting dialog is dismissed.
     */
    static final class ClearTrackInfoRunnable implements Runnable {
        final Podcast24792 podcast;

        ClearTrackInfoRunnable(Podcast24792 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            podcast.removeDialog(3);
        }
    }
}
