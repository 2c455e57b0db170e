/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and
 * sound-setting actions for it through two bound services: an audio service that plays tracks and
 * a cache service that records downloaded files and their status. The list is either built at once
 * from resource arrays or, when expandable, loaded or expanded by a playlist manager service. That
 * service hands its result back through a static current playlist and announces it with a local
 * broadcast. onStart binds both services and registers four local receivers, and onStop saves,
 * cancels, unbinds and unregisters them, so those connections and receivers live only between the
 * two calls. A background CacheSyncTask matches cache entries against files on disk and against
 * what the audio service is playing, then asks the adapter to redraw.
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
 * The activity is the adapter's item-click, context-menu, click and cache listener, which is why
 * refreshList passes `this` three times when it creates the PlaylistAdapter.
 */
public class Podcast39501 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Static switch read only by onCreateItemContextMenu; while true, remote episodes without a
     * local file can offer the download entries.
     */
    private static boolean downloadsEnabled = true;

    /**
     * One gate shared by every instance of this screen; shouldShowAds asks it with the "none" key.
     */
    private static AndromoActivity.AdGate adHelper = new AndromoActivity.AdGate();

    /**
     * Lowercases the type and appends the suffix, so the result is always "podcast_event".
     */
    private static String getEventName() {
        final String type = "Podcast";
        return type.toLowerCase() + "_event";
    }

    /**
     * The list on screen. It stays null until it is built from resources or a manager broadcast
     * delivers it, so nearly every method checks it first. It is replaced wholesale on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED, and may also be swapped for the audio service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each start creates a new task and overwrites this field, so onStop can cancel only the most
     * recent run.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * playOnLoad asks for track 0 once a list and the audio service are both ready. autoPlayTrack
     * comes from the "AutoPlayTrack" intent extra, with -1 meaning none, and takes priority. The
     * service connection and refreshList each reset both after acting, so at most one automatic
     * play happens.
     */
    private boolean playOnLoad;
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Compared in isNewBadHtml and carried across recreation under the "LastBad7Html" key. It is
     * volatile because the info tasks and the main thread can both reach it.
     */
    volatile String lastBadHtml;
    /**
     * While true, onPrepareDialog fills the track info dialog from the trackInfo* strings below.
     * All of them are saved in onSaveInstanceState so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog. It is read from the view at save
     * time, restored by a post in onPrepareDialog and reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched. It is parcelled into the saved state, so after
     * recreation onCreate treats a pending fetch like an open dialog and asks for a fresh load.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch task. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Updated only by applyThemeColors, which ignores -1.
     */
    private int themeColor;
    /**
     * Taken from the binder on connect and cleared only in onDestroy, so code between onStop and
     * onDestroy may still see the old service.
     */
    private AudioService audioService;

    /**
     * Created with the activity on its thread. Task callbacks use it to post dialog changes back
     * to the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * audioBinding becomes true as soon as bindService is called, and audioBound becomes true when
     * the connection arrives. onStart binds only when both are false, which stops a second bind
     * while the first is still pending.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service, and get() can return null. The block
            // below therefore checks audioService before using it, while audioBound is set either
            // way.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                final Playlist alreadyPlaying = audioService.getPlaylist();
                // When the service holds no tracks, this screen's list becomes the one it plays.
                // When it already plays the same playlist, the activity adopts the service's
                // instance so the list and service share one current index and state. A different
                // playlist that is playing is left alone.
                if (alreadyPlaying == null || alreadyPlaying.size() == 0) {
                    // Nothing playing yet, so start it up
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else {
                    if (playlist.isSamePlaylist(alreadyPlaying)) {
                        playlist = alreadyPlaying;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter must point at the adopted instance too, or rows would show
                        // the now-replaced copy's current track.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(alreadyPlaying);
                        }
                    }
                }
                // A sync runs here as well as on cache connect because the task reads audioService
                // to mark the now-playing row. Whichever service connects second sees both.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // A pending autoPlayTrack wins over playOnLoad. For example, an intent with
                // AutoPlayTrack=3 calls playTrack(3) and then clears both flags, so a later
                // refreshList does not play again.
                if (autoPlayTrack >= 0) {
                    final int track = autoPlayTrack;
                    playTrack(track);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else {
                    if (playOnLoad) {
                        playTrack(0);
                        playOnLoad = false;
                    }
                }
            }

            // The menu is rebuilt so onPrepareOptionsMenu can recheck whether "go to current
            // track" applies now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clean up on unexpected disconnect.
            audioBound = false;
        }
    };

    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Every onServiceConnected is reached through bindService in onStart, which first
            // starts the service with the START action.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this podcast's own cache file is then
            // loaded and merged. onStart repeats this same pair in the same order when the service
            // is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39501_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    final Playlist current = audioService.getPlaylist();
                    // If the service is already playing this playlist, marking it active again
                    // keeps it treating this screen's player as current.
                    if (playlist.isSamePlaylist(current)) {
                        audioService.setActive(true);
                    }
                }
            }

            // Rows read download status from the cache, so the adapter is given the service as
            // soon as it exists.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // A sync runs now because cache entries only become readable once this connection
            // exists.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clean up on unexpected disconnect.
            cacheBound = false;
            // Both the snapshot field and the adapter's cache are cleared so rows stop querying a
            // service that is gone.
            cacheData = null;

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Checked for null before each use in progressRunnable and the audio receiver, and cleared in
     * onStop.
     */
    private SeekBar progressBar;
    /**
     * Held only while refreshNeeded is true. onCreateOptionsMenu sets it, and
     * startRefreshAnimation and stopRefreshAnimation expand or collapse it.
     */
    private MenuItem refreshMenuItem;

    private CacheSnapshot cacheData;

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    /**
     * Flipped on each blink tick. Because it starts false, the first tick hides the time view.
     */
    private boolean blinkState = false;

    /**
     * Alternates the current-time view between visible and invisible, one state per tick, and does
     * nothing while the view has not yet been looked up.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                final int value;
                if (blinkState) {
                    value = View.VISIBLE;
                } else {
                    value = View.INVISIBLE;
                }
                currentTimeView.setVisibility(value);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and the time label, then reposts itself after
     * 1000 ms for as long as the service reports playing. Once playback stops, the loop ends by
     * itself and nothing keeps polling while paused or stopped.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (progressBar != null) {
                final int position = audioService.getPosition();
                // -1 means the service cannot tell the position. The else branch shows "0:00", and
                // passing -1 to the bar leaves it at its minimum because ProgressBar clamps
                // progress to its range.
                if (position != -1) {
                    progressBar.setProgress(position);
                    // The time view is looked up lazily and cached, since it may not exist yet
                    // when this first runs.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                } else {
                    // Can't find current position, so show zero time.
                    progressBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // Reposting on the bar ties the timer to that view's handler.
                    progressBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Stop a refresh animation, if any.
     */
    private void stopRefreshAnimation() {
        // Collapsing the action view ends the spinner. progressWhenReady is also cleared so a
        // later onCreateOptionsMenu does not start the animation again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The intent carries only the file name. The list itself is published through the manager's
     * static setter first, which is where the manager service reads it from.
     */
    private void savePlaylist() {
        final Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.action.SAVE", null, this, Podcast39501_PlaylistManager.class);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39501_playlist.json");
        Podcast39501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Wraps the play intent in a service PendingIntent. Android ignores extras when matching
     * PendingIntents, so with flags 0 a reused request code could return an earlier PendingIntent
     * still holding an older track index. Callers therefore pass a fresh code from
     * RequestCodes.next().
     */
    static PendingIntent buildPendingPlayIntent(final Context context, final Playlist playlist, final int track, final String trackName, final int requestCode) {
        final Intent serviceIntent = buildPlayIntent(context, playlist, track, trackName);
        return PendingIntent.getService(context, requestCode, serviceIntent, 0);
    }

    /**
     * The play intent names the track index and player type 2, adds the playlist id when there is
     * one, adds the manager's action prefix and adds the title only when it is non-empty. It also
     * carries a PendingIntent that starts the manager's load of the saved playlist file.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int track, final String trackName) {
        final Intent play = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", track);
        play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast39501_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackName);
        }
        final Intent loadIntent = Podcast39501_PlaylistManager.createLoadIntent(context, "Podcast39501_playlist.json");
        // Each call takes a new request code, so load PendingIntents built for different plays
        // stay distinct.
        final PendingIntent startLoad = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        play.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", startLoad);

        return play;
    }

    // Return a description of the item.
    private String describeItem(final AudioItem item) {
        // Builds the share text as "title (album, artist, date) uri", keeping only the non-empty
        // parts. For example, title "Ep 1", no album, artist "A" and a date give "Ep 1 (A, d) u",
        // where d is the formatted date and u the uri. With no title the text is just the uri. The
        // result is always wrapped in the listening_to string.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.date;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                if (showAlbum || showArtist || showYear) {
                    title += " (";
                    Date date;
                    // Commas go only between parts that are present, which is why each branch
                    // decides whether the next part needs a leading ", ".
                    if (showAlbum) {
                        title += album;
                        if (showArtist) {
                            title += ", " + artist;
                        }
                        if (showYear) {
                            // The raw date string is parsed and then shown in the locale's
                            // abbreviated date style, without the time.
                            date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (showArtist) {
                            title += artist;
                            if (showYear) {
                                date = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (showYear) {
                                date = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a single space always separates it
                // from the uri.
                description = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * maxAge is in milliseconds. onCreate passes 24 * 60 * 60 * 1000 = 86,400,000, or 0 when a
     * track info dialog is being restored, and onRestart passes the same 86,400,000. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.action.LOAD", null, this, Podcast39501_PlaylistManager.class);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39501_playlist.json");
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`. Back or outside
     * taps go to the separate cancel listener, so callers must clear their pending state in both
     * places.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
        final android.support.v7.app.AlertDialog.Builder confirmBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        confirmBuilder.setMessage(message);
        confirmBuilder.setPositiveButton(android.R.string.ok, onClick);
        confirmBuilder.setNegativeButton(android.R.string.cancel, onClick);
        confirmBuilder.setOnCancelListener(onCancel);
        android.support.v7.app.AlertDialog confirm = confirmBuilder.create();
        confirm.show();
    }

    /**
     * May run on a task callback's thread. The task fields are cleared at once, and every view and
     * dialog change is posted to the UI thread through uiHandler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (uiHandler == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed rather than dismissed, so the next showDialog for
                // it builds a fresh one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                final String description;
                // A null result or the empty info means there is no stream metadata, so only the
                // item title is shown and the metadata section is left blank.
                if (info == null || info == TrackInfo2.empty()) {
                    // Not a shoutcast MP3.
                    trackInfoTitle = item.title;
                    description = "";
                } else {
                    // Metadata is listed one fact per line: status, current and unique listeners,
                    // peak, maximum and bitrate, joined with the platform line separator. A
                    // non-empty song title is added under the item title after a blank line.
                    final String separator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    final StringBuilder infobuf = new StringBuilder();
                    infobuf.append(getString((info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)))
                        .append(separator)
                        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                        .append(separator)
                        .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                        .append(separator)
                        .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                        .append(separator)
                        .append(getString(R.string.metadata_bitrate, info.bitrate));
                    description = infobuf.toString();
                }
                trackInfoShoutcast = description;
                // Artist, album and year are blanked so onPrepareDialog hides those sections of
                // the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // Each new item's description starts scrolled to the top.
                trackInfoScrollY = 0;

                // onPrepareDialog fills the views only while showingTrackInfo is true, so the flag
                // must be set before showDialog.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Applies the mode to the service and to the list, then stores its name under REPEAT_MODE in a
     * named preferences file; commit writes synchronously. The one shared toast is reused so quick
     * taps replace its text instead of queueing several. A null or empty message changes the mode
     * silently, as the options-menu entries do.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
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
    }

    /**
     * Created on first use by setRepeatMode and kept for reuse.
     */
    private Toast toast = null;

    /**
     * Remember the last 'bad' html from a remote query. If the that html is
     * still 'bad', we don't want to report it again.
     *
     * @param html
     *        the new html
     * @return true if the html differs from the last known bad html
     */
    private boolean isNewBadHtml(final String html) {
        // A null uri counts as not new, so onPrepareDialog skips the metadata fetch for it and
        // shows empty info instead.
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the request code and track before asking, because the permission answer arrives later
     * in onRequestPermissionsResult, which reads pendingTrackIndex. There are three paths: show a
     * rationale dialog and then ask, ask directly, or, when already granted, act at once and clear
     * the pending values.
     */
    private void saveWithStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*.
                // After the user sees the explanation, try again to request the permission.
                final String message = getString(R.string.file_save_permission_request);
                final String android_permission_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            final String[] permissions = {
                                android_permission_WRITE_EXTERNAL_STORAGE
                            };
                            // The dialog callback reads the stored pendingRequestCode, so the
                            // answer returns under the same code saveWithStoragePermission
                            // received.
                            ActivityCompat.requestPermissions(Podcast39501.this, permissions, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining or dismissing the rationale clears both pending values, so
                            // a later onActivityResult cannot resume a stale request.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                final String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                // The callback method gets the result of the request.
            }
        } else {
            // Maps the request code to a RingtoneManager type. An unknown code does nothing except
            // clear the pending values.
            switch (requestCode) {
            case PERMISSIONS_REQUEST_SAVE_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_SAVE_NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_SAVE_ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * -1 means no request is waiting. onActivityResult resumes only when both values are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Looked up lazily from R.id.time_current by the progress code and the position broadcast
     * handler.
     */
    private TextView currentTimeView;
    private int noValueX = -536870913;
    private int noValueY = -536870913;

    /**
     * The text is stored first because it is saved in the instance state. The view is found
     * lazily, so if it is missing the text is still kept for the next recreation.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private String statusText;
    private TextView trackTitleView;
    /**
     * True when the resource arrays describe a list the manager must load or expand. It selects
     * the load, save and refresh paths in onCreate, onRestart and onStop, and is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Opens the system screen for changing system settings for this package. The answer returns to
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which then continues with the storage
     * permission step using the stored code and track.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has a
     * phone. The first check that fails shows a long toast. When all pass, SetRingtoneService
     * receives the item, the list folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Only ringtones need a phone. Notification and alarm sounds go ahead on
                        // devices without telephony.
                        if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Reloaded from the podcast preferences in every onStart.
     */
    private PlayMode streamType = PlayMode.STREAM;

    /**
     * Sets the list's current index before reading the item from the adapter. It then hands the
     * list to the service and starts it with the track index, binding with the same intent if no
     * binding exists. Nothing is sent when the adapter has no item at that position or the service
     * is not yet connected.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);

            if (cacheService != null) {
                // Resumes from the progress stored in the cache. For example, a stored value of
                // 90000 sends SEEK_TO 90000, a stored 0 (after a rewind) is still sent, and any
                // negative value sends no seek.
                final int seekPosition = cacheService.getProgress(item.uri);
                if (seekPosition >= 0) {
                    audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                }
            }
            startService(audioIntent);

            // Dropped so setStatusText looks the title view up again instead of writing into a
            // stale one.
            trackTitleView = null;

            if (audioBound == false) {
                audioBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display name for toasts. Any other type throws
     * IllegalArgumentException; setTrackAsSound only receives the three types below.
     */
    private String soundTypeName(final int type) {
        final int id;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    // True if the named file exists in the audio cache.
    private boolean cachedFileExists(final String fileName) {
        // The field is read once into a local because CacheSyncTask calls this from a background
        // thread while onStop may set the field to null on the main thread. The result is false
        // with no cache service or with a null or empty name; otherwise the file is checked on
        // disk.
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Handles the cache service's local broadcasts by action. STATUS_CHANGE redraws the list.
     * DELETED shows a toast only when the uri belongs to this playlist. LOADED resyncs and redraws
     * only for the two cache files this screen uses. ERROR shows its message when non-empty, and
     * CANCELLED leaves the row as it is.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent forwardIntent) {
            final String action = forwardIntent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    final String externalUri = forwardIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    if (externalUri != null && externalUri.length() > 0) {
                        if (playlist != null) {
                            playlist.indexOfUri(externalUri);
                        }
                    }
                } else {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                        final String externalUri = forwardIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (externalUri != null && externalUri.length() > 0) {
                            if (playlist != null && playlist.indexOfUri(externalUri) != -1) {
                                final Toast toast = Toast.makeText(Podcast39501.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    } else {
                        if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                            String filename = forwardIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                            if (filename != null) {
                                // Other screens' cache files also produce LOADED broadcasts, so
                                // only the shared file and this podcast's file trigger a resync
                                // here.
                                if (filename.equals("audio_cache.dat") || filename.equals("Podcast39501_cache.dat")) {
                                    cacheSyncTask = new CacheSyncTask();
                                    if (cacheSyncTask != null) {
                                        cacheSyncTask.execute();
                                    }

                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else {
                            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                                // Just leave the entry in the playlist.
                            } else {
                                if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                                    final String message = forwardIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                                    if (message != null && message.length() > 0) {
                                        final Toast toast = Toast.makeText(Podcast39501.this, message, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes an empty skeleton list carrying the asset path, source, shuffle and repeat modes
     * and episode class as the manager's current playlist. It then asks the manager service to
     * fill it from the four resource arrays and save it afterwards. The PLAYLIST_EXPANDED or ERROR
     * broadcast later stops the animation started at the end.
     */
    private void expandPlaylist() {
        final Intent msg = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39501_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast39501/podcast_playlist_407387_214224_39501";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501_Episode";

        Podcast39501_PlaylistManager.setCurrentPlaylist(expander.build());

        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39501_track_files);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39501_track_titles);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39501_track_descriptions);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39501_track_types);
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39501_playlist.json");
        msg.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the list and cache into it. The
     * saved scroll position is restored after the adapter has data. A pending automatic play
     * happens only when the service is stopped, or paused on a different playlist. For example,
     * with autoPlayTrack=2 and the service paused on this same list, nothing plays but the flag is
     * still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Each row is built from the podcast row layout; cacheService may still be null here
            // and is passed in later through setCache.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39501));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playOnLoad = false;
            } else {
                if (playOnLoad) {
                    final boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(0);
                    }
                    playOnLoad = false;
                }
            }
        }
    }

    /**
     * Supplies the shuffle mode given to every list built in onCreate or expandPlaylist, or
     * received from the manager.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences returns a file private to this activity, so the saved index never mixes
        // with other screens' positions.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt(INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, falling back to 0 when none is fully visible, which is
     * reported as -1. For example, if rows 4 to 9 are fully shown it saves 4. The playback state
     * name and current track are saved alongside when a list exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = 0;
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible != -1) {
                index = firstVisible;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX_PREF, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt(TRACK_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected and holds the same playlist as this screen.
        // Transport buttons and the audio receiver use it to decide between commanding the service
        // and acting on the list locally.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Runs off the main thread and reads the activity's fields directly. With the audio service
     * connected it also writes now-playing statuses, downgrades stale ones and starts queued
     * downloads. Without the service it only reconciles file availability. It returns whether any
     * cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(final Void... vv) {
            AudioCacheService cacheService = Podcast39501.this.cacheService;
            boolean needsRefresh = false;
            // Without a list or a cache there is nothing to compare, so the result stays false.
            if (playlist == null || cacheService == null) {
            } else {
                // When external storage is unavailable, every cached file counts as missing below.
                final boolean includeExternal = StorageUtils.isExternalStorageAvailable();
                final boolean downloadQueued = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem nowPlaying;
                    // When another playlist is playing, no item of this list is the service's
                    // current item, so the empty item is compared instead.
                    if (playingThisPlaylist) {
                        nowPlaying = audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }
                    final int N = playlist.size();
                    for (int i = 0; i < N; i++) {
                        // Checked once per item so that cancel(true) from onStop stops the loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isPlaying = item.isSameAs(nowPlaying);
                        if (cacheService.isCached(uri)) {
                            final CacheItem cacheItem = cacheService.getItem(uri);
                            // An entry marked available whose file is gone, or whose storage is
                            // unavailable, is marked unavailable. An entry that is DOWNLOADED but
                            // not available becomes available when its file exists and falls back
                            // to NONE otherwise.
                            if (cacheItem.available) {
                                if (!(includeExternal && cachedFileExists(cacheItem.fileName))) {
                                    // Marked as downloaded but the file is gone.
                                    cacheService.setAvailable(uri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (includeExternal && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                needsRefresh = true;
                            }
                            final CacheItem.CacheStatus action = cacheItem.status;
                            // Queued entries start downloading only while downloads are allowed
                            // and only for remote, non-live items.
                            if (downloadQueued && action == CacheItem.CacheStatus.QUEUED) {
                                // Queued for download; start it now.
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            } else if ((action == CacheItem.CacheStatus.PLAYING || action == CacheItem.CacheStatus.STREAMING)
                                && (!playingThisPlaylist || !isPlaying)) {
                                // Mark as STOPPED.
                                cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                needsRefresh = true;
                            }
                        }
                        // The now-playing item's status follows the service: STREAMING or PLAYING
                        // while it plays and PAUSED while paused. In any other state the item is
                        // skipped and its status is left as it was.
                        if (playingThisPlaylist && isPlaying) {
                            final CacheItem.CacheStatus action;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    action = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    action = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (audioService.isPaused()) {
                                    action = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    continue;
                                }
                            }
                            cacheService.setStatus(uri, action);
                            needsRefresh = true;
                        }
                    } // for (each audio item)
                } else { // audioService == null
                    // Without the audio service only file availability is reconciled, with the
                    // same rules as above. Entries that are already consistent are skipped with
                    // continue, so needsRefresh is set only for real changes.
                    final int N = playlist.size();
                    for (int i = 0; i < N; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (cacheService.isCached(uri)) {
                            final CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.available) {
                                if (includeExternal && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setAvailable(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (includeExternal && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            needsRefresh = true;
                        }
                    }
                }
            }
            return needsRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean needsRefresh) {
            if (isCancelled() == false) {
                if (needsRefresh) {
                    if (recyclerView != null) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner goes into the content layout's ad container.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // Do nothing
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play sends the list's current index, or 0 without a list,
     * with player type 2. Previous and next command the service only when it plays this playlist;
     * otherwise they just move the list's current index and redraw. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, treating a missing list as OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play intent is sent, so the index
                    // refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(audioIntent);
                    getEventName();
                    Analytics.logEvent("Podcast", "Play", "Podcast39501");
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isPlayingPlaylist()) {
                                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                            } else {
                                // Move back in the current playlist
                                if (playlist != null) {
                                    playlist.previous();
                                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingPlaylist()) {
                                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                                } else {
                                    // Move forward in the current playlist
                                    if (playlist != null) {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                } else {
                                    if (view.getId() == R.id.indicator_repeat) {
                                        final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each context menu item's id is the track index and its group is the action, as added in
     * onCreateItemContextMenu. Actions needing a started service collect their intent in cmd,
     * which is sent after the switch; plays are counted for analytics. Track info goes down a
     * separate path that only opens a progress dialog, and onPrepareDialog then starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        // -1 is not a track index, so such items belong to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent cmd = null;
        boolean played = false;
        if (item.getGroupId() != GROUP_TRACK_INFO) {
            switch (item.getGroupId()) {
            // Setting a sound needs two grants in order: system-settings write access, required
            // from Android M on, and then storage access. Each step hands the same code and index
            // on to the next.
            case GROUP_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(PERMISSIONS_REQUEST_SAVE_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SAVE_RINGTONE, index);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION_RINGTONE:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(PERMISSIONS_REQUEST_SAVE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SAVE_NOTIFICATION, index);
                    }
                }
                break;
            case GROUP_SET_ALARM_TONE:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(PERMISSIONS_REQUEST_SAVE_ALARM, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SAVE_ALARM, index);
                    }
                }
                break;
            case GROUP_COPY:
                // Shares a description of the chosen episode. A missing list or item shows an
                // error toast instead of starting the share activity.
                if (shareEnabled) {
                    String message = null;
                    int messageId = 0;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
                            }
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    Intent shareIntent = null;
                    if (message != null) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        final Toast toast = Toast.makeText(this, messageId, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Asks the cache to download the remote, non-live episode and then fire a
            // PendingIntent that plays it. A bound cache service is called directly; otherwise the
            // service is started with a DOWNLOAD intent carrying the same extras.
            case GROUP_PLAY_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote()) {
                            if (!selectedItem.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final PendingIntent autoplayIntent = buildPendingPlayIntent(this, playlist, index, selectedItem.title, requestCode);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, autoplayIntent);
                                    } else {
                                        final Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                        download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(download);
                                    }
                                    played = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isRemote()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Without a bound cache service the download request is sent as an
                                // intent from cmd after the switch.
                                if (cacheService == null) {
                                    final Intent download = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                    download.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    cmd = download;
                                } else {
                                    cacheService.startDownload(selectedItem.uri, false);
                                }
                            }
                        }
                    }
                }
                break;
            // Needs the bound cache service; with none the entry does nothing.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case GROUP_STREAM:
            case GROUP_PLAY:
                playTrack(index);
                played = true;
                break;
            // Pause and stop are sent only when the chosen row is the current item of the playlist
            // the service is playing.
            case GROUP_PAUSE:
                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    final boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisPlaylist && playingThisItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        cmd = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                    final boolean playingThisItem = playingThisPlaylist && playlist.isCurrentIndex(index);
                    if (playingThisPlaylist && playingThisItem) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        cmd = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;
            // For the item now playing, the service seeks to 0 and the stored progress is cleared.
            // For any other item only the stored progress is cleared, so its next playTrack sends
            // SEEK_TO 0. Either way the list is redrawn.
            case GROUP_REWIND:
                {
                    if (audioService != null && playlist != null) {
                        final boolean playingThisItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        boolean dirty = false;
                        if (playingThisItem) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            dirty = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                dirty = true;
                            }
                        }
                        if (dirty) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the episode's cached file, through the bound service or, without one,
            // through a DELETE intent sent after the switch.
            case GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            cmd = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cmd.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return here, so neither cmd nor the play analytics below run for
                // them.
                return super.onContextItemSelected(item);
            }

            if (cmd != null) {
                startService(cmd);
            }

            if (played) {
                getEventName();
                Analytics.logEvent("Podcast", "Play", "Podcast39501");
            }
        } else {
            // Handle GROUP_TRACK_INFO
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // The item is stored before showDialog because onPrepareDialog reads
                    // gettingTrackInfo to choose the fetch task.
                    gettingTrackInfo = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
        return true;
    }

    /**
     * Sets up the list, restores track info state from the bundle and reads AutoPlayTrack. It then
     * chooses where the playlist comes from. If the manager is busy, its broadcast will deliver
     * the list. If the list is expandable, the saved list is loaded. Otherwise the list is built
     * in place from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39501_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean launchDetailActivity = false;
        if (bundle != null) {
            // A dialog that was showing, or a fetch that was pending, marks this as a return to
            // track info, which changes the load's max age below.
            launchDetailActivity = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = launchDetailActivity;
            // Each key here must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                launchDetailActivity = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only autoPlayTrack can start automatic play from this path.
        playOnLoad = false;
        if (!Podcast39501_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39501_track_types,
                    R.array.Podcast39501_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                final long maxAge;
                // For example, a fresh launch loads with a max age of 86,400,000 ms (one day),
                // while a recreation with the info dialog open passes 0.
                if (!showingTrackInfo && !launchDetailActivity) {
                    maxAge = 24 * 60 * 60 * 1000;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast39501/podcast_playlist_407387_214224_39501";
                final Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Podcast39501_track_files, R.array.Podcast39501_track_titles, R.array.Podcast39501_track_descriptions, R.array.Podcast39501_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501_Episode";
                final Playlist current = builder.build();
                playlist = current;
                refreshList();
            }
        } else {
            // On a fresh launch the expandable flag is worked out here. After recreation the value
            // restored from the bundle is kept.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39501_track_types,
                        R.array.Podcast39501_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running gets its spinner back after recreation.
            if (Podcast39501_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Retrieve the current rotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Stored for later use; it stays -1 when no display is returned.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    private int displayRotation = -1;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            final android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, final int which) {
                    showingTrackInfo = false;
                }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            final android.support.v7.app.AlertDialog alertDialog = alertBuilder.create();
            dialog = alertDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    private boolean refreshNeeded;

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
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
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.share:
            String message = "";
            // Sharing prefers what the active service is playing: its now-playing text, ignoring
            // the no_track placeholder, followed by the current item's uri. Otherwise it describes
            // the list's current item, and an empty result falls back to the app name.
            if (audioService != null && audioService.isActive()) {
                final String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, name);
                }
                final AudioItem audio = audioService.getCurrentItem();
                if (audio != null) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audio.uri;
                }
            } else { // Current item in play list
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleId));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            break;
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int track = playlist.getCurrentIndex();
                // The break inside this block skips the toast below, which is reached only when
                // this playlist is not the one playing or has no current track.
                if (playingThisPlaylist && track != -1) {
                    intent = new Intent(this, Podcast39501_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", track);
                    Podcast39501_PlaylistManager.setCurrentPlaylist(playlist);
                    break;
                }
            }
            final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            Analytics.logEvent("Podcast", "Refresh", "Podcast39501");
            break;
        case R.id.shuffle_mode_on:
            {
                handled = false;
            }
            break;
        case R.id.shuffle_mode_off:
            {
                handled = false;
            }
            break;

        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            break;

        default:
            handled = false;
            break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause means an interrupted session still keeps its scroll position and
        // current track.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                {
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                }
                {
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                }
                {
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                }
                {
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                }
                {
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog lays out its
                                // text; scrolling earlier would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = gettingTrackInfo;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String uri = item.uri;
                        // A live stream whose uri is null or equal to lastBadHtml skips the
                        // network fetch and shows empty info straight away.
                        if (isNewBadHtml(uri)) {
                            gettingTrackInfo = item;
                            final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    // A null result is replaced with the empty info so
                                    // showTrackInfo always gets a value.
                                    if (trackInfo == null) {
                                        trackInfo = TrackInfo2.empty();
                                    }
                                    showTrackInfo(item, trackInfo);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(uri);
                        } else {
                            final TrackInfo2 trackInfo = TrackInfo2.empty();
                            showTrackInfo(item, trackInfo);
                        }
                    } else {
                        gettingTrackInfo = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    trackInfo = TrackInfo2.empty();
                                }
                                showTrackInfo(item, trackInfo);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                final String folder = playlist != null ? playlist.folder : null;
                                String uri = item.uri;
                                if (folder != null && !"".equals(folder)) {
                                    // Bundled files live under the list's folder, so for example
                                    // folder "f" and uri "a.mp3" open the asset "f/a.mp3".
                                    uri = folder + '/' + uri;
                                }
                                final AssetFileDescriptor fd = this.getAssets().openFd(uri);
                                assetTask.execute(fd);
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, for instance after recreation with nothing pending,
                    // the progress dialog is removed at once.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean visible = false;
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playingThisPlaylist = false;
            if (playlist != null && audioService != null) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int track = playlist.getCurrentIndex();
                if (playingThisPlaylist && track != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
        case PERMISSIONS_REQUEST_SAVE_RINGTONE: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSIONS_REQUEST_SAVE_NOTIFICATION: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSIONS_REQUEST_SAVE_ALARM: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Podcast39501_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayMode(this);
        if (audioBound == false && audioBinding == false) {
            audioBinding = true;
            final Intent audioIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false && cacheBinding == false) {
            cacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding it keeps it running after onStop
            // unbinds, because a started service runs until it is stopped.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39501_cache.dat");
            }
        }
        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcaster.registerReceiver(cacheServiceReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast39501_PlaylistManager.isSavingOrExpanding(this)) {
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

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }

        // This runs before cacheService is set to null below, so the save request still has the
        // bound service.
        AudioCacheService.requestSaveCache(this, cacheService);

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after the next start.
        trackTitleView = null;
        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Passed to AppUtils.getAppName when share text falls back to the app name.
     */
    int defaultTitleId = -1;

    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast39501_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        Podcast39501_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    protected final void applyThemeColors(int color, int variant) {
        // -1 means no colour was supplied, so the stored colour stays as it was.
        if (color != -1) {
            this.themeColor = color;
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39501_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared gate with the "none" key whether ads may show here.
        return adHelper.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * 50 identifies the return from the write-settings screen. The codes 1 to 3 are both
     * permission request codes and the switch keys that saveWithStoragePermission and
     * onRequestPermissionsResult map to tone types.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int PERMISSIONS_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SAVE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SAVE_ALARM = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Before Android M no runtime grant exists, so the answer is true. From M on it follows
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Build.VERSION_CODES.M
            if (Settings.System.canWrite(this)) {
                canWrite = true;
            } else {
                canWrite = false;
            }
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean isPhone() {
        // With no TelephonyManager the device counts as a phone; otherwise any phone type other
        // than NONE does.
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
            || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so read-only storage fails the check.
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Keys in this activity's private preferences for the scroll index, the playback state name
     * and the current track.
     */
    private final static String INDEX_PREF = "listIndex";
    private final static String PLAYER_STATE_PREF = "playerState";
    private final static String TRACK_PREF = "currentTrack";

    /**
     * If the refresh item exists, its action view is expanded at once. If not, progressWhenReady
     * is set so onCreateOptionsMenu can start the animation when the item appears.
     */
    private void startRefreshAnimation() {
        boolean doProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            doProgress = false;
        }
        progressWhenReady = doProgress;
    }

    // Receives results broadcast by SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent forwardIntent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
     * redraws the list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its
     * message as the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context unused, final Intent forwardIntent) {
            final String action = forwardIntent.getAction();
            if (isPlayingPlaylist() == false) {
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String state = forwardIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int type = forwardIntent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The position defaults to 0 when the extra is absent, and the time label
                        // shows the same value as the bar.
                        final int seekPosition = forwardIntent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(seekPosition));
                        }
                    }
                } else {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Nothing to update.
                    } else {
                        if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                            // Do Nothing
                        } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                            final String errorMessage = forwardIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setStatusText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcaster;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Hand the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(final Playlist playlist) {
        // If the service has no playlist, the new list is simply handed over. If it holds one that
        // is not the activity's current list, the new list must be the same playlist, or nothing
        // is handed over. The current track is kept when the item at the service's index matches
        // the service's current item, and is otherwise searched for by item and then by uri. The
        // service's playback state is then copied across.
        if (audioService != null && playlist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches((Object) this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int track = currentPlaylist.getCurrentIndex();
                    // For example, if the service sits at index 5 but a newly added episode moved
                    // that item to 6, the item at 5 no longer matches, indexOf finds 6 and the
                    // list's current index becomes 6.
                    if (track == -1 || !AudioItem.areSame(playlist.getItem(track), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = playlist.indexOf(item);
                            if (track == -1) {
                                track = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index that could not be found stays -1, so the list's own current index
                    // is left unchanged.
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's static
     * current list with repeat off, sync it to the service and redraw. LOADED also saves the list,
     * and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent forwardIntent) {
            final String action = forwardIntent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean playingThis;
                if (audioService != null) {
                    final Playlist currentlyPlaying = audioService.getPlaylist();
                    // This is measured against the list held before the replacement below, and an
                    // idle service with no playlist also counts as playing this one.
                    playingThis = currentlyPlaying == null || currentlyPlaying.isSamePlaylist(playlist);
                } else {
                    playingThis = false;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Podcast39501_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast39501.this.playlist = playlist;
                    Podcast39501.this.playlist.repeatMode = repeatMode;
                    Podcast39501.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Podcast39501.this.playlist);
                    refreshList();

                    savePlaylist();
                    if (playingThis) {
                        // The service gets the new list only when it was idle or playing this same
                        // playlist, so a different podcast that is playing is not replaced.
                        audioService.setPlaylist(Podcast39501.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else {
                if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else {
                    if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        final boolean playingThis;
                        if (audioService != null) {
                            final Playlist currentlyPlaying = audioService.getPlaylist();
                            playingThis = currentlyPlaying == null || currentlyPlaying.isSamePlaylist(playlist);
                        } else {
                            playingThis = false;
                        }
                        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        final Playlist playlist = Podcast39501_PlaylistManager.getCurrentPlaylist();
                        if (playlist != null) {
                            Podcast39501.this.playlist = playlist;
                            Podcast39501.this.playlist.repeatMode = repeatMode;
                            Podcast39501.this.playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(Podcast39501.this.playlist);
                            refreshList();

                            if (playingThis) {
                                audioService.setPlaylist(Podcast39501.this.playlist);
                                audioService.playerType = 2;
                            }
                            supportInvalidateOptionsMenu();
                        }
                        // The spinner stops even when the manager returned no list.
                        stopRefreshAnimation();
                    } else {
                        if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            // Nothing to do once saved.
                        } else {
                            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39501.PlaylistManager.broadcast.ERROR".equals(action)) {
                                final String stateString = forwardIntent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                                if (stateString != null) {
                                    // valueOf throws IllegalArgumentException for a name that is
                                    // not a PlaylistStatus.
                                    final PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                                    switch (state) {
                                    case ERROR_EXPANDING:
                                        stopRefreshAnimation();
                                        break;
                                    default:
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLiveStream() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadsEnabled) {
                        final CacheItem.CacheStatus status = cacheService.getStatus(item.uri);
                        // For example, a STREAMING item may still be downloaded, but
                        // download-and-play is left out because it is already being streamed.
                        final boolean canDownload = status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(GROUP_PLAY_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheStatus streamStatus = cacheService.getStatus(item.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }
                    final boolean playingThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisItem && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop applies while the item plays or is paused; rewind needs a position past
                    // 0, or saved progress when the item is not the one playing.
                    if (playingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean playingThisItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    final AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this row is the current item and the list's state is
                    // Playing.
                    if (!playingThisItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThisItem) {
                        if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a cached file exists for the item.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(GROUP_COPY, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Context menu group ids
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    /**
     * Distinct group ids for the context menu. GROUP_TRACK_INFO is handled outside the switch in
     * onContextItemSelected.
     */
    private final static int GROUP_COPY = 4;
    private final static int GROUP_DOWNLOAD = 12;
    private final static int GROUP_SET_ALARM_TONE = 3;
    private final static int GROUP_SET_NOTIFICATION_RINGTONE = 2;
    private final static int GROUP_SET_RINGTONE = 1;
    private final static int GROUP_STREAM = 14;
    private final static int GROUP_TRACK_INFO = 6;

    private final static int GROUP_DELETE = 19;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_PLAY = 15;
    private final static int GROUP_PLAY_DOWNLOAD = 11;
    private final static int GROUP_REWIND = 18;
    private final static int GROUP_STOP = 17;

    /**
     * While false, the ringtone, notification and alarm groups in onContextItemSelected do
     * nothing.
     */
    private boolean canSetRingtone = false;
    private boolean canSetAlarm = false;
    private boolean canSetNotification = false;

    /**
     * shareEnabled adds the share entry to context menus and allows its action, while
     * shareMenuVisible keeps the share button in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
}
