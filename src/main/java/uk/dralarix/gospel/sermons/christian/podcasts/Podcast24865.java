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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * The activity passes itself three times to the PlaylistAdapter constructor in refreshAdapter, so
 * row clicks arrive in onItemClick and row menus are built by onCreateItemContextMenu. It also
 * handles the transport buttons through onClick.
 */
public class Podcast24865 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track can be
     * described; nothing in this class assigns it again.
     */
    int appId = -1;
    /**
     * Static switch read in onCreateItemContextMenu: while true, downloadable rows get the
     * "download" and "download and play" entries when their cache status allows them.
     */
    private static boolean showDownloadItems = true;

    /**
     * Shared gate consulted by shouldShowAds with the key "none"; because it is static, every
     * instance of this screen asks the same object.
     */
    private static AndromoActivity.AdGate sAndromoSettings =
            new AndromoActivity.AdGate();

    /**
     * Remembers which ringtone request (1 to 3) and which row are waiting while the write-settings
     * screen or a permission dialog is up; -1 means nothing is waiting. Every outcome (grant,
     * denial, cancel, completion) resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * These three codes serve as storage-permission request codes and also as the switch keys that
     * pick the ringtone type in requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE_WRITE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_WRITE_PERMISSION = 2;
    private static final int REQUEST_ALARM_WRITE_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it has to
     * stay different from the permission codes above so the two flows cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Maximum age passed to the playlist manager when this screen loads a saved playlist in the
     * normal case (onCreate without a dialog to restore, and onRestart after a save).
     */
    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayMode playMode = PlayMode.STREAM;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;
    /**
     * Holds the most recently started reconciliation task so that onStop can cancel it.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Found lazily in setStatusText; playTrackAt and onStop set it to null so the next status
     * update looks the view up again.
     */
    private TextView titleView;
    /**
     * Last status message, kept so onSaveInstanceState can store it and onCreate can show it again
     * after recreation.
     */
    private String statusText;
    /**
     * One Toast reused by setRepeatMode, so repeated taps on the repeat control replace the
     * message rather than queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Updated only by applyThemeColors, which skips the value -1.
     */
    private int lastHeaderColor;
    private SeekBar seekBar;
    /**
     * Looked up lazily by the progress updater and by the position broadcast handler the first
     * time either one needs it.
     */
    private TextView currentTimeView;

    /**
     * Set in onCreateOptionsMenu only while needRefreshAction is true. While it is null,
     * startRefreshAnimation records the request in refreshAnimating, and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private MenuItem refreshMenuItem;

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    // player type passed to the audio service
    private static final int PLAYER_TYPE = 2;

    private int defaultFlagsA = -536870913;

    private int defaultFlagsB = -536870913;

    // status information about audio service

    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. While
     * true, playTrackAt and onStart do not bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued and cleared in onStop, so onStart does not bind a second
     * time in the gap before the connection callback arrives.
     */
    private boolean serviceBindRequested = false;
    /**
     * Track index taken from the "AutoPlayTrack" extra in onCreate; -1 means none. It is used
     * once, by the service connection or by refreshAdapter, whichever runs first with both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // status information about audio cache service

    private AudioCacheService audioCacheService;
    /**
     * audioCacheStarted is set when onStart starts and binds the cache service and is cleared in
     * onStop, so a second onStart before the connection arrives does not start and bind again.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    /**
     * The four receivers are registered on the local broadcast manager in onStart and unregistered
     * and set to null in onStop; the null checks in onStart prevent registering the same receiver
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Feature switches: with the three ringtone flags false, groups 1 to 3 in
     * onContextItemSelected do nothing. canShare controls both the share row entry and its
     * handling, and showShareAction controls the toolbar share item.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    // toggled to blink the current time view
    private boolean blinkVisible = false;
    /**
     * Created with no arguments, so it posts to the thread that constructs the activity. Lookup
     * callbacks use it to move dialog work and Toasts onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * True when a refresh animation was asked for before the refresh menu item existed. It is
     * saved as "StartProgressWhenActionReady" so the animation survives recreation.
     */
    private boolean refreshAnimating;
    /**
     * needRefreshAction keeps the refresh menu item in the menu. playlistExpandable marks a
     * playlist managed by the playlist manager, which controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both a playlist and the service are available;
     * onCreate clears it.
     */
    private boolean autoPlayPending;
    /**
     * On connection, if the service already holds a non-empty playlist, the activity adopts it
     * only when it is the same logical playlist. Otherwise the activity's playlist is handed to
     * the service. After that the cache check and any pending autoplay run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // service bound
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // The binder exposes the service through its serviceRef field, and the result is cast
            // to the concrete AudioService.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // A service already playing a different non-empty playlist is left as it is. Only
                // a null or empty service playlist is replaced with this screen's list.
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        // Adopting the service's object means the current index and playback state
                        // shown here are the ones the service is using.
                        playlist = current;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                }

                // The cache check uses the service's current item and state, so it runs again now
                // that the service is available.
                startCacheUpdate();

                // An explicit track takes precedence over the generic pending flag. For example,
                // autoPlayTrack 3 plays index 3 and clears both; with -1 and autoPlayPending true,
                // index 0 is played.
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

            // Rebuilding the options menu lets onPrepareOptionsMenu show "go to current track" now
            // that audioService exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service switches to the shared cache file and merges this podcast's
     * own cache file into it. The adapter then receives the service so rows can show download
     * state, and the cache check runs.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // service bound
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            audioCacheBound = true;

            // The shared cache is selected before this screen's file is merged into it; onStart
            // repeats the same two calls, in the same order, when the binding already exists.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24865_cache.dat");

            // If the player is already on this playlist, it is marked active again for this
            // screen.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The snapshot and the adapter's cache reference are cleared so that rows stop reading
            // from a service that has gone.
            audioCacheBound = false;
            cacheSnapshot = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Because blinkVisible
     * starts false, the first tick hides the label and the next one shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Copies the service position into the seek bar and the time label, and reposts itself every
     * 1000 ms only while the service is playing. Once playback stops, it must be posted again to
     * resume. A position of -1 shows "0:00". Nothing happens without a seek bar or a service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null) {
                        currentTimeView.setText(format(position));
                    }
                }
                else {
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Delegates to TimeFormatter with a millisecond count.
     */
    private static String format(int msecs) {
        return TimeFormatter.format(msecs);
    }

    /**
     * Callers pass a fresh code from RequestCodes.next(). Android treats two PendingIntents with
     * the same request code and equivalent intents as one and does not compare extras, so reusing
     * a code could deliver an older track index.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds an explicit PLAY command for AudioService carrying the track index, player type,
     * playlist id (when a playlist is given), the manager's prefix and a non-empty title. It also
     * nests a PendingIntent that asks the playlist manager to load the saved JSON file, which
     * gives the service a way to get the playlist without this activity.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);

        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24865_PlaylistManager.getPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }

        Intent loadIntent = Podcast24865_PlaylistManager.createLoadIntent(context, "Podcast24865_playlist.json");
        // The nested load intent gets its own fresh request code, separate from the outer play
        // intent's code.
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

        intent.setClass(context, AudioService.class);
        return intent;
    }

    /**
     * Builds share text. Title "T", artist "A" and album "B" give "T (A, B) <uri>". Album plus
     * date gives "T (B, <short date>) <uri>". A bare title gives "T <uri>". With no title, only
     * the uri is used. The result is always wrapped in the listening_to string, even when the
     * track text is empty.
     */
    private String describeTrack(AudioItem audioItem) {

        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {

                    // Separators are only placed between parts that are present, so a missing
                    // artist does not leave a leading comma.
                    StringBuilder builder = new StringBuilder(title + " (");
                    if (haveArtist) {
                        builder.append(artist);
                        if (haveAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (haveYear) {
                            // The item's date string is turned into a Date with DateParser and
                            // formatted as an abbreviated local date.
                            Date date = DateParser.parse(year);
                            builder.append(", ").append(DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                        }
                    }
                    else {
                        if (haveAlbum) {
                            builder.append(album);
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                builder.append(", ").append(DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                        else {
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                builder.append(DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                            }
                        }
                    }
                    builder.append(")");
                    title = builder.toString();
                }

                if (title.length() > 0) {
                    title += " ";
                }

                // The uri is always appended after the title, so shared text carries the episode
                // location.
                trackInfo = title + audioItem.uri;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                trackInfo = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Asks the playlist manager service to load this podcast's JSON playlist with the given
     * maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the second one makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.LOAD");
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24865_playlist.json");
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startIntent.setClass(this, Podcast24865_PlaylistManager.class);
        startService(startIntent);
    }

    /**
     * The same click listener is used for OK and Cancel, so it must check which button was
     * pressed. Dismissing with back calls onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // shows dialog with details about the station (bitrate etc.)
    TrackInfoTask pendingTask;
    /**
     * Set by onError on whichever thread the task reports from, hence volatile. isValidCachedFile
     * refuses a string equal to it. It is stored under "LastBad7Html" across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Connects a lookup task to the activity. A result, a not-found failure or a cancellation each
     * drops both references, so a finished task no longer keeps the activity or item alive.
     * Not-found is shown as empty info, so the dialog still opens.
     */
    class InfoCallback implements Downloader.DownloadListener2 {

        private Podcast24865 delegate;
        private AudioItem item;

        InfoCallback(Podcast24865 activity, AudioItem item) {

            this.delegate = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            delegate.showTrackInfo(item, info);
            delegate = null;
            item = null;
        }

        /**
         * With a FileNotFoundException the dialog still opens, showing only the item's own title
         * and description.
         */
        public void lookupFailed(String urlString, FileNotFoundException e) {
            delegate.showTrackInfo(item, TrackInfo2.empty());
            delegate = null;
            item = null;
        }

        /**
         * Delegates to the activity's check against the last recorded error body.
         */
        public boolean isValidCachedFile(String html) {
            return delegate.isValidCachedFile(html);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Records the error body, so the next live-stream lookup whose uri equals it is
            // skipped and goes straight to empty info.
            delegate.lastBadHtml = html;
        }

        /**
         * Posted to the activity's handler. The text is the message, a space, then the url, shown
         * both as a long Toast and as the status line.
         */
        public void handleLookupError(final String url, final String errorMessage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String message = String.format("%s %s", errorMessage, url);
                    Toast.makeText(delegate, message, Toast.LENGTH_LONG).show();
                    delegate.setStatusText(message);
                }
            });
        }

        public void lookupCancelled() {
            delegate = null;
            item = null;
        }
    }

    /**
     * Used for live streams in onPrepareDialog; it behaves the same as InfoCallback and only has a
     * separate type.
     */
    class DownloadCallback extends InfoCallback {

        DownloadCallback(Podcast24865 activity, AudioItem item) {
            super(activity, item);
        }
    }

    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown,
     * read when that dialog is prepared, and saved as "GettingTrackInfo" so the lookup starts
     * again after recreation.
     */
    AudioItem pendingAudioItem;

    /**
     * Clears the pending lookup at once. On the handler it then removes the progress dialog, fills
     * the trackInfo fields, resets the scroll to the top and shows the details dialog, whose
     * onPrepareDialog copies those fields into the views.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isValidCachedFile(item.uri);
                }
            });
        }
    }

    /**
     * With real info, the title becomes the item title, two line separators, then the song title
     * when there is one. The stream section lists online status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Otherwise the stream text is empty, which hides
     * that section.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");

            trackInfoTitle =
                    (info.getSongTitle().length() > 0) ?
                            item.title + nl + nl +
                                    info.getSongTitle() :
                            item.title;
            trackInfoShoutcast =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // for every lookup made here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the background cache task. It copies the field to a local so the null check and
     * getFilePath use the same reference even if onStop sets the field to null in between.
     */
    private boolean isCachedFilePresent(String filename) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the details dialog is meant to be on screen; OK or cancel clears it. It is saved
     * and restored so the dialog contents can be refilled after a rotation.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the details text. It is captured in onSaveInstanceState and applied by a
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings hold the dialog contents between the lookup and onPrepareDialog and are all
     * saved with the instance state. A null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated again each time the details dialog is created and searched in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Posted when the progress dialog is prepared with nothing to look up, for example after
     * recreation without a saved item. It removes that dialog and blanks the status line.
     */
    class ClearTrackRunnable implements Runnable {
        private Podcast24865 delegate;

        ClearTrackRunnable(Podcast24865 delegate) {
            this.delegate = delegate;
        }
        @Override
        public void run() {
            delegate.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            delegate.setStatusText("");
        }
    }

    /**
     * Posted when the asset file descriptor cannot be opened. It removes the progress dialog and
     * reports audio_file_not_found with the item uri, both as a Toast and as the status line.
     */
    class AssetErrorRunnable implements Runnable {

        private Podcast24865 delegate;
        private AudioItem item;

        AssetErrorRunnable(Podcast24865 delegate, AudioItem item) {
            this.delegate = delegate;
            this.item = item;
        }
        @Override
        public void run() {
            delegate.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            String statusText = delegate.getString(R.string.audio_file_not_found, item.uri);
            Toast.makeText(delegate, statusText, Toast.LENGTH_LONG).show();
            delegate.setStatusText(statusText);
        }
    }

    /**
     * Ids used with showDialog, removeDialog and the two dialog callbacks below.
     */
    static private final int DIALOG_TRACK_INFO = 2;
    static private final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Managed dialogs are created once and cached, so only structure is set here. Contents are
     * refreshed in onPrepareDialog on each show. The progress dialog's cancel handler is the one
     * place a running lookup is stopped by the user.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // initialize here in case orientation change gives null layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which) {
                                        // Clearing the flag here and in the cancel handler stops
                                        // onSaveInstanceState and a later prepare from treating
                                        // the dialog as still open.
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
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only acts while a lookup is running. cancel(true) interrupts the task,
                        // and removeDialog makes the next showDialog create and prepare a new
                        // dialog, which starts a new lookup.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * For the details dialog, each of five sections (title aside) is shown only when its text is
     * non-empty, with heading, divider and text switched together. For the progress dialog this is
     * where the lookup starts. Because managed dialogs are prepared again when restored, a saved
     * pendingAudioItem restarts its lookup after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once would work against the old height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // With no item, ClearTrackRunnable is posted, so the dialog is removed on a later
                // turn of the main loop, after this prepare call has returned.
                final AudioItem lookupItem = pendingAudioItem;
                if (lookupItem == null) {
                    if (handler != null) {
                        handler.post(new ClearTrackRunnable(this));
                    }
                    break;
                }

                // live streams have meta tag info: others don't get Shoutcast info
                if (lookupItem.type.isLiveStream()) {

                    // only get it if actually valid
                    if (isValidCachedFile(lookupItem.uri)) {
                        pendingAudioItem = lookupItem;
                        DownloadCallback callback = new DownloadCallback(this, lookupItem);
                        Downloader downloader = new Downloader(callback);
                        pendingTask = downloader;
                        downloader.execute(lookupItem.uri);
                    } else {
                        showTrackInfo(lookupItem, TrackInfo2.empty());
                    }
                } else {
                    pendingAudioItem = lookupItem;
                    InfoCallback callback = new InfoCallback(this, lookupItem);
                    if (lookupItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String itemName = lookupItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "sermons" and uri "a.mp3" open "sermons/a.mp3", while a null or
                            // empty folder opens "a.mp3".
                            String assetName =
                                    (folder != null) && (!"".equals(folder))
                                            ? folder + "/" + itemName
                                            : itemName;
                            assetTask.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            // On failure the pending task and item are cleared before the error is
                            // posted, so a later cancel of the progress dialog finds no task.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, lookupItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(lookupItem.uri);
                    }
                }

                break;
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id for the action and the
     * row position as its item id, and onContextItemSelected reads both back. Without a bound
     * cache service only the header and, if allowed, share are added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null)
            return;

        if (!playlist.isValidIndex(position))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {

            // Downloadable means a remote, downloadable item with no local copy in the cache.
            // Everything else goes to the second branch, which uses the playlist's playback state.
            boolean downloadable =
                    audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.isLocalFile() &&
                            !audioCacheService.hasLocalFile(audioItem.uri);

            if (downloadable) {

                if (showDownloadItems) {
                    boolean canDownload = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        // For example, a STREAMING item can still be downloaded but gets no
                        // "download and play" entry; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
                        // items get neither.
                        canDownload =
                                status != CacheItem.CacheStatus.QUEUED &&
                                        status != CacheItem.CacheStatus.DOWNLOADING &&
                                        status != CacheItem.CacheStatus.DOWNLOADED &&
                                        status != CacheItem.CacheStatus.PLAYING;
                    }

                    if (canDownload) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean canStop = audioCacheService != null &&
                        audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (canStop) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    canStream =
                            status != CacheItem.CacheStatus.STREAMING &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                }

                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // Pause and stop apply only to the row the service is currently on, and only when
                // the service holds this same playlist.
                boolean canControl =
                        audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);

                if (canControl && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop appears for a playing or paused current row, with rewind only past position
                // 0. For other rows, rewind appears when the cache has saved progress for the uri.
                if (canControl && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

            } else {
                boolean canControl =
                        audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                // This branch reads the playlist's own playbackState rather than asking the
                // service. Play is offered unless this row is the one currently playing, and pause
                // also covers Preparing.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!canControl || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (canControl) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(audioItem.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache holds a local file for this uri.
                if (audioItem != null && audioCacheService.hasLocalFile(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the playlist and cache. Then
     * it restores the saved scroll and consumes any autoplay request. Playback starts only when
     * the service is stopped, or paused on another playlist. Example: service paused on this
     * playlist with autoPlayTrack 2: nothing plays, but autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this, this, this, playlist, audioCacheService,
                            R.layout.podcast_list_row_podcast24865));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;

                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Supplies the shuffle mode set on every playlist this screen builds, loads or expands; it
     * returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getRepeatShuffleMode() {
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
     * Reads "listIndex" from this activity's private preferences, defaulting to row 0, and scrolls
     * there without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (for example an empty
     * list). When there is a playlist it also stores its playback state name and current index.
     * commit writes synchronously, so the value is on disk before onPause returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // remember current playback state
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
     * True only when the service's playlist is the same logical playlist as the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Opens the episode screen for the tapped row. The playlist is placed in the manager's static
     * slot rather than in the intent, and CLEAR_TOP reuses an episode screen already in the back
     * stack. The intent is wrapped in IntentLauncher and handed to AdLoader.showInterstitial
     * rather than started here directly.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        Intent startIntent = new Intent(this, Podcast24865_Episode.class);

        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.putExtra("TRACK_INDEX", position);

        // pass the playlist through the manager instead of the intent extras
        Podcast24865_PlaylistManager.setCurrentPlaylist(playlist);

        AdLoader.showInterstitial(this, new IntentLauncher(this, startIntent));
    }

    /**
     * -1 means no header colour, so lastHeaderColor keeps the last one.
     */
    @Override
    protected final void applyThemeColors(int headerColor, int accentColor) {
        if (headerColor != -1) {
            lastHeaderColor = headerColor;
        }
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The dialog scroll offset is read from the live view only while the details dialog is
     * showing; otherwise the value kept in trackInfoScrollY is not stored again. All other fields
     * are stored whatever their value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null)
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns true when no telephony service is available or when the device reports a phone type
     * other than NONE. setRingtoneFor lets the ringtone type through only in that case.
     */
    private boolean isPhoneIdle() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view is expanded and the deferred flag cleared.
     * Otherwise the flag is set, and onCreateOptionsMenu starts the animation once the item
     * exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAndromoSettings.isAllowed(this, "none");
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The banner goes into contentAdLayout after the superclass has loaded its ads.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the autoplay extra, then gets a
     * playlist. If the manager is idle, an expandable playlist is requested from it and a fixed
     * one is built at once from resource arrays. If the manager is busy, only the flags are worked
     * out and the refresh animation is started while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24865_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restore counts as restoring track info when the dialog was showing or a lookup was
            // still pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                restoringTrackInfo = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast24865_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24865_track_types,
                    R.array.Podcast24865_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved copy up to one day old. When the dialog is being
                // restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLIS : 0L);
            }
            else {
                // fromResources returns the expander that receives the source, mode and item-class
                // settings. The built playlist is shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24865/podcast_playlist_407387_214224_24865";
                Playlist.PlaylistExpander expander =
                        builder.fromResources(
                                this,
                                R.array.Podcast24865_track_files,
                                R.array.Podcast24865_track_titles,
                                R.array.Podcast24865_track_descriptions,
                                R.array.Podcast24865_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getRepeatShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865_Episode";
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start works out the flags again here; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast24865_track_types, R.array.Podcast24865_track_files);
            }
            if (Podcast24865_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go to the service when it is on this
     * playlist, and otherwise only move this list's current index and redraw the rows. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;

                // The PLAY command is sent through startService, so the service receives it as a
                // start command as well as through the binding.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction());
                playIntent.setClass(this, audioService.getClass());
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(playIntent);

                Analytics.logEvent("Podcast", "Play", "Podcast24865");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction());
                pauseIntent.setClass(this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction());
                stopIntent.setClass(this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {

            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getPreviousAction());
                playIntent.setClass(this, audioService.getClass());
                startService(playIntent);
            }
            else {
                if (playlist != null) {
                    // The list advances locally without any playback, so the highlighted row moves
                    // while the service keeps playing its own playlist.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction());
                playIntent.setClass(this, audioService.getClass());
                startService(playIntent);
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
        }
        else if (id == R.id.indicator_shuffle) {
        }
        else if (id == R.id.indicator_repeat) {

            // With no playlist the mode counts as OFF, so a tap sets ONE_TRACK on the service and
            // in preferences only.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Accepts any non-null string that differs from the last recorded error body; while
     * lastBadHtml is null, every non-null string passes.
     */
    private boolean isValidCachedFile(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The text is stored even when the view is missing, so it can be saved and shown again later.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and to the playlist, saves its name under "REPEAT_MODE" in a
     * named preference file shared across screens, and shows the message when one is given. The
     * options-menu calls pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // store current repeat mode preference
        SharedPreferences appPrefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", Context.MODE_PRIVATE);

        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * An item id of -1 and any group not listed go to the superclass. Every handled group returns
     * true even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuItemIndex = item.getItemId();

        if (menuItemIndex != -1) {
            int id = item.getGroupId();

            switch (id) {
                // Ringtone flows first make sure the app may write system settings, sending the
                // user to the settings screen if not, and then check storage permission.
                case 1: // ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE_WRITE_PERMISSION, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_WRITE_PERMISSION, menuItemIndex);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_WRITE_PERMISSION, menuItemIndex);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM_WRITE_PERMISSION, menuItemIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_WRITE_PERMISSION, menuItemIndex);
                        }
                    }
                    break;
                case 4: // share

                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null) {
                                // The description is always wrapped in listening_to, so the
                                // app-name fallback here only applies when that wrapped text is
                                // empty.
                                String trackInfo = describeTrack(audioItem);

                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Storing the item before showDialog lets onPrepareDialog for the progress dialog
                // pick it up and start the lookup.
                case 6: // track details

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            pendingAudioItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        // Live streams are never downloaded, even when marked downloadable.
                        boolean downloadableItem = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                        if (downloadableItem) {
                            int requestCode = RequestCodes.next();
                            // The PendingIntent lets whoever runs the download start playback
                            // afterwards. Without a bound cache service, the same request is sent
                            // as a DOWNLOAD start command carrying AUTOPLAY and that intent.
                            PendingIntent operation = createPlayPendingIntent(this, playlist, menuItemIndex, audioItem.title, requestCode);
                            if (operation != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(audioItem.uri, false, true, operation);
                                }
                                else {
                                    Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
                                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", operation);
                                    startIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                    startService(startIntent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24865");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        boolean downloadableItem = audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                        if (downloadableItem) {
                            // Without a binding, the download request is sent as a start command,
                            // with AUTOPLAY false, so it still runs.
                            if (audioCacheService == null) {
                                Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD");
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                startService(startIntent);
                            }
                            else {
                                audioCacheService.startDownload(audioItem.uri, false);
                            }
                        }
                    }
                    break;

                case 13: // cancel download

                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // stream
                // Stream and play both end in playTrackAt; they differ only in when
                // onCreateItemContextMenu offers them.
                case 15: // play

                    playTrackAt(menuItemIndex);

                    Analytics.logEvent("Podcast", "Play", "Podcast24865");
                    break;

                case 16: // pause

                    {
                        // The control check runs again because the service may have moved to
                        // another track or playlist while the menu was open.
                        boolean canControl = false;
                        if (audioService != null && playlist != null) {
                            canControl =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(menuItemIndex);
                        }

                        if (canControl) {

                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);

                            Intent playIntent = new Intent(audioService.getPauseAction());
                            playIntent.setClass(this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case 17: // stop

                    {
                        boolean canControl = false;
                        if (audioService != null && playlist != null) {
                            canControl =
                                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(menuItemIndex);
                        }

                        if (canControl) {

                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);

                            Intent playIntent = new Intent(audioService.getStopAction());
                            playIntent.setClass(this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;

                case 18: // rewind

                    // For the row the service is on, playback seeks to 0 and the stored progress
                    // is reset. For any other row only the stored progress is reset, which needs
                    // the cache service. The rows are redrawn when something changed.
                    if (audioService != null && playlist != null) {
                        boolean canControl =
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(menuItemIndex);

                        boolean positionChanged = false;

                        if (canControl) {

                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                            }
                            positionChanged = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                                positionChanged = true;
                            }
                        }

                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Without a bound cache service the deletion is sent as a DELETE start command
                // instead.
                case 19: // delete download

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE");
                                startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", audioItem.uri);
                                startIntent.setClass(getApplicationContext(), AudioCacheService.class);
                                startService(startIntent);
                            }
                            else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Records the request and row first. When storage permission is already granted, the ringtone
     * is set at once and the record is cleared. Otherwise a rationale dialog or a direct request
     * follows, and the answer arrives in onRequestPermissionsResult, which reads the recorded row.
     */
    private void requestStoragePermission(int requestCode, int menuItemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = menuItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The rationale path reads the request code from the
                                        // field, so it uses the value recorded above.
                                        ActivityCompat.requestPermissions(
                                                Podcast24865.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_RINGTONE_WRITE_PERMISSION:
                    setRingtoneFor(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                    setRingtoneFor(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_WRITE_PERMISSION:
                    setRingtoneFor(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a confirm dialog, then opens the system screen that lets this package write settings.
     * The return comes to onActivityResult with code 50, which carries on to the storage step if
     * the grant is now present.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuItemIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = menuItemIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface cancelledDialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: storage mounted, playlist present, valid row, not a live stream, and (for
     * the ringtone type only) isPhoneIdle. Each failure shows a Toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFor(int menuItemIndex, final int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (isPhoneIdle() || type != RingtoneManager.TYPE_RINGTONE) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callback carries only the request code, so the row comes from pendingTrackIndex. Both
     * pending fields are cleared after every result, whether granted, denied or not ours.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_WRITE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist's current index is set first so the highlight follows even without a service.
     * Playback needs both an adapter item and a bound service. Stored cache progress is passed as
     * SEEK_TO when it is 0 or more, so progress 5000 sends SEEK_TO 5000 and a negative value sends
     * none.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);
            Intent startIntent = new Intent(audioService.getPlayAction());
            startIntent.setClass(this, audioService.getClass());
            startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                int seekIndex = audioCacheService.getProgress(audioItem.uri);
                if (seekIndex >= 0) {
                    startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekIndex);
                }
            }
            startService(startIntent);

            // connect to audio service to get station info
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                // If the screen is not yet bound, it binds using the same PLAY intent, and the
                // connection callback then syncs the playlist and runs any autoplay.
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeName(int type) {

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
     * Each call starts a new task and replaces the reference that onStop uses for cancelling.
     */
    private void startCacheUpdate() {
        cacheUpdateTask = new CacheUpdateTask();
        if (cacheUpdateTask != null) {
            cacheUpdateTask.execute();
        }
    }

    /**
     * Runs in the background. For each playlist item with a cache record it makes sure "available"
     * matches a file on disk. With the service known, it also restarts queued downloads and brings
     * PLAYING, STREAMING and PAUSED marks in line with the real player. The result says whether
     * anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast24865.this.audioCacheService;
            boolean result = false;
            if (playlist != null && audioCacheService != null) {
                // When external storage is unavailable, every available entry counts as missing
                // and is marked unavailable.
                boolean keepOffline = StorageUtils.isExternalStorageAvailable();
                boolean restartRetry = StorageUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (isServicePlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    }
                    else {
                        // An empty item is used as the current track so isSameAs matches nothing
                        // when the service is on another playlist.
                        currentTrack = AudioItem.empty();
                    }

                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // An available entry whose file has gone becomes unavailable. A
                                // DOWNLOADED but unavailable entry becomes available again if its
                                // file exists, or goes back to NONE if it does not.
                                if (cacheItem.available) {
                                    boolean localFileExists = keepOffline && isCachedFilePresent(cacheItem.fileName);
                                    if (!localFileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localFileExists = keepOffline && isCachedFilePresent(cacheItem.fileName);
                                    if (localFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads restart only when downloads are allowed, and
                                // never for live streams.
                                if (restartRetry && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current track on this same
                                    // playlist; if the service is on another playlist, every such
                                    // record is stopped.
                                    boolean orphaned = !isServicePlaylist || !isCurrentTrack;
                                    if (orphaned) {
                                        // saved as playing or streaming, but no longer the current track
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Only the current track's mark is updated, to STREAMING, PLAYING or
                            // PAUSED. For example, a paused current track becomes PAUSED and
                            // counts as a change.
                            if (isServicePlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without the service, only the file-presence check runs; statuses are not
                    // restarted or stopped.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    boolean localFileExists = keepOffline && isCachedFilePresent(cacheItem.fileName);
                                    if (!localFileExists) {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean localFileExists = keepOffline && isCachedFilePresent(cacheItem.fileName);
                                    if (localFileExists) {
                                        audioCacheService.setAvailable(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // doInBackground always returns a Boolean, so the cast and unboxing hold.
            Boolean changed = (Boolean) taskResult;
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * "Go to current track" is visible only when the service is on this playlist and a current
     * index exists.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean canShow = false;
            if (playlist != null && audioService != null) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                canShow = same && index != -1;
            }

            item.setVisible(canShow);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced into the action bar with its icon. The refresh item is kept only
     * when needRefreshAction is set, and a refresh animation requested earlier starts here once
     * the item exists. The superclass's createOptionsMenu produces the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Go to current track opens the episode screen without an interstitial, or shows
     * no_current_track. Refresh saves the scroll and expands the playlist again. The repeat items
     * apply silently when a playlist exists; without one they, like the shuffle items, fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (same && index != -1) {
                        intent = new Intent(this, Podcast24865_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        // pass the playlist through the manager instead of the intent extras
                        Podcast24865_PlaylistManager.setCurrentPlaylist(playlist);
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
                saveScrollPosition();
                expandPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24865");
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.share:
                {
                    String trackInfo = "";
                    // While the service is active, its now-playing text (unless it equals
                    // no_track) and the current item's uri are shared. Otherwise the current
                    // playlist item is described, and the app name is the last fallback.
                    if (audioService != null && audioService.isActive()) {

                        String description = audioService.getNowPlayingText();
                        if (description != null && description.length() > 0
                                && !description.equals(getString(R.string.no_track))) {
                            trackInfo = getString(R.string.listening_to, description);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (trackInfo.length() > 0) {
                                trackInfo += " ";
                            }
                            trackInfo += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInfo = describeTrack(playlist.getCurrentItem());
                    }

                    String shareText = trackInfo.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, appId))
                            : trackInfo;
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    return true;
                }
            case R.id.shuffle_mode_off:
                {
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction());
                    stopIntent.setClass(this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the audio service with a START intent; BIND_AUTO_CREATE creates the service if needed.
     * The cache service is started as well as bound, so it keeps running after onStop unbinds. If
     * it is already bound, the cache files are selected and merged again. Each receiver is
     * registered once.
     */
    @Override
    public void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START");
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
            intent.setClass(this, AudioService.class);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent serviceIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START");
            serviceIntent.setClass(getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(
                    serviceIntent,
                    audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            if (audioCacheBound && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast24865_cache.dat");
            }
        }

        if (audioCacheServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Points the service at a newly loaded playlist. If the service holds a different logical
     * playlist, it is left untouched. Otherwise its current item is found again in the new list:
     * at the same index, then by item, then by uri. Example: item at old index 4 now at 5, so
     * index 5 is set. The service's state is copied in as well.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {

                Playlist.prepare();

                if (!current.matches((Object) playlist)) {

                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentTrackIndex = current.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(
                                    newPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                // fall back to matching by uri only
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before `playlist` is replaced, so it compares the service with the
                // list shown up to now; a service with no playlist counts as the same.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getRepeatShuffleMode();
                Playlist current = Podcast24865_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    // The manager's current playlist replaces this screen's list, and repeat goes
                    // back to OFF on every load.
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    // After a load, the merged playlist is handed back to the manager and saved.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist, it is built from resources, which starts the refresh
                // animation.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getRepeatShuffleMode();
                Playlist current = Podcast24865_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    // The expanded list is adopted like a loaded one but not saved here, since
                    // expandPlaylist already asked the manager to save after expanding.
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);
                    refreshAdapter();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect, ending the
                    // refresh animation.
                    PlaylistStatus statusId = PlaylistStatus.valueOf(status);
                    switch (statusId) {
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

    /**
     * Broadcasts are dropped unless the service is on this playlist. State changes redraw the
     * rows, position updates move the seek bar and time label, and error messages go to the status
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts if the service is on a different playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);

                    if (currentTimeView != null) {
                        currentTimeView.setText(format(position));
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows. A deletion shows a Toast only when the uri belongs to this
     * playlist. Loading either of this screen's cache files runs the reconciliation again. Errors
     * with text are shown as Toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast24865.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast24865_cache.dat"))) {

                    startCacheUpdate();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to do
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24865.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before Android M no runtime grant is needed to write system settings, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returning from the write-settings screen, the grant is checked again with canWriteSettings
     * rather than taken from resultCode. If it is now allowed and a request is recorded, the flow
     * goes on to the storage permission step; otherwise the record is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
     * Order matters: the playlist is saved unless the manager is already saving or expanding, the
     * cache task is cancelled, and the audio service is unbound. The adapter drops the cache
     * before the save request is made with the service reference still set. Only then is the cache
     * service unbound and the reference set to null, followed by the receivers and cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast24865_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Called while audioCacheService still holds the bound service, before the unbind below
        // sets it to null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any details lookup and drops the item and the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause sets it
        // false again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For a manager-backed playlist, ads are reset and the manager's saved status decides what to
     * do: EXPANDED builds the playlist again, while SAVED reloads the saved file if it is at most
     * a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Podcast24865_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The visible row is saved each time the screen leaves the foreground, so
        // restoreScrollPosition can return to it.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Puts a playlist built from the expander settings alone (path, source, modes, item class)
     * into the manager's current slot. The intent then passes the resource array ids and file
     * name, asks for a save after expanding, and the animation starts. The result arrives as
     * PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.EXPAND");
        startIntent.setClass(getApplicationContext(), Podcast24865_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24865/podcast_playlist_407387_214224_24865";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getRepeatShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865_Episode";
        Podcast24865_PlaylistManager.setCurrentPlaylist(builder.build());

        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24865_track_files);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24865_track_titles);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24865_track_descriptions);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24865_track_types);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24865_playlist.json");
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(startIntent);

        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, and is placed there
     * before startService so the slot holds this screen's list when the request is sent.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24865.PlaylistManager.action.SAVE");
        startIntent.setClass(this, Podcast24865_PlaylistManager.class);
        startIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24865_playlist.json");

        Podcast24865_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24865_activity_title);
    }
}
