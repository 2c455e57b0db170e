/*
 * Shows a podcast's episode list in a RecyclerView and drives playback through a bound audio
 * service and download state through a bound cache service. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of it, saves the playlist and
 * cache, and cancels any background cache refresh. The playlist is either built at once from
 * string-array resources or loaded or expanded by a playlist-manager service, whose broadcasts
 * replace the playlist field, sync it into the audio service and redraw the list. Context-menu
 * actions use the menu group id as the action code and the item id as the track index. Setting a
 * track as a ringtone can pass through a write-settings screen and a storage-permission prompt, so
 * pendingPermissionCode and pendingTrackId carry the request across those callbacks.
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
 * The activity registers itself as the adapter's click, context-menu and cache listener, so rows
 * call back into onItemClick, onCreateItemContextMenu and the cache hooks here instead of holding
 * their own logic.
 */
public class Podcast24872 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Static, so it is shared by every instance; when true, onCreateItemContextMenu adds the
     * download and download-and-play entries for remote tracks that are not yet local.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * One gate shared by all instances; shouldShowAds asks it about the "none" key on each call.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();

    /**
     * Each of the four receivers is non-null only between onStart and onStop; onStart tests for
     * null so a receiver is never registered twice, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * The most recent cache refresh; a new task replaces it each time a service connects or a
     * cache file finishes loading, and onStop cancels whatever is held here.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState for its text and scroll views.
     */
    private View trackInfoView;
    /**
     * The track-info texts are filled by showTrackInfo, shown by onPrepareDialog, and saved and
     * restored through the instance-state Bundle so the dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched; set before showDialog(3), cleared when results
     * arrive or the fetch is cancelled, and saved as a Parcelable so onCreate can tell that a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Volatile because it may be read from other threads; hasNewHtml compares an item URI against
     * it, and it is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scroll in onPrepareDialog; showTrackInfo resets it to 0 for each new
     * item.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; its OK button and cancel listener clear it, and onCreate uses
     * it with pendingItem to pick the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource arrays describe a playlist that must be built by the manager service;
     * it enables the refresh menu item, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable = false;
    private boolean autoPlayFirst = false;
    private boolean retainedInstance;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays showRefreshProgress once the item has been found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; saved across
     * recreation.
     */
    private boolean needRefreshAction;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Passed to AppUtils.getAppName to build the share text when no track description is
     * available.
     */
    int podcastIndex = -1;
    /**
     * 1, 2 and 3 stand for ringtone, notification and alarm; -1 means no request is pending. The
     * code doubles as the permission request code checked in onRequestPermissionsResult.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index that the pending ringtone, notification or alarm request applies to; -1 when
     * nothing is pending.
     */
    private int pendingTrackId = -1;
    /**
     * Last text shown in the track title view, kept so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    private int lastHeaderColor;
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Overwritten in onStart from PodcastPreferences; the service itself is always handed player
     * type 2 elsewhere in this class.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * One Toast reused by setRepeatMode so repeated taps replace the message on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int lastTrackFlags = -536870913;
    private int lastPlaylistFlags = -536870913;
    /**
     * audioBound is set by the connection callback, while audioStarted is set as soon as a bind is
     * requested, so onStart and playTrack do not issue a second bind before the first connects;
     * onStop clears both.
     */
    private boolean audioBound = false;
    private boolean audioStarted = false;
    /**
     * cacheBinding is set when the bind is requested and cacheBound when it completes; both gate
     * onStart so the cache service is bound at most once per start.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareShowAsAction = true;
    /**
     * Toggled by each blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts onto the main thread; callbacks from
     * background info tasks go through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Dropped when the cache service disconnects so the adapter no longer sees stale download
     * state.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; whichever runs first, the
     * service connection or refreshList, plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callback for the audio service; on connect it reconciles the service's playlist with
     * the local one and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes a reference to the service object; get() returns the service
            // instance itself, so calls on it run directly in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist adopts this one; a service already holding the same
                // playlist keeps its own instance, which then replaces the local field so its
                // current index and state are what the list shows.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    // The adapter still points at the old local list, so it must be handed the
                    // service's instance or the rows would show a stale current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Cache statuses such as PLAYING or STREAMING depend on what the service is
                // playing, so they are recomputed once the service is known.
                cacheTask = new CacheRefreshTask();
                if (cacheTask != null)
                    cacheTask.execute();

                // An explicit track from the launch intent takes precedence over autoPlayFirst;
                // both flags are cleared after playing so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The goto-current-track item depends on audioService, so the menu is rebuilt now that
            // the service is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };
    /**
     * Binding callback for the cache service; on connect it loads the cache files, hands the
     * service to the adapter and refreshes statuses, and on disconnect it detaches the cache from
     * the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first and this podcast's own cache file is then
            // merged into it; onStart repeats the same two calls when the service is already
            // bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24872_cache.dat");

            // Marks the audio service active again only when it is playing this same playlist.
            if (audioService != null && playlist != null) {
                if (playlist.matches(audioService.getPlaylist()))
                    audioService.setActive(true);
            }

            // The adapter may have been created before the cache connected, with no cache, so it
            // is given one here.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);

            // Starts a fresh background pass that checks every cached file against storage now
            // that the cache service is available.
            cacheTask = new CacheRefreshTask();
            if (cacheTask != null)
                cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the adapter's cache with an explicit null snapshot so rows stop reading a
            // service that is no longer bound.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };
    /**
     * Tick action for the blink timer: it shows the time label when blinkVisible is true and hides
     * it otherwise, then flips the flag, so successive ticks alternate the label on and off.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position to the seek bar and time label, then reposts itself after 1000
     * ms while the service is playing, so updates stop by themselves once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 from the service means none is available; the bar is still
                    // set to -1 but the label shows "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);

                        if (currentTimeView != null) {
                            String currentTime = TimeFormatter.format(seekPosition);
                            currentTimeView.setText(currentTime);
                        }
                    }
                    else {
                        seekBar.setProgress(seekPosition);

                        if (currentTimeView == null)
                            currentTimeView = (TextView)findViewById(R.id.time_current);

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view, which stands in for the refresh spinner, and
     * cancels any deferred request to show it.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    /**
     * The intent carries only the file name; the playlist object itself is handed to the manager
     * through its static current-playlist slot, which therefore must be set before the service
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.action.SAVE", null, this, Podcast24872_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24872_playlist.json");
        Podcast24872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps createPlayIntent in a service PendingIntent; callers pass a fresh request code so
     * distinct play requests do not replace one another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, track, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY intent for the audio service holding the track index, player type 2, the
     * playlist id when there is a playlist, the manager prefix, an optional title, and a
     * PendingIntent that loads the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24872_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);

        Intent loadIntent = Podcast24872_PlaylistManager.createLoadIntent(context, "Podcast24872_playlist.json");
        // A new request code from RequestCodes.next() keeps each load PendingIntent distinct,
        // since the system reuses a PendingIntent whose request code and intent match an existing
        // one.
        int code = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, code, loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return intent;
    }

    /**
     * Builds the share text for one item: with a title it reads as title, an optional
     * parenthesised list of album, artist and formatted date, then the URI; with no title, just
     * the URI; the whole result goes into the listening_to string.
     */
    private String buildItemDescription(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String extra = title;

                // Example: title "Ep 1", album "Series", artist "Host" and no date gives "Ep 1
                // (Series, Host)"; with only a date it gives "Ep 1 (" followed by the abbreviated
                // date and ")".
                if (hasAlbum || hasArtist || hasYear) {
                    extra = title + " (";

                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist)
                            extra += ", " + artist;
                        if (hasYear) {
                            // The item's date string is parsed by DateParser and formatted for
                            // this locale with the date shown and all parts abbreviated.
                            Date date = DateParser.parse(year);
                            extra += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        extra += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            extra += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        extra += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    extra += ")";
                }

                // The title is non-empty on this branch, so a space is always added before the
                // URI.
                if (extra.length() > 0)
                    extra += " ";

                extra += item.uri;
                description = extra;
            }
            else {
                // An untitled item with an empty or null URI leaves the description empty, and the
                // result is then the listening_to string wrapped around an empty value.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the maximum age allowed;
     * the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter triggers a fresh expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.action.LOAD", null, this, Podcast24872_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24872_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant it
     * receives; pressing back or tapping outside reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * May be called from a background task's callback, so everything that touches dialogs is
     * posted to the main-thread handler; the task and pending item are cleared first so saved
     * state no longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog, not just hiding it, makes the next
                    // showDialog(3) build a new one and run onPrepareDialog again.
                    removeDialog(3);
                    // Compared by identity with the shared empty instance; a null or empty result
                    // shows the item's own title and leaves the status section blank.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the item title after a
                        // blank line.
                        trackTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + trackInfo.getSongTitle() : item.title;
                        // Status block of five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each from its
                        // own formatted string resource.
                        String status =
                                getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackShoutcast = status;
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections; only title, stream status and description can appear.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shows dialog 2, whose views are filled by onPrepareDialog from the fields
                    // just set.
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to
     * decide whether a live stream's info is fetched or shown empty.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The view lookup is cached and refreshed only when the cached reference is null; playTrack
     * and onStop clear the cache so a rebuilt layout is searched again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * Records the request, then either asks for external-storage write permission or, if it is
     * already granted, applies the sound at once; onRequestPermissionsResult later finishes the
     * asking path using the recorded track id.
     */
    private void downloadWithPermission(int code, int trackId) {
        pendingPermissionCode = code;
        pendingTrackId = trackId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the need first;
            // OK issues the permission request and Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code, 1 to 3, is used as the request code so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(
                                                Podcast24872.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackId = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(
                        Podcast24872.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionCode);
            }
        }
        else {
            // Permission is already held: codes 1, 2 and 3 map to ringtone, notification and
            // alarm, and the pending state is cleared straight away because no callback will
            // follow.
            switch (code) {
                case 1:
                    setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackId = -1;
        }
    }

    /**
     * Writing system sound settings needs a separate grant made on a system settings screen; OK
     * opens that screen with request code 50, and onActivityResult resumes the chain if the grant
     * was given.
     */
    private void requestWriteSettings(int code, int trackId) {
        pendingPermissionCode = code;
        pendingTrackId = trackId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is pointed at this app by a package: URI
                                // built from the application id.
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackId = -1;
                    }
                });
    }

    /**
     * Validates storage, playlist, index and item type in turn, reporting each failure with a
     * toast, then hands the item, the playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int id, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id))
                    item = playlist.getItem(id);

                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds always proceed; the ringtone type proceeds
                        // only when isNonPhoneDevice returns true, and otherwise a toast is shown.
                        if (isNonPhoneDevice()|| type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the current index, pushes the playlist into the service with player type 2, and starts
     * the PLAY action, resuming from the cached progress for that URI when there is one.
     */
    private void playTrack(int i) {
        if (playlist != null)
            playlist.setCurrentIndex(i);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; with no adapter, or no service
        // yet, nothing is started.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(i) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", i);

            if (cacheService != null) {
                int seekTo = cacheService.getProgress(item.uri);

                // Negative progress means nothing is saved, so no SEEK_TO extra is added and
                // playback starts from the beginning.
                if (seekTo >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekTo);
            }

            startService(intent);
            // The title view is looked up again on the next status update.
            trackTitleView = null;

            // If the service was not yet bound, the same intent is used to bind it, and
            // audioStarted stops onStart from issuing a second bind.
            if (!audioBound) {
                audioStarted = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to user-facing names; any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String soundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * "REPEAT_MODE" in the SoundBoardActivity preferences, and shows the message if one is given;
     * the menu passes null for a silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit() writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Shuffle is always sequential; the fallbacks below are never reached.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to the top when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(lastIndex);
        }
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its playback state name
     * and current index, all in this activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is completely visible, for example on an empty
            // list, so 0 is stored instead.
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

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
     * True only when the service is bound and holds a playlist that matches this one; transport
     * buttons and service broadcasts depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From API 23 the WRITE_SETTINGS grant must be checked at run time; on older releases the
     * manifest permission is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Returns true when no telephony manager is available or the device reports a phone type other
     * than PHONE_TYPE_NONE.
     */
    private boolean isNonPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return  telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; read-only and shared states return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The refresh item may not exist yet when this is called, for example during onCreate before
     * the menu is built, so the request is remembered in progressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service: a template playlist
     * is passed through the manager's static slot, the resource ids and file name travel in the
     * intent, and the result comes back as PLAYLIST_EXPANDED and is saved because
     * SAVE_AFTER_EXPANDING is set.
     */
    private void expandPlaylist() {
        // The application context is used so the service start is not tied to this activity
        // instance.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24872_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Podcast24872/podcast_playlist_407387_214224_24872";
        expander.source = Playlist.PlaylistSource.MANUAL;
        // Shuffle comes from getShuffleMode while repeat is forced to OFF; the receiver sets the
        // same values again on the playlist it gets back.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872_Episode";
        Playlist currentPlaylist = expander.build();
        Podcast24872_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24872_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24872_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24872_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24872_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24872_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Request code 50 is the write-settings screen; if the grant now holds and a request is still
     * pending, the chain continues into the storage-permission step, and otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackId != -1)
                    downloadWithPermission(pendingPermissionCode, pendingTrackId);
            } else {
                pendingPermissionCode = -1;
                pendingTrackId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport controls; each playback action goes to the service as a
     * started-service intent carrying that service's own action string.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        Analytics.logEvent("Podcast", "Play", "Podcast24872");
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
                    // When the service plays this playlist it moves to the previous track itself;
                    // otherwise only the local current index moves and the list is redrawn to show
                    // it.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                    }
                    else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // new mode; with no playlist the cycle starts from OFF.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String repeatText;

                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            repeatText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, repeatText);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            repeatText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, repeatText);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            repeatText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, repeatText);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isHomeActivity() {
        return false;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast24872_activity_title);
    }

    /**
     * -1 means no header color was supplied, so the last color is kept.
     */
    @Override
    protected void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != -1)
            lastHeaderColor = headerColor;
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void loadAds() {
        super.loadAds();
        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, container);
    }

    /**
     * Opens the episode screen for the tapped row; the playlist is handed over through the
     * manager's static slot, and the intent is wrapped in an IntentLauncher passed to
     * AdLoader.showInterstitial rather than started directly.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            Intent intent = new Intent(this, Podcast24872_Episode.class);
            // CLEAR_TOP reuses an episode screen already on the back stack instead of stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Podcast24872_PlaylistManager.setCurrentPlaylist(playlist);

            IntentLauncher launcher = new IntentLauncher(this, intent);
            AdLoader.showInterstitial(this, launcher);
        }
    }

    /**
     * Builds the long-press menu from the item's cache and playback state; each entry's group id
     * is the action code read by onContextItemSelected and its item id is the track index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Without a bound cache service, only the header and the share entry are added.
            if (cacheService != null) {
                // This branch covers remote items with no local copy; the other branch covers
                // local and already downloaded items.
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus downloadStatus = cacheService.getStatus(item.uri);
                        // Downloading is offered only when the item is not already queued,
                        // downloading, downloaded or playing.
                        boolean downloadable = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;

                        if (downloadable) {
                            // Download-and-play is left out while the item is streaming; plain
                            // download is still offered.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean streamable = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;

                    if (streamable)
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);

                    // Pause, stop and rewind act on the service, so they need the service to be
                    // playing this playlist with this row as its current track.
                    boolean canPauseOrResume = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (canPauseOrResume && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);

                    if (canPauseOrResume && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else {
                        // When the row is not the live track, rewind is offered if the cache holds
                        // a saved position greater than 0.
                        int streamStart = cacheService.getProgress(item.uri);
                        if (streamStart > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean canPauseOrResume = (audioService != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // The playlist's stored state is used here; syncServicePlaylist copies it from
                    // the service when a playlist arrives.
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this exact row is the service's current track and
                    // already playing.
                    if (!canPauseOrResume || (state != AudioService.PlaybackState.Playing))
                        menu.add(15, index, 0, R.string.audio_context_menu_play);

                    if (canPauseOrResume) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);

                        if (state != AudioService.PlaybackState.Stopped)
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only when a downloaded file for the URI exists.
                    if (item != null && cacheService.hasLocalFile(item.uri))
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is always added last when it is enabled, for any valid row.
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index; an id of -1 means the entry was not one built by this
     * menu and is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();

        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Stream (14) and play (15) take the same path; the service decides from the cache
                // whether to play a local file or stream.
                case 14:
                case 15:
                    playTrack(index);
                    Analytics.logEvent("Podcast", "Play", "Podcast24872");
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String description = buildItemDescription(item);
                                String title = description;
                                if (description.length() == 0)
                                    title = getString(R.string.listening_to, AppUtils.getAppName(this, podcastIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                // Download-and-play: a PendingIntent that plays this track is
                                // handed to the cache service, either directly when it is bound or
                                // inside a DOWNLOAD start intent when it is not.
                                int code = RequestCodes.next();
                                PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, index, item.title, code);

                                if (autoPlayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownloadWithAutoplay(item.uri, false, true, autoPlayIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }

                                    Analytics.logEvent("Podcast", "Play", "Podcast24872");
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isRemote()) {
                            if (!item.type.isLiveStream()) {
                                // Plain download with AUTOPLAY false; unlike the case above, this
                                // is skipped only for live streams and needs no PendingIntent.
                                if (cacheService == null) {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else {
                                    cacheService.startDownload(item.uri, false);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause (16) and stop (17) are sent only when the row is the service's
                        // current track of this playlist; the service is marked active first.
                        if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Rewind resets the saved cache progress for the row to 0 and, when the row is
                    // the live track, also seeks the service to 0; the list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean updateDisplay = false;
                        if ((playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            updateDisplay = true;

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else if (cacheService != null) {
                            updateDisplay = true;
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        if (updateDisplay) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;
                // Ringtone (1), notification (2) and alarm (3) first make sure the write-settings
                // grant is held, then go through the storage-permission step; each is gated by its
                // own menu flag.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            downloadWithPermission(1, index);
                        else
                            requestWriteSettings(1, index);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            downloadWithPermission(2, index);
                        else
                            requestWriteSettings(2, index);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            downloadWithPermission(3, index);
                        else
                            requestWriteSettings(3, index);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Track info (6) stores the item and shows the progress dialog;
                            // onPrepareDialog for id 3 starts the fetch.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores the track-info and refresh state, and then either asks the
     * manager to load the saved playlist or builds one synchronously from resources, depending on
     * whether the playlist needs expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24872_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState or the value is lost on
            // recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item in saved state means a track-info fetch was under way when the
            // activity was destroyed.
            haveTrackInfo = pendingItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is already loading or expanding, no new request is started; its broadcast
        // will deliver the playlist once the receivers are registered in onStart.
        boolean managerBusy = Podcast24872_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24872_track_types, R.array.Podcast24872_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60000 is 86,400,000 ms, so a saved playlist up to one day old is
                // accepted; while track info is shown or pending, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !haveTrackInfo) ? 24 * 60 * 60000 : 0;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that needs no expansion is built at once from the four resource
                // arrays and shown without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24872/podcast_playlist_407387_214224_24872";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast24872_track_files, R.array.Podcast24872_track_titles, R.array.Podcast24872_track_descriptions, R.array.Podcast24872_track_types);
                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872_Episode";
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start while the manager is busy, the expandable flags are recomputed
            // because there is no saved state to restore them from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24872_track_types, R.array.Podcast24872_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way gets its refresh spinner shown, deferred until the
            // menu exists if needed.
            if (Podcast24872_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, container);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            initialRotation = display.getRotation();
    }

    /**
     * These are managed dialogs: onCreateDialog builds each id once, onPrepareDialog runs before
     * every show, and removeDialog discards the instance so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // restored after recreation once closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running info task and removes
                        // the dialog so a later request starts clean.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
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

        // Share shows as a toolbar action when shareShowAsAction is set and is removed from the
        // menu otherwise.
        if (shareShowAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch so its callback does not post dialog work after
        // destruction.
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

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();

                    // Opens the episode screen for the service's current track of this playlist;
                    // otherwise a no-current-track toast is shown.
                    if (playing && track != -1) {
                        intent = new Intent(this, Podcast24872_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);
                        Podcast24872_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt so refreshList can
                // restore it after the expansion.
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24872");
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            // Prefers the service's now-playing text and current URI when the service is active;
            // the placeholder no_track text is not shared. Otherwise the playlist's current item
            // is described.
            case R.id.share:
                String description = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, title);

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (description.length() > 0)
                            description += " ";
                        description += currentAudioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildItemDescription(playlist.getCurrentItem());
                }

                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppUtils.getAppName(this, podcastIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                return true;
            // The shuffle items break out to the superclass handler.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the two managed dialogs before each show: dialog 2 from the stored track-info fields,
     * and dialog 3 by starting the background task that fetches track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, divider and text are shown together when the field
                    // has text and hidden as a group when it is empty.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) { artistText.setText(trackArtist); artistText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) { albumText.setText(trackAlbum); albumText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) { yearText.setText(trackYear); yearText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) { shoutcastText.setText(trackShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling before layout would have no content to move.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The pending item is read into a final local so the listener callbacks keep the item
            // even after pendingItem is cleared.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                // Live streams are queried with a Downloader only when hasNewHtml approves the
                // URI; otherwise empty info is shown at once.
                if (trackItem.type.isLiveStream()) {
                    if (hasNewHtml(trackItem.uri)) {
                        pendingItem = trackItem;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(trackItem, info);
                            }
                        };

                        Downloader downloader = new Downloader(infoListener);
                        trackInfoTask = downloader;
                        downloader.execute(trackItem.uri);
                    }
                    else {
                        TrackInfo2 empty = TrackInfo2.empty();
                        showTrackInfo(trackItem, empty);
                    }
                }
                else {
                    pendingItem = trackItem;

                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(trackItem, info);
                        }
                    };

                    // Asset items are read from an asset file descriptor, prefixed with the
                    // playlist folder when set; remote items are fetched by URI with
                    // RemoteInfoTask.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFileName = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "podcasts" and URI "ep1.mp3" open the asset
                            // "podcasts/ep1.mp3".
                            if (folder != null && !"".equals(folder))
                                assetFileName = folder + "/" + assetFileName;

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetFileName);
                            assetInfoTask.execute(fileDescriptor);
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // dialog falls back to empty track info, posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        TrackInfo2 emptyInfo = TrackInfo2.empty();
                                        showTrackInfo(trackItem, emptyInfo);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(trackItem.uri);
                    }
                }
            }
            else {
                // With no pending item, such as after recreation with nothing to fetch, the
                // progress dialog is simply removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows goto-current-track only when the service plays this playlist and there is a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean show = false;

            if ((playlist != null) && (audioService != null)) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();

                if (playing && track != -1)
                    show = true;
            }

            item.setVisible(show);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position and current track even if the process is later
        // killed.
        saveScrollPosition();
        retainedInstance = false;
    }

    /**
     * Request codes 1 to 3 match the codes issued by downloadWithPermission; a granted result sets
     * the matching sound type for the stored track, and the pending state is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingTrackId = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed: a last status of EXPANDED
     * triggers a new expansion, and SAVED reloads the file if it is under one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24872_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60000);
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
        // Marks a configuration-change restart; onPause clears the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, its scroll offset while open, and the refresh flags and status
     * text so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The live scroll offset is read only while the dialog is showing; otherwise
                    // the last stored offset is written.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here and not started; playTrack starts it with a PLAY
        // intent.
        if (!audioBound && !audioStarted) {
            audioStarted = true;

            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after this activity
        // unbinds; BIND_IMPORTANT raises its priority while bound.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24872_cache.dat");
        }

        // Cache broadcasts: download finished or already cached, status changes, deletions,
        // cache-file loads, cancellations and errors.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Audio broadcasts: state, now-playing text, position, track changes and errors; the
        // receiver ignores them unless the service is playing this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Playlist-manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Tears down in order: save the playlist, cancel the cache refresh, unbind audio, detach the
     * adapter's cache, save and unbind the cache, unregister the receivers and clear cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is itself saving or expanding.
        if (playlistExpandable && !Podcast24872_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // Called before cacheService is set to null so the bound instance is passed in.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist and cache, then
     * restores the scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24872);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        restoreScrollPosition();

        // Autoplay happens only when the service is stopped, or paused on a different playlist, so
        // it never interrupts current playback; autoPlayTrack is consumed even when nothing plays.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different instance of the same playlist, its current
                // track is mapped into the loaded list: the index is kept if it holds the same
                // item, otherwise the item is searched for and then its URI.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing an unrelated playlist keeps it: the method returns before
                    // anything is handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(loadedPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            track = loadedPlaylist.indexOf(current);
                            if (track == -1)
                                track = loadedPlaylist.indexOfUri(current.uri);
                        }
                        else {
                            track = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(track))
                        loadedPlaylist.setCurrentIndex(track);
                }

                // The service's playback state is copied so context menus reflect what the service
                // is actually doing.
                loadedPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reconciles cache entries for every playlist item with the files on storage and with what the
     * service is playing; it returns true when any status changed so the list is redrawn once at
     * the end.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Reads the service into a local so a null written by onStop does not change the
            // reference partway through the loop.
            AudioCacheService cacheService = Podcast24872.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean storageMounted = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                boolean playing = false;
                AudioItem currentAudioItem = null;

                if (audioService != null) {
                    playing = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item for the comparisons below.
                    currentAudioItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = playlist.size();

                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingThisItem = audioItem.isSameAs(currentAudioItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // An entry flagged available whose file is missing, or whose
                                // storage is unmounted, is flagged unavailable.
                                if (item.available) {
                                    boolean available = storageMounted &&
                                            cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName)).exists());

                                    if (!available) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = storageMounted &&
                                            cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName)).exists());

                                    if (available)
                                        cacheService.setAvailable(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = item.status;

                                // Queued remote items that are not live streams start downloading
                                // when downloads are allowed.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        cacheService.startDownload(audioItem.uri, false);
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playing || !playingThisItem) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is rewritten from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (playing && playingThisItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);

                                    changed = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only the file-availability checks run; playback
                    // statuses are left unchanged.
                    int audioItemCount = playlist.size();

                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (cacheService.isCached(uri)) {
                                CacheItem item = cacheService.getItem(uri);

                                if (item.available) {
                                    boolean available = storageMounted &&
                                            cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName)).exists());

                                    if (!available) {
                                        cacheService.setAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean available = storageMounted &&
                                            cacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            (new File(cacheService.getFilePath(item.fileName)).exists());

                                    if (available)
                                        cacheService.setAvailable(uri, true);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);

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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Make sure the adapter is refreshed
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reacts to cache-service broadcasts by redrawing the list, reporting deletions and errors,
     * and starting a fresh status pass when a relevant cache file finishes loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String key = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (key != null && key.length() > 0 && playlist != null) {
                    playlist.indexOfUri(key);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String key = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(key);
                        if (index != -1) {
                            // The toast is shown only when the deleted URI belongs to this
                            // playlist.
                            Toast.makeText(Podcast24872.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this screen uses trigger a refresh; other files' loads
                // are ignored.
                if (key != null && (key.equals("audio_cache.dat") || key.equals("Podcast24872_cache.dat"))) {
                    cacheTask = new CacheRefreshTask();
                    if (cacheTask != null)
                        cacheTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast24872.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored entirely.
            if (!isPlayingThisPlaylist())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the formatted time label, looking the
                // label up on first use.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);

                    if (currentTimeView != null) {
                        String currentTime = TimeFormatter.format(seekPosition);
                        currentTimeView.setText(currentTime);
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                // Error messages from the service replace the status text under the track title.
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the local one and is
     * synced into the service; a failed load triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old list; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24872_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is reset to OFF and shuffle comes from getShuffleMode on every load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    // A loaded playlist is saved back at once; the expanded case skips this
                    // because the expansion request already asked the manager to save.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast24872_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24872.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect here.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
}
