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

/**
 * Acts as the listener for the player buttons, for episode row clicks and row context menus, and
 * for adapter callbacks; updateList passes this activity three times to the PlaylistAdapter
 * constructor, so the adapter reports back here.
 */
public class Podcast24815 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    //
    // Constants
    //

    protected static final int TRACK_INFO_DIALOG = 2, TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * These values double as runtime permission request codes. requestStorageAndSet passes the
     * action as the request code, and onRequestPermissionsResult switches on them, so all three
     * must stay away from REQUEST_WRITE_SETTINGS_PERMISSIONS.
     */
    private static final int RINGTONE_ADD = 1, NOTIFICATION_ADD = 2, ALARM_ADD = 3;

    /**
     * Request code for the system write-settings screen started in requestWriteSettingsAndSet;
     * onActivityResult matches on it to resume the pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;


    //
    // Showing context menu options
    //

    private static boolean showDownloadOptions = true;


    //
    // Ad gate
    //

    private static AndromoActivity.AdGate featureGate = new AndromoActivity.AdGate();


    //
    // Status
    //

    private String statusText;


    //
    // Services
    //

    private AudioService audioService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, and the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * audioCacheBinding is set when onStart asks to bind and audioCacheBound once the connection
     * arrives; both are cleared in onStop, and together they stop a second bind request while the
     * first is still pending.
     */
    private boolean audioCacheBound, audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate and used for every receiver registration, so these broadcasts are the
     * in-process local kind, not system-wide ones.
     */
    private LocalBroadcastManager localBroadcastManager;


    //
    // Refresh task
    //

    private CacheRefreshTask cacheRefreshTask;


    //
    // Track info
    //

    private View trackInfoView;
    /**
     * Content of the track-info dialog. showTrackInfoDialog or the asset-info listener fills these
     * fields, onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate
     * carry them across recreation so the dialog can be redrawn with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched while the progress dialog is up; onPrepareDialog
     * reads it to start the fetch, and a non-null value saved under "GettingTrackInfo" makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose information request reported an error; isNewBadHtml
     * compares against it, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it selects the
     * load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoResumePending;
    private boolean retainingInstance;

    //
    // Playlist
    //

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the request, and stopRefreshing clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only when the
     * playlist is expandable, and it is saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Passed to AppUtils.getAppName for the fallback share text; no code in this class assigns it
     * after initialisation.
     */
    int selectedIndex = -1;


    //
    // Playlist and cache
    //

    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;


    //
    // UI Elements
    //

    private SeekBar seekBar;
    private TextView tvCurrentTime;
    private TextView tvTrackTitle;

    /**
     * Last valid playback position reported through onPositionChanged; -1 reports are ignored, so
     * it keeps the previous value.
     */
    private int lastPosition;
    /**
     * True while the track-info dialog should be visible; its OK and cancel handlers clear it, and
     * a restored true value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;


    //
    // Runtime data
    //

    private int permissionRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * A single reused Toast, so repeated repeat-mode taps replace the text in place instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int noFlagsA = -536870913;
    private int noFlagsB = -536870913;
    /**
     * serviceBound reflects a live connection; serviceBindingRequested stops onStart and playTrack
     * from issuing a second bind while one is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog updates through it
     * so that view and dialog calls run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or updateList first finds both a playlist and the service consumes it
     * once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    {
        // These flags gate the context-menu actions: with the three sound flags false, groups 1 to
        // 3 in onContextItemSelected do nothing, while share stays available in both the row menu
        // and the options menu.
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        shareEnabled = true;
        showShareAction = true;
    }


    //
    // Listeners
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // When the service already holds a non-empty playlist that is the same logical playlist,
        // the activity adopts the service's instance, so the current index and playback state are
        // shared rather than copied. When the service holds nothing, the activity hands over its
        // own playlist. A different non-empty playlist in the service is left alone. In every case
        // a cache refresh follows, then any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {

                Playlist temp = audioService.getPlaylist();

                if (temp != null && temp.size() != 0) {

                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;
                        audioService.playerType = 2;
                        audioService.setActive(true);

                        // The adapter is switched to the service's instance so that row
                        // highlighting follows the object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(temp);
                    }

                } else {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                // Statuses depend on which track the service is on, so the cache entries are
                // reconciled again now that the service is known.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();

                // An explicit auto-play index takes precedence over auto-resume; both flags are
                // cleared so the start happens only once.
                if (autoPlayTrackIndex >= 0) {

                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoResumePending = false;

                } else if (autoResumePending) {

                    playTrack(0);
                    autoResumePending = false;
                }
            }

            // Forces onPrepareOptionsMenu to run again, because the visibility of the
            // go-to-current-track item depends on audioService, which has only just been set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so the
            // null checks elsewhere still pass.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file, merges this podcast's own cache file
        // into it, gives the adapter the service as its cache and starts a reconcile pass. onStart
        // repeats the same two cache calls when it is already bound, so both paths leave the
        // service on the same files.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24815_cache.dat");

            // If the service is already playing this playlist, it is marked active again now that
            // the cache is available.
            if (audioService != null && playlist != null) {
                Playlist pln = audioService.getPlaylist();
                if (playlist.isSamePlaylist(pln))
                    audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache(audioCacheService);

            cacheRefreshTask = new CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        // Drops the snapshot and the adapter's cache so that rows stop reading from a service that
        // has gone; the activity's audioCacheService reference is cleared only in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;

            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setCache((CacheSnapshot) null);
        }
    };

    /**
     * Each run toggles the current-time label between visible and invisible; blinkVisible flips
     * after it is applied, so consecutive runs alternate.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (tvCurrentTime != null) {
                tvCurrentTime.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and the time label. A position of -1 means none
     * is available, so the label shows 0:00. The runnable reschedules itself one second later only
     * while the service reports playing, so the loop stops on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);

                        // The label is looked up lazily, because playTrack and onStop null the
                        // related view fields and the view may not be resolved yet.
                        if (tvCurrentTime == null)
                            tvCurrentTime = (TextView) findViewById(R.id.time_current);

                        if (tvCurrentTime != null)
                            tvCurrentTime.setText(TimeFormatter.format(position));

                    } else {

                        seekBar.setProgress(position);

                        if (tvCurrentTime == null)
                            tvCurrentTime = (TextView) findViewById(R.id.time_current);

                        if (tvCurrentTime != null)
                            tvCurrentTime.setText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    //
    // Private methods
    //

    private void stopRefreshing() {

        // Collapsing the refresh item ends its progress view, and clearing progressWhenReady stops
        // onCreateOptionsMenu from restarting a spinner that is no longer wanted.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }


    private void savePlaylist() {

        // The intent carries only the file name; the playlist itself is published through
        // setCurrentPlaylist before the service is started.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.action.SAVE", null, this, Podcast24815_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24815_playlist.json");
        Podcast24815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Wraps the play intent in a service PendingIntent. Callers pass a fresh request code so that
     * each download's auto-play intent stays distinct and is not merged with an earlier one of
     * equal content.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }


    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {

        // The play intent carries the track index, player type 2, the playlist id when a playlist
        // exists, the manager's action prefix, the title when it is non-empty, and a pending
        // intent that reloads this podcast's saved playlist file.
        Intent result = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);

        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24815_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
            result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast24815_PlaylistManager.createLoadIntent(context, "Podcast24815_playlist.json");
        // The nested load intent gets its own request code from RequestCodes.next() so it is not
        // merged with other pending intents.
        PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        result.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        return result;
    }


    private void loadPlaylist(long maxAgeMillisecs) {

        // The maximum age is passed through to the manager: onCreate sends 0 when a track-info
        // dialog or fetch was in progress and one day otherwise, and onRestart sends one day. The
        // answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.action.LOAD", null, this, Podcast24815_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24815_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Builds "title (album, artist, date) uri" with only the parts that are present, then wraps
     * the result in the listening_to string. For example, title "Grace", artist "Ann", no album or
     * date, and uri "g.mp3" give "Grace (Ann) g.mp3". An empty title falls back to the uri alone,
     * and a null item formats an empty label.
     */
    private String buildTrackLabel(AudioItem item) {

        String result = "";

        if (item != null) {

            String title = item.title;
            String uri = item.uri;

            // Normalising a null title to an empty string reduces the next check to a non-empty
            // test.
            if (title == null || title.length() <= 0)
                title = "";

            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.date;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {

                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        // The item's date string goes through DateParser and is formatted as an
                        // abbreviated date, and the same formatting is used in each branch.
                        if (hasYear)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear)
                                title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        } else if (hasYear)
                            title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                if (title.length() > 0)
                    title += " ";

                title += item.uri;

            } else if (uri != null && uri.length() > 0)
                title = item.uri;

            result = title;
        }

        return getString(R.string.listening_to, result);
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {

        // One callback serves both buttons and switches on which; the cancel listener covers
        // back-press and outside dismissal, where no button callback fires.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Clears the running task and pending item first, then posts the dialog work to the main
     * thread because callers include background task callbacks. With null or empty info only the
     * item title is shown; otherwise the title gains the song title after two line breaks, and a
     * block of online status, listener counts and bitrate fills the stream-status field. Artist,
     * album and year are blanked so that onPrepareDialog hides those rows.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String prettyInfo = "";

                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {

                        trackInfoTitle = item.title;

                    } else {

                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + nl + nl + trackInfo.getSongTitle() : item.title;

                        prettyInfo = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = prettyInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * Applies the mode to the service and the playlist, persists its enum name under "REPEAT_MODE"
     * with a synchronous commit, and shows a toast only when a non-empty message is given; the
     * options-menu paths pass null and so stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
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


    /**
     * A null uri counts as not new, so onPrepareDialog falls through to the empty dialog for it.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }


    /**
     * Records the action and item first, because the permission answer arrives later in
     * onRequestPermissionsResult with the action as its request code. Without the storage
     * permission, the method either explains and then asks, or asks directly; with it, the sound
     * is set at once and the pending fields are reset.
     */
    private void requestStorageAndSet(int action, int itemIdx) {

        permissionRequestCode = action;
        pendingItemId = itemIdx;
        int code = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (code != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, because this click
                                // runs after the method has returned.
                                ActivityCompat.requestPermissions(Podcast24815.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }
                });

            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

        } else {

            switch (action) {
                case RINGTONE_ADD:
                    setAsSound(itemIdx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ADD:
                    setAsSound(itemIdx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ADD:
                    setAsSound(itemIdx, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }


    /**
     * Stores the text so onSaveInstanceState can keep it, and looks the view up again whenever the
     * cached field was nulled.
     */
    private void showStatusText(String statusText) {

        this.statusText = statusText;
        if (tvTrackTitle == null)
            tvTrackTitle = (TextView) findViewById(R.id.track_title);

        if (tvTrackTitle != null)
            tvTrackTitle.setText(statusText);
    }


    // Hands the loaded playlist to the audio service, keeping the track that is currently playing selected
    private void attachPlaylistToService(Playlist newPlaylist) {

        // When the service holds a playlist that does not match the activity's, the method returns
        // early unless that playlist is the same logical playlist as the new one; in that case it
        // carries the position over. It keeps the service's index when the new list has the same
        // item there; otherwise it searches by item, then by uri. For example, if a refresh
        // inserts one episode at the top, the item at old index 3 is found at 4. The playback
        // state is copied whenever the service has a playlist.
        if (audioService != null && newPlaylist != null) {

            Playlist current = audioService.getPlaylist();

            if (current != null) {

                Playlist.prepare();

                if (!current.matches((Object) playlist)) {

                    if (!current.isSamePlaylist(newPlaylist))
                        return;

                    int index = current.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }

                    // An index of -1 or one beyond the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }


    private boolean canWriteSettings() {
        // From API 23 on, changing system sounds needs the separate write-settings grant; earlier
        // versions need no extra grant.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }


    /**
     * Stores the pending action and item, then sends the user to the system write-settings screen
     * for this package. The answer returns through onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSIONS, which continues into the storage-permission step using
     * the stored values.
     */
    private void requestWriteSettingsAndSet(int action, int itemIdx) {

        permissionRequestCode = action;
        pendingItemId = itemIdx;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }


    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that a ringtone is only set on a device with
     * telephony. Only then is SetRingtoneService started with the item, the playlist folder and
     * the sound type; each failure shows its own long toast instead.
     */
    private void setAsSound(int itemIdx, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = playlist.isValidIndex(itemIdx) ? playlist.getItem(itemIdx) : null;

                if (item != null) {

                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }


    /**
     * The current index is set before the item lookup, but the item comes from the adapter, so
     * nothing is sent to the service until the list adapter exists. A stored cache progress of 0
     * or more is passed as the seek position, so a partly heard episode resumes where it stopped.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : (AudioItem) adapter.getItem(index);

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0)
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
            }

            startService(intent);
            // Nulling the cached title view makes showStatusText look it up again on its next use.
            tvTrackTitle = null;

            // The same play intent doubles as the bind intent when no connection exists yet, and
            // the connection callback then completes the state setup.
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Maps the three RingtoneManager types to their display strings and throws for any other
     * value; setAsSound is only ever called with those three.
     */
    private String getSoundTypeName(int type) {

        int resId;

        if (type != RingtoneManager.TYPE_ALARM) {

            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }

        } else
            resId = R.string.alarm_sound;

        return getString(resId);
    }



    /**
     * Publishes a template playlist carrying the path, source, modes and item class, then asks the
     * manager to expand it from the four resource arrays and save the result to the playlist file.
     * The refresh spinner starts here and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24815_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24815/podcast_playlist_407387_214224_24815";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815_Episode";

        Podcast24815_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24815_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24815_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24815_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24815_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24815_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }


    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist and, when
     * bound, the cache. It then restores the scroll position and handles auto-play. Auto-play
     * starts only when the service is stopped, or paused on a different playlist. For example,
     * with an index of 2 and the service paused on this same list, nothing starts and the index is
     * still cleared.
     */
    private void updateList() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter
                    (new PlaylistAdapter
                            (this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24815));

        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {

                adapter.setPlaylist(playlist);

                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {

                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
                autoResumePending = false;

            } else if (autoResumePending) {

                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(0);

                autoResumePending = false;
            }
        }
    }


    private Playlist.ShuffleMode getShuffleMode() {

        // As written the result is SEQUENTIAL, which every playlist built or loaded in this class
        // receives.
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        if (result == null) {

            if (playlist != null)
                result = playlist.shuffleMode;

            else if (audioService != null)
                result = audioService.getShuffleMode();

            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }


    private void restoreScrollPosition() {

        // Reads the row index that saveScrollPosition stored under "listIndex", or 0 when none was
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }


    private void saveScrollPosition() {

        if (layoutManager != null) {

            // -1 means no row is completely visible, for example while the list is empty, and it
            // is stored as 0 so that the restored scroll stays in range.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {

                    edit.putInt("listIndex", index);

                    // Also stores the playback state name and the current track index alongside
                    // the scroll position, in a single synchronous commit.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }


    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same logical playlist, whether it is playing, paused
        // or stopped; the receivers and prev/next use it to decide who moves the position.
        return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
    }


    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; otherwise the phone type must
        // not be NONE, which blocks the ringtone action on devices without telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }


    private void startRefreshing() {

        // If the refresh item exists, its action view is expanded now; otherwise the request is
        // remembered in progressWhenReady, and onCreateOptionsMenu replays it once the item is
        // created.
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        progressWhenReady = pending;
    }


    //
    // For extending classes
    //

    @Override
    public void onItemClick(int pos) {

        // Negative positions are ignored. The episode screen is opened with CLEAR_TOP and the row
        // index, after the playlist is published through the manager's static slot; the start is
        // wrapped in an IntentLauncher and handed to AdLoader.showInterstitial rather than started
        // directly.
        if (pos < 0)
            return;

        Intent intent = new Intent(this, Podcast24815_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", pos);
        Podcast24815_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }


    @Override
    protected void onPositionChanged(int position, int index) {

        // A report of -1 is skipped so that lastPosition keeps the last real position.
        if (position != -1)
            lastPosition = position;
    }


    //
    // For implementing interfaces
    //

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
        return getString(R.string.Podcast24815_activity_title);
    }


    @Override
    protected boolean shouldShowAds() {
        // Delegates the ad decision to the shared static gate with the key "none".
        return featureGate.isAllowed(this, "none");
    }


    @Override
    protected void setContentLayout() {

        // onCreate looks up R.id.recycler and R.id.contentAdLayout after super.onCreate, so this
        // layout must provide both ids.
        setContentView(R.layout.audio_main);
    }


    @Override
    public void loadAds() {

        super.loadAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }


    //
    // Overridden methods
    //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the write-settings screen the decision rests on canWriteSettings() rather
        // than on resultCode. If writing is allowed and an action and item are both pending, it
        // continues into the storage-permission step; otherwise the pending request is dropped.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS_PERMISSIONS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemId != -1)
                        requestStorageAndSet(permissionRequestCode, pendingItemId);
                } else {
                    permissionRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            // Play hands the activity's playlist to the service and starts the current index, or 0
            // when there is no playlist.
            if (viewId == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24815");
                }

            } else if (viewId == R.id.pause) {

                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

            } else if (viewId == R.id.stop) {

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            } else if (viewId == R.id.prev) {

                // When the service already holds this playlist, prev and next are sent to the
                // service; otherwise only the local current index moves and the list is redrawn so
                // the highlight follows. Without a playlist an error toast is shown.
                if (isCurrentPlaylistPlaying()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter rv = recyclerView.getAdapter();

                    if (rv != null)
                        rv.notifyDataSetChanged();

                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (viewId == R.id.next) {

                if (isCurrentPlaylistPlaying()) {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter rv = recyclerView.getAdapter();

                    if (rv != null)
                        rv.notifyDataSetChanged();

                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            } else if (viewId == R.id.indicator_shuffle) {

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    getString(R.string.audio_shuffle_is_on);
                else
                    getString(R.string.audio_shuffle_is_off);

            } else if (viewId == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist; each step persists the new mode and shows its toast.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
    }


    /**
     * Decodes the menu entries built in onCreateItemContextMenu, where the item id is the track
     * index and the group id is the action. Group 6 opens track info; groups 1 to 3 set sounds; 4
     * shares; 11 and 12 download with or without auto-play; 13 cancels; 14 and 15 play; 16, 17 and
     * 18 pause, stop and rewind; 19 deletes. An item id of -1 and any unknown group go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId != -1) {

            int groupId = item.getGroupId();

            if (groupId != 6) {

                switch (groupId) {

                    case 1:
                        // Write-settings must be granted before the storage step; either path ends
                        // in setAsSound with this track index.
                        if (canSetRingtone) {
                            if (canWriteSettings())
                                requestStorageAndSet(RINGTONE_ADD, itemId);
                            else
                                requestWriteSettingsAndSet(RINGTONE_ADD, itemId);
                        }
                        break;

                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings())
                                requestStorageAndSet(NOTIFICATION_ADD, itemId);
                            else
                                requestWriteSettingsAndSet(NOTIFICATION_ADD, itemId);
                        }
                        break;

                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings())
                                requestStorageAndSet(ALARM_ADD, itemId);
                            else
                                requestWriteSettingsAndSet(ALARM_ADD, itemId);
                        }
                        break;

                    case 4:
                        if (shareEnabled) {

                            Intent intent = null;

                            if (playlist != null) {

                                AudioItem track = playlist.getItem(itemId);

                                if (track != null) {

                                    String trackLabel = buildTrackLabel(track);

                                    // Uses the app-name text when the built label is empty, then
                                    // shares the result as plain text.
                                    String trackText = (trackLabel.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex)) : trackLabel;

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackText);

                                } else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            } else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            if (intent != null)
                                startActivity(intent);
                        }

                        break;

                    // Queues a download whose completion plays the track through the pending play
                    // intent. When the cache service is bound it is called directly; otherwise a
                    // DOWNLOAD intent starts the service with the uri, the auto-play flag and the
                    // same pending intent. Live streams and non-downloadable tracks are skipped
                    // silently.
                    case 11: {

                        if (playlist != null) {

                            final AudioItem track = playlist.getItem(itemId);

                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                                // A fresh request code keeps this track's auto-play intent
                                // separate from those of earlier downloads.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, track.title, requestCode);

                                if (pendingIntent != null) {

                                    if (audioCacheService != null)
                                        audioCacheService.startDownloadWithAutoplay(track.uri, false, true, pendingIntent);

                                    else {
                                        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    Analytics.logEvent("Podcast", "Play", "Podcast24815");

                                } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }

                        break;
                    }

                    // Same as download-and-play but without a completion intent, falling back to a
                    // DOWNLOAD intent with auto-play false when unbound.
                    case 12: {

                        if (playlist != null) {

                            final AudioItem track = playlist.getItem(itemId);

                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                                if (audioCacheService != null)
                                    audioCacheService.startDownload(track.uri, false);

                                else {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }

                        break;
                    }

                    case 13: {

                        // Cancelling needs a bound cache service; with none bound the entry is
                        // ignored.
                        if (playlist != null && audioCacheService != null) {

                            final AudioItem track = playlist.getItem(itemId);

                            if (track != null)
                                audioCacheService.cancelDownload(track.uri);
                        }

                        break;
                    }

                    // Both stream and play go through playTrack, which resumes from any stored
                    // cache progress.
                    case 14:

                    case 15:

                        playTrack(itemId);
                        Analytics.logEvent("Podcast", "Play", "Podcast24815");

                        break;

                    case 16:

                        // Pause and stop act only when the row is the service's current track in
                        // this same playlist, so a menu opened earlier cannot pause some other
                        // track.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }

                        break;

                    case 17:

                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }

                        break;

                    // For the service's current track, rewind seeks to 0 and clears the stored
                    // progress; for any other track only the stored progress is cleared, which
                    // needs the cache service. The rows are redrawn only when something changed.
                    case 18:

                        if (audioService != null && playlist != null) {

                            boolean sendRefreshMessage = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                sendRefreshMessage = true;

                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                sendRefreshMessage = true;
                            }

                            if (sendRefreshMessage) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }

                        break;

                    case 19: {

                        if (playlist != null) {

                            final AudioItem track = playlist.getItem(itemId);

                            if (track != null) {

                                if (audioCacheService != null)
                                    audioCacheService.deleteItem(track.uri);

                                else {
                                    // Without a bound cache service, the deletion is sent as a
                                    // DELETE intent that starts the service.
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                    startService(intent);
                                }
                            }
                        }

                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }

            } else if (playlist != null) {

                // Group 6 stores the item and shows the progress dialog, and onPrepareDialog then
                // starts the actual fetch from pendingItem.
                AudioItem ai = playlist.getItem(itemId);
                if (ai != null) {
                    pendingItem = ai;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Sets up the list, restores the saved dialog and refresh state, reads any auto-play index,
     * then decides how the playlist arrives: from the manager's saved file, built directly from
     * resources, or from a manager operation already running. Binding and receiver registration
     * happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean showingInfo = false;

        setActivityTitle(R.string.Podcast24815_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (bundle != null) {

            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState, including the
            // unusual "LastBad7Html".
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted, and it is treated like an open
            // dialog when the maximum playlist age is chosen below.
            showingInfo = pendingItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null)
                showStatusText(statusText);

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoResumePending = false;

        if (!Podcast24815_PlaylistManager.isLoadingOrExpanding(this)) {

            // An expandable playlist is loaded from the saved file with a maximum age of 0 when a
            // dialog was open, and one day otherwise. A non-expandable one is built straight from
            // the four resource arrays and shown at once through updateList.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24815_track_types, R.array.Podcast24815_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                long maxAgeMillisecs = (showingTrackInfo || showingInfo) ? 0L : DateUtils.DAY_IN_MILLIS;

                loadPlaylist(maxAgeMillisecs);

            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24815/podcast_playlist_407387_214224_24815";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Podcast24815_track_files, R.array.Podcast24815_track_titles, R.array.Podcast24815_track_descriptions, R.array.Podcast24815_track_types);
                withResources.source = Playlist.PlaylistSource.MANUAL;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815_Episode";
                playlist = withResources.build();

                updateList();
            }

        } else {

            // While the manager is busy its result will arrive by broadcast; on a fresh launch the
            // expandable flags are recomputed, since no bundle restored them, and an expansion in
            // progress shows the spinner.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24815_track_types, R.array.Podcast24815_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast24815_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }


    /**
     * Builds the two managed dialogs. The track-info view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Its OK and cancel handlers clear showingTrackInfo,
     * so the dialog is not redrawn after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case TRACK_INFO_DIALOG:

                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)

                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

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

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling interrupts a running fetch, drops the pending item and
                        // removes the managed dialog, so the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

        // When share is enabled it is forced into the action bar with the share icon; otherwise
        // the item is removed from the menu.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshing();

        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }


    @Override
    public void onDestroy() {

        // Cancels any outstanding info fetch and drops the pending item and the service reference
        // before the base teardown.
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

        boolean handled = false;

        switch (item.getItemId()) {

            // Opens the episode screen for the service's current track only when the service holds
            // this playlist and a current index exists; otherwise a no-current-track toast is
            // shown.
            case R.id.goto_current_track:

                Intent intent = null;

                if (playlist != null && audioService != null) {

                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();

                    if (isCurrentPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast24815_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast24815_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }

                if (intent != null)
                    startActivity(intent);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.preferences:

                handled = true;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // The scroll position is saved first because the refresh replaces the list, and
            // updateList restores that position once the expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24815");
                handled = true;
                break;

            // The label comes from the service's now-playing text when the service is active,
            // skipping it when it is empty or equals the no_track string, with the current item's
            // uri appended. For example, "Sermon 5" and "s5.mp3" give the listening_to text
            // followed by " s5.mp3". Otherwise the label is built from the playlist's current
            // item, with the app name as the last fallback.
            case R.id.share:

                String label = "";

                if (audioService != null && audioService.isActive()) {

                    label = audioService.getNowPlayingText();
                    if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track)))
                        label = getString(R.string.listening_to, label);
                    else
                        label = "";

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (label.length() > 0)
                            label += " ";
                        label += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem currentItem = playlist.getCurrentItem();
                    label = buildTrackLabel(currentItem);
                }

                String trackLabel = (label.length() > 0) ? label : getString(R.string.listening_to, AppUtils.getAppName(this, selectedIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                handled = true;
                startActivity(intent);
                break;

            // Shuffle items leave handled false, so the base class receives them.
            case R.id.shuffle_mode_off:

                break;

            case R.id.shuffle_mode_on:

                break;

            case R.id.repeat_mode_all:

                // The repeat items apply without a toast and count as handled only when a playlist
                // exists.
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }

                break;

            case R.id.stop:

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {

        // Persists the scroll position, playback state and current track each time the activity
        // leaves the foreground.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }


    /**
     * For the info dialog, this copies the stored strings into the view and shows each of the five
     * sections only when its text is non-empty. For the progress dialog, it starts the fetch for
     * pendingItem: live streams go to Downloader, assets to AssetInfoTask and other items to
     * RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG:

                // Skips filling when the dialog should not be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_text != null)
                    title_text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.VISIBLE);
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null)
                        artist_heading.setVisibility(View.GONE);
                    if (artist_line != null)
                        artist_line.setVisibility(View.GONE);
                    if (artist_text != null)
                        artist_text.setVisibility(View.GONE);
                }

                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null)
                        album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null)
                        album_line.setVisibility(View.VISIBLE);
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null)
                        album_heading.setVisibility(View.GONE);
                    if (album_line != null)
                        album_line.setVisibility(View.GONE);
                    if (album_text != null)
                        album_text.setVisibility(View.GONE);
                }

                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null)
                        year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null)
                        year_line.setVisibility(View.VISIBLE);
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null)
                        year_heading.setVisibility(View.GONE);
                    if (year_line != null)
                        year_line.setVisibility(View.GONE);
                    if (year_text != null)
                        year_text.setVisibility(View.GONE);
                }

                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null)
                        shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null)
                        shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast_text != null)
                        shoutcast_text.setVisibility(View.GONE);
                }

                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null)
                        description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null)
                        description_line.setVisibility(View.VISIBLE);
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);
                        // The restored scroll offset is posted so that it is applied after the
                        // dialog's views have been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (description_heading != null)
                        description_heading.setVisibility(View.GONE);
                    if (description_line != null)
                        description_line.setVisibility(View.GONE);
                    if (description_text != null)
                        description_text.setVisibility(View.GONE);
                }

                break;

            case TRACK_INFO_PROGRESS_DIALOG:

                final AudioItem item = pendingItem;

                if (item != null) {

                    if (item.type.isLiveStream()) {

                        // A stream whose status page failed before is not queried again
                        if (isNewBadHtml(item.uri)) {

                            // The stream request reports back through showTrackInfoDialog, while
                            // an error records the uri so the stream is not queried again.
                            pendingItem = item;

                            Downloader.DownloadListener2 listener = new Downloader.DownloadListener2() {

                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfoDialog(item, trackInfo);
                                }

                                @Override
                                public void onError(String uri, int errorCode) {
                                    lastBadHtml = item.uri;
                                }
                            };

                            Downloader downloader = new Downloader(listener);
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);

                        } else
                            showTrackInfoDialog(item, TrackInfo2.empty());

                    } else {

                        pendingItem = item;

                        // A null result shows the plain dialog; otherwise the title, album, artist
                        // and year are posted to the main thread, and the stream-status section is
                        // blanked because these items are not streams.
                        TrackInfoTask.Listener assetInfoListener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                if (info == null) {
                                    showTrackInfoDialog(item, TrackInfo2.empty());
                                    return;
                                }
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
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoListener);
                            trackInfoTask = assetInfoTask;

                            try {

                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset uri; for
                                // example, folder "f" and uri "a.mp3" open "f/a.mp3", while an
                                // empty or null folder opens the uri as it is.
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(getAssets().openFd(path));

                            } catch (IOException exception) {

                                // An asset that cannot be opened still ends in a dialog, showing
                                // only the item's title and description.
                                exception.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {

                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask metadataTask = new RemoteInfoTask(assetInfoListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }

                } else if (handler != null) {

                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread turn.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }

                break;
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The go-to-current-track item is visible only when the service holds this same playlist
        // and it has a current index, matching the check in onOptionsItemSelected.
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
        if (gotoCurrent != null) {
            Playlist playlist = this.playlist;
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (isCurrentPlaylist && currentIndex != -1)
                    visible = true;
            }
            gotoCurrent.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * An empty grantResults array, as when a request is interrupted, takes no action; codes other
     * than the three actions go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // requestStorageAndSet used the action as the request code. pendingItemId is read
            // here, before the shared reset below clears it.
            case RINGTONE_ADD:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_ADD:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_ADD:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemId = -1;
    }


    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED manager status triggers
        // a new expansion, SAVED reloads the file with a one-day limit, and any other status does
        // nothing.
        if (playlistExpandable) {

            AdLoader.reset();
            PlaylistStatus status = Podcast24815_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS); // 1 day in millisecs
        }
    }


    @Override
    public void onResume() {

        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the dialog and refresh state under the keys that onCreate reads; the scroll offset
        // is captured from the live view only while the info dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    public void onStart() {

        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with a START intent and player type 2 unless a connection
        // exists or is already pending.
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // when the connection already exists, the same cache files are selected and merged again.
        if (!audioCacheBound && !audioCacheBinding) {

            audioCacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);

        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24815_cache.dat");
        }

        // Each filter lists every action its receiver switches on; these receivers are registered
        // once per start and removed in onStop.
        if (audioCacheReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }


    @Override
    public void onStop() {

        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the reconcile task and unbinds the audio service. The adapter's cache is cleared before
        // the cache service is asked to save and is unbound, then all receivers are unregistered
        // and the cached views and spinner are reset.
        super.onStop();

        if (playlistExpandable && !Podcast24815_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            adapter.setCache((CacheSnapshot) null);

        // Called whether or not the cache service is bound, so the service reference passed in may
        // be null.
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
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

        tvTrackTitle = null;
        seekBar = null;

        stopRefreshing();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    //
    // For implementing methods Listeners
    //

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // Builds a menu for one row whose entries use the action as the group id and the track
        // index as the item id. Downloadable remote items without a local file get download,
        // stream and transport entries keyed on cache status. Other items get play, pause, stop,
        // rewind and delete keyed on the playlist's playback state. Without a bound cache service
        // only share is offered.
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem item = playlist.getItem(index);

            if (item != null)
                menu.setHeaderTitle(item.title);

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {

                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {

                    if (showDownloadOptions) {

                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        // Any status that means a download is queued, running, done or playing
                        // hides both download entries, and download-and-play is also hidden while
                        // streaming.
                        boolean downloadRequested = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING;
                        if (!downloadRequested) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (isDownloading)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);

                    CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(item.uri);
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    if (cacheStatus != CacheItem.CacheStatus.STREAMING && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING)
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);

                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isCurrentTrack && audioService.isPlaying())
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);

                    // The service's current track can be stopped while playing or paused, and
                    // rewound when its position is above 0; for any other track, rewind depends on
                    // stored cache progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);

                } else {

                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Uses the playback state copied into the playlist by attachPlaylistToService
                    // instead of asking the service. For example, for the current track in the
                    // Playing state, Play is omitted and Pause and Stop are added, plus Rewind
                    // when the position is above 0.
                    AudioService.PlaybackState playerState = playlist.playbackState;

                    if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing)
                        menu.add(15, index, 0, R.string.audio_context_menu_play);

                    if (isCurrentTrack) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getProgress(item.uri) > 0)
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);

                    // Delete appears only when the cache holds a local file for the item.
                    if (item != null && audioCacheService.hasLocalFile(item.uri))
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                }
            }

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }


    //
    // Listeners
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Registered for the ringtone-set and error broadcasts, but takes no action on either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's published playlist
     * with repeat OFF and the sequential shuffle mode, align it with the service and redraw the
     * list. NOT_LOADED starts an expansion from resources. ERROR stops the spinner for a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            int isPlaying = 1;
            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old playlist before it is replaced: the flag drops to 0
                // when there is no service or the service holds a different playlist, and a
                // service without a playlist keeps it at 1.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = 0;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24815_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();
                    // The loaded playlist is saved straight back; the expanded branch does not
                    // save, because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlaying != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    isPlaying = 0;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast24815_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    updateList();

                    if (isPlaying != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshing();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do here

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24815.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    // The extra must name a PlaylistStatus constant; only ERROR_EXPANDING has an
                    // effect here, stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Redraws the rows on status changes and toasts when a deleted file belonged to this playlist.
     * When one of this screen's two cache files finishes loading, it reruns the reconcile task;
     * error messages are shown as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null)
                    playlist.indexOfUri(uri);

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {

                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1)
                    Toast.makeText(Podcast24815.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");

                // Only the shared cache file and this podcast's own file trigger a new reconcile
                // pass and redraw; loads of other podcasts' cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24815_cache.dat"))) {

                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {

                // nothing to do here

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");

                if (errorMessage != null && errorMessage.length() > 0)
                    Toast.makeText(Podcast24815.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every service broadcast is ignored unless the service holds this same playlist, so
            // another podcast's playback does not move this screen's seek bar or status.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {

                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra defaults to 0; the seek bar and time label follow
                    // the broadcast rather than polling.
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (tvCurrentTime == null)
                        tvCurrentTime = (TextView) findViewById(R.id.time_current);
                    if (tvCurrentTime != null)
                        tvCurrentTime.setText(TimeFormatter.format(position));
                }

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // nothing to do here

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do here

            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {

                String error_message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (error_message != null)
                    showStatusText(error_message);
            }
        }
    }


    /**
     * Runs off the main thread over every track in the playlist and returns true when any cache
     * entry changed, so that onPostExecute redraws the list only then. The isCancelled check in
     * each loop lets onStop's cancel end the pass early.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {

        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... none) {

            // The field is read once into a local, so nulling it in onStop cannot change it
            // between the null check and later calls in this pass.
            final AudioCacheService audioCacheService = Podcast24815.this.audioCacheService;
            boolean result = false;

            if (playlist != null && audioCacheService != null) {

                boolean enabled = StorageUtils.isExternalStorageAvailable();
                boolean autostart = StorageUtils.isDownloadAllowed();

                if (audioService != null) {

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only when the service holds this playlist is its current item used;
                    // otherwise a placeholder from AudioItem.empty() stands in for the
                    // comparisons.
                    AudioItem playingTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem track = playlist.getItem(i);

                        if (track != null) {

                            String uri = track.uri;
                            CacheItem.CacheStatus status;
                            boolean trackUrlMatch = track.isSameAs(playingTrack);

                            if (audioCacheService.isCached(uri)) {

                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.available) {
                                    // An entry marked available loses that mark when storage is
                                    // unavailable or its file name is empty or missing on disk.
                                    if (!(enabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }

                                } else {
                                    // A DOWNLOADED entry not marked available is marked available
                                    // if its file exists on mounted storage, and reset to status
                                    // NONE otherwise.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if ((enabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                            audioCacheService.setAvailable(uri, true);

                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        result = true;
                                    }
                                }

                                status = cacheItem.status;

                                // When downloads are allowed, a queued entry is started here,
                                // provided it is downloadable and not a live stream.
                                if (autostart && status == CacheItem.CacheStatus.QUEUED) {

                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                        audioCacheService.startDownload(track.uri, false);

                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {

                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track in this playlist is set to STOPPED.
                                    if (!samePlaylist || !trackUrlMatch) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The service's own track is set to STREAMING or PLAYING while playing
                            // and to PAUSED while paused, and a stopped service leaves it as set
                            // above.
                            if (samePlaylist && trackUrlMatch) {

                                if (audioService.isPlaying()) {

                                    if (audioService.isStreaming())
                                        status = CacheItem.CacheStatus.STREAMING;
                                    else
                                        status = CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setStatus(uri, status);
                                    result = true;

                                } else if (audioService.isPaused()) {
                                    status = CacheItem.CacheStatus.PAUSED;
                                    audioCacheService.setStatus(uri, status);
                                    result = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without the service, only the file-availability checks run; play-state
                    // statuses are left untouched.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem track = playlist.getItem(i);

                        if (track != null) {

                            String uri = track.uri;

                            if (audioCacheService.isCached(uri)) {

                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                if (cacheItem.available) {

                                    if (!(enabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        audioCacheService.setAvailable(uri, false);
                                        result = true;
                                    }

                                } else {

                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                        if ((enabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists())) {

                                            audioCacheService.setAvailable(uri, true);

                                        } else {

                                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {

            // No redraw happens after a cancel, when nothing changed, or when the list is gone.
            if (!isCancelled() && result && recyclerView != null) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
