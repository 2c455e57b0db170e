/*
 * Shows one podcast's episode list in a RecyclerView and controls playback through a bound
 * AudioService, with downloads and saved play positions handled by a bound AudioCacheService. On
 * create it either asks the Podcast39493_PlaylistManager service to load a saved playlist file or
 * builds the playlist straight from resource arrays. If the manager reports PLAYLIST_NOT_LOADED,
 * the activity asks it to expand the playlist from those arrays instead. Every manager broadcast
 * that brings a new playlist replaces the shared playlist field, passes it to the audio service
 * and rebuilds the list. onStart binds both services and registers four local receivers, and
 * onStop undoes all of it. Buttons, the per-item context menu and the options menu become intents
 * or calls to the services, while ringtone setting runs through a permission chain kept in
 * pendingRequestCode and pendingTrackIndex.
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

public class Podcast39493 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    /**
     * Ids for the framework's managed dialogs. Showing DIALOG_TRACK_INFO_PROGRESS is what starts a
     * track-info fetch (in onPrepareDialog), and DIALOG_TRACK_INFO later shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a ringtone request that was waiting for that permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    //Permission request codes for setting sounds
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes serve both as permission request codes and as the value kept in
     * pendingRequestCode. Their numbers overlap the dialog ids, but dialogs, permissions and
     * activity results are separate id spaces.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    //Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * index back from the item id, so each menu entry must be added with the track index as its
     * item id.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_PLAYER_TRACK_INFO = 6;
    private static final int GROUP_PLAYER_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_PLAYER_DOWNLOAD = 12;
    private static final int GROUP_PLAYER_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAYER_STREAM = 14;
    private static final int GROUP_PLAYER_PLAY = 15;
    private static final int GROUP_PLAYER_PAUSE = 16;
    private static final int GROUP_PLAYER_STOP = 17;
    private static final int GROUP_PLAYER_REWIND = 18;
    private static final int GROUP_PLAYER_DELETE = 19;

    /**
     * The first three keys go to the activity's private SharedPreferences in saveScrollPosition.
     * The rest, except KEY_AUTO_PLAY_TRACK, go into the instance-state bundle so the track-info
     * dialog and status text survive recreation.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_TRACK_INDEX = "currentTrack";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Launch-intent extra holding a track index to start automatically once both a playlist and
     * the audio service are available. -1 means none.
     */
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Static, so it is shared by every instance. It gates the download and download-and-play
     * entries in the item context menu.
     */
    private static boolean showDownloadOptions = true;
    /**
     * Static gate consulted by shouldShowAds with the key "none".
     */
    private static AndromoActivity.AdGate promptHelper = new AndromoActivity.AdGate();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most callers test it for null because it
     * is absent until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceStarted is set as soon as a bind is requested and serviceBound only once it connects.
     * Checking both in onStart prevents a second bind while the first is still pending. onStop
     * clears both so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    private boolean audioCacheStarted;
    /**
     * A track index to auto-play, or -1. Whichever of refreshList or onServiceConnected first sees
     * both a playlist and a service uses it and resets it to -1.
     */
    private int autoPlayTrack;
    private boolean autoPlayFirst;
    /**
     * The constructor sets all three to false, and only true values let the ringtone, notification
     * and alarm context-menu cases proceed.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    private boolean showShareAction;
    /**
     * Current playlist. It is replaced by manager broadcasts, or by the service's own copy when
     * onServiceConnected finds the same playlist already loaded there.
     */
    private Playlist playlist;
    private boolean statusVisible;
    private TextView trackTitleView;
    /**
     * Last text passed to setStatus. It is saved in the bundle so onCreate can show it again after
     * recreation.
     */
    private String statusText;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * True when startProgress was called before the refresh menu item existed. onCreateOptionsMenu
     * then calls startProgress again, and the flag is saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
     * that can be expanded.
     */
    private boolean refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Whether Playlist.isExpandable reported the resource tracks as expandable. It gates
     * onRestart's reload and onStop's save.
     */
    private boolean playlistExpandable;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSnapshot cacheStore;
    /**
     * The last CacheStatusTask started. onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Previous track index reported by onPositionChanged. -1 reports are ignored, so it keeps the
     * last real index.
     */
    private int savedTrackIndex;
    
    //The action bar refresh icon is associated with this menu item, so it can be replaced by a progress
    //indicator while the remote playlist is being loaded or expanded.
    private MenuItem refreshMenuItem;

    //The pending permission request and the track it applies to
    private int pendingRequestCode;
    /**
     * Together with pendingRequestCode this forms the pending ringtone request. Both are -1 when
     * nothing is pending, and every exit path of the permission chain resets both.
     */
    private int pendingTrackIndex;
    
    /**
     * -1 is passed to AppUtils.getAppName when share text needs a fallback title.
     */
    int defaultTitleRes = -1;
    /**
     * Read from PodcastPreferences in onStart. The intents built in this class send player type 2
     * regardless of this value.
     */
    private PlayMode playerType;
    /**
     * A single Toast object is reused, so quick repeated repeat-mode changes update one message
     * instead of queuing several.
     */
    private Toast toast;
    /**
     * Both start at the constructor's sentinel value.
     */
    private int lastProgress;
    private int lastDuration;
    
    /**
     * Track-info dialog state. showingTrackInfo must be true for onPrepareDialog to fill the
     * dialog, and all of these fields are written to the bundle so the dialog can be rebuilt after
     * rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Non-null while a track-info fetch is pending. It is saved as a Parcelable so onCreate treats
     * the fetch as still pending after recreation.
     */
    AudioItem gettingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running track-info fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read from task callbacks as well as the UI thread. isChangedHtml
     * compares a stream uri against it.
     */
    volatile String lastBad7Html;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. It is null
     * until the info dialog has been created once.
     */
    private View trackInfoView;

    //*********************************************************************
    //* Status lights
    //*********************************************************************
    private final Handler handler;
    /**
     * Wraps a runnable that toggles the time view each time the timer fires, which makes the
     * elapsed time blink.
     */
    private BlinkTimer statusBlinker;
    
    /**
     * Screen rotation captured in onCreate. It stays -1 if no Display is available.
     */
    private int displayRotation;
    
    //*********************************************************************
    public Podcast39493() {
        // Only field defaults are set here. Views and services do not exist until onCreate and
        // onStart.
        super();

        //Runnable handler functions
        handler = new Handler();

        //Blink the current time
        statusBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each run applies the current flag and then flips it. Starting from false, the
                // first run hides the time and the second shows it.
                if ( currentTimeView != null ) {
                    currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                    statusVisible = !statusVisible;
                }
            }
        });

        //No pending permission request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        
        playerType = PlayMode.STREAM;
        
        //The toast message (initially null)
        toast = null;

        //Current position (no time)
        lastProgress = -536870913;
        lastDuration = -536870913;
        
        //Not bound
        serviceBound = false;
        serviceStarted = false;
        
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        // Sharing is on by default, both in the item context menu (canShare) and as an action-bar
        // item (showShareAction).
        canShare = true;
        showShareAction = true;
        statusVisible = false;
        
        displayRotation = -1;
        // -1 until onCreate reads the launch intent.
        autoPlayTrack = -1;
    }
    
    //*********************************************************************
    //* Updating the progress indicator
    //*********************************************************************
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null && progressBar != null ) {
                int position = audioService.getPosition();
                // -1 means the service has no position. The bar still receives -1, which
                // ProgressBar clamps to its minimum, and the label shows "0:00".
                if ( position != -1 ) {
                    progressBar.setProgress(position);
                    setTimeText( TimeFormatter.format(position) );
                } else {
                    progressBar.setProgress(position);
                    setTimeText( "0:00" );
                }
                if ( audioService.isPlaying()  ) {
                    progressBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        
    };

    //*********************************************************************
    private void setTimeText(String text) {
        // The time view is looked up lazily and cached, so this also works before the layout is
        // set up.
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }
    
    //-----------------------------------------------------------------
    //Stop showing the refresh action as a progress indicator
    //-----------------------------------------------------------------
    private void stopProgress() {
        // The refresh item's action view acts as the progress indicator. Collapsing it shows the
        // plain refresh icon again, and the pending flag is cleared so a later menu rebuild will
        // not restart it.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    //-----------------------------------------------------------------
    //Show the refresh action as a progress indicator, or remember to do so
    //once the menu item is available
    //-----------------------------------------------------------------
    private void startProgress() {
        // If the menu is not built yet, the flag is kept and onCreateOptionsMenu calls this again
        // once refreshMenuItem has been found.
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }
    
    /**
     * The playlist travels to the manager through the static setCurrentPlaylist, not as an intent
     * extra, so that call must happen before startService.
     */
    private void saveRemotePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.action.SAVE", null, 
                this, Podcast39493_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39493_playlist.json");
        Podcast39493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    //*********************************************************************
    //* Create the PendingIntent that will start the audio service and play
    //* the track at the requested index.
    //*********************************************************************
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // Flags 0 create or reuse a PendingIntent. Android matches PendingIntents by intent
        // action, data and component plus request code, not by extras, so callers pass a fresh
        // RequestCodes.next() value to keep each track index and title separate.
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, index, title), 0);
        return pendingIntent;
    }

    //*********************************************************************
    //* Create the Intent that will start the audio service and play
    //* the track at the requested index.
    //*********************************************************************
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {

        // Builds a PLAY intent for AudioService with the track index, player type 2, the playlist
        // id when there is one, and the manager's action prefix.
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if ( playlist != null ) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39493_PlaylistManager.getActionPrefix());
        // The title extra is left out when it is null or empty.
        if ( title != null && !title.isEmpty() ) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast39493_PlaylistManager.createLoadIntent(context, "Podcast39493_playlist.json");
        // Nested PendingIntent that starts the manager's load of the saved playlist file. It gets
        // its own request code so it does not replace another pending load intent.
        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), 
                playlistLoadIntent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
        return playIntent;
    }

    //*********************************************************************
    //* Get a string describing a track: "title (album, artist, date) uri"
    //*********************************************************************
    private String describeListening(AudioItem item) {
        // Builds "title (album, artist, date) uri" and formats it with R.string.listening_to.
        // Missing parts are skipped along with their commas. For example, title "Ep", no album,
        // artist "A" and a date gives "Ep (A, <formatted date>) uri". With no title the text is
        // just the uri, and with no title or uri it is an empty argument.
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parentheses are added only when at least one of album, artist or date is
                // present. Otherwise the result is "title uri".
                if ( hasAlbum || hasArtist || hasDate ) {
                    title += " (";
                    if ( hasAlbum) {
                        title += album;
                        if ( hasArtist) {
                            title += ", " + artist;
                        }
                        if ( hasDate ) {
                            // Dates go through DateParser and are shown by DateUtils as an
                            // abbreviated date with no time.
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if ( hasArtist ){
                        title += artist;
                        if ( hasDate ) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if ( hasDate ){
                        Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // In this branch the title is never empty, so a space always separates the
                // description from the uri.
                if ( title.length() > 0 ){
                    title += " ";
                }
                title += item.uri;
                text = title;
            } else {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    //*********************************************************************
    //* Load the current playlist
    //*
    //* The service will broadcast PLAYLIST_LOADED with an up-to-date playlist
    //* if one is available. Otherwise the service will broadcast PLAYLIST_NOT_LOADED
    //* and then this activity will expand the playlist.
    //*
    //* Use a set maximum age so that some playlists will not have to be updated.
    //*********************************************************************
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMilliSecs.
        // onCreate passes one day normally and 0 while the track-info dialog is being restored,
        // and onRestart passes one day. The result comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.action.LOAD", null, this, Podcast39493_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast39493_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    
    //*********************************************************************
    //* Ask the user to confirm, and call YES or NO as appropriate
    //*********************************************************************
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okCancelListener,
            DialogInterface.OnCancelListener onCancelListener
            ) {
        
        // One listener handles both buttons and tells them apart by the `which` argument. The
        // cancel listener covers back-press and outside taps, which trigger neither button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, okCancelListener)
        .setNegativeButton(android.R.string.cancel, okCancelListener)
        .setOnCancelListener(onCancelListener)
        .create();
        alertDialog.show();
    }
    
    //-----------------------------------------------------------------
    private void startTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {

        // The task and pending item are cleared at once so a later cancel or onDestroy has nothing
        // left to cancel. The dialog work is posted to the handler so it runs on the handler's
        // thread whichever thread calls the listener.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        //Cancel the dialog showing "Getting track information" 
        if ( handler != null ) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The order matters. The progress dialog is removed first, the fields are
                    // filled and the scroll reset, and showingTrackInfo is set before showDialog,
                    // because onPrepareDialog leaves the info dialog empty while that flag is
                    // false.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isChangedHtml(item.uri);
                }
            });
        }
    }

    //-----------------------------------------------------------------
    //Fill the track info fields from the item and the stream metadata
    //-----------------------------------------------------------------
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        // TrackInfo2.empty() is compared by reference and treated like null. With real metadata
        // the title becomes the item title, two line breaks, then the song title (or just the item
        // title if the song title is empty). The status block lists online state, current and
        // unique listeners, peak, maximum and bitrate, one per line.
        if ( trackInfo != null && trackInfo != TrackInfo2.empty() ) {
            String line = System.getProperty("line.separator");
            if ( trackInfo.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            int statusResId = trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            sb.append(getString(statusResId));
            sb.append(line);
            sb.append(getString(R.string.metadata_current_listeners, 
                    trackInfo.currentListeners, 
                    trackInfo.uniqueListeners));
            sb.append(line);
            sb.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            sb.append(line);
            sb.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            sb.append(line);
            sb.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast; 
        // Artist, album and year are always cleared, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //*********************************************************************
    //* Compare the uri with the last one retrieved
    //*********************************************************************
    private boolean isChangedHtml(String uri) {
        // True for any non-null uri that differs from lastBad7Html. While lastBad7Html is null,
        // every non-null uri counts as changed. A null uri always gives false.
        return uri != null && !uri.equals(lastBad7Html);
    }

    //*********************************************************************
    //* Is there a local file for this cache entry?
    //*********************************************************************
    private boolean hasCachedFile(String localFile) {
        // The field is copied to a local first because CacheStatusTask calls this from a
        // background thread while onStop may set the field to null. A null or empty file name
        // gives false without touching the disk.
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && localFile != null && localFile.length() > 0
                && new File(audioCacheService.getFilePath(localFile)).exists();
    }
    
    //*********************************************************************
    //* Set ringtone (with permission check)
    //*********************************************************************
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
        // The pending request is stored first because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult all read it later instead of these
        // parameters.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        // Without WRITE_EXTERNAL_STORAGE, the user first gets a rationale dialog if the platform
        // asks for one, and is otherwise asked directly. Either way the result arrives in
        // onRequestPermissionsResult under the same request code.
        if ( permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch ( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissionRequest = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // Uses pendingRequestCode, not the parameter, so the request
                                    // carries whatever code is still pending when the user
                                    // confirms.
                                    ActivityCompat.requestPermissions(Podcast39493.this, permissionRequest, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Permission is already granted, so the sound is set at once and the pending request
            // is cleared. Any request code other than the three known ones does nothing.
            switch ( requestCode ) {
                case REQUEST_RINGTONE:
                    setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case REQUEST_ALARM:
                    setRingtoneFromItem( itemIndex, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //*********************************************************************
    private void setStatus(String message) {
        // Stores the text for the bundle and shows it in the title view. onStop sets the cached
        // view to null, so it is looked up again here.
        statusText = message;
        //Update the current track name
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText(message);
        }
    }

    //*********************************************************************
    //* Hand the playlist to the audio service, keeping the service's
    //* current track selected where possible
    //*********************************************************************
    private void updateServicePlaylist(Playlist localPlaylist) {
        // Gives the audio service the new playlist while keeping its current track selected. If
        // the service holds a different playlist (isSamePlaylist false), this returns without
        // changing the service, so that playback is left alone. If the service has no playlist,
        // the new one is handed over directly.
        if ( audioService != null && localPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // The index only needs realigning when the service's playlist does not match the
                // playlist field.
                if ( !servicePlaylist.matches((Object) playlist) ) {
                    if ( !servicePlaylist.isSamePlaylist(localPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    //Has the playlist changed at the current index?
                    if ( index == -1 || !AudioItem.areSame(localPlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        //The current item may have moved from its original index
                        AudioItem item = audioService.getCurrentItem();
                        if ( item != null ) {
                            index = localPlaylist.indexOf(item);
                            if ( index == -1 ) {
                                index = localPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if ( localPlaylist.isValidIndex(index) ) {
                        localPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied from the service so the context menu's Play, Pause and
                // Stop choices, which read playlist.playbackState, reflect what is actually
                // playing.
                localPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 2;
        }
    }
    
    //*********************************************************************
    //* Request permission to write settings and set ringtone
    //*********************************************************************
    private void requestWriteSettings(int requestCode, int track) {
        // On Android M and later, a ringtone can be set only after the user grants write-settings
        // access in system settings. The pending request is stored so onActivityResult can resume
        // it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch ( which ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Take the user to the settings app
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
        },
        new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            
        });

    }

    //*********************************************************************
    //* Set the track at the index as a ringtone, notification or alarm sound
    //*********************************************************************
    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks run in this order: external storage, a playlist, a valid index, not a live
        // stream, and (for ringtones only) telephony. The first failure shows a toast and stops.
        // Notification and alarm sounds are allowed on devices with no phone.
        if ( !isExternalStorageMounted() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if ( playlist == null ) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if ( item == null ) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if ( item.type.isLiveStream() ) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The work is done by SetRingtoneService, which gets the item, the playlist folder and the
        // ringtone type. Its results arrive at SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    //*********************************************************************
    private String ringtoneTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names and throws
        // IllegalArgumentException for any other value. Callers pass only those three constants.
        int resId;
        switch ( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    //*********************************************************************
    //* Start playing the track at the index
    //*********************************************************************
    private void playTrackAt(int index) {
        // Sets the playlist's current index first so the service sees the right track when it
        // receives the playlist. The item is taken from the adapter, so nothing plays until
        // refreshList has installed one.
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if ( adapter != null ) {
            item = (AudioItem)adapter.getItem(index);
        } else {
            item = null;
        }
        // Without a bound service only the current index changes. With one, the service gets this
        // playlist and is marked active before the play intent is sent.
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if ( audioCacheService != null ) {
                //Resume from the saved position
                int position = audioCacheService.getProgress(item.uri);
                if ( position >= 0 ) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Setting the cached title view to null forces setStatus to look it up again. The
            // service is bound only if it is not bound already. serviceStarted is set first so
            // onStart will not issue a second bind.
            trackTitleView = null;
            if ( !serviceBound ) {
                serviceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    //*********************************************************************
    //* Ask the playlist manager to expand the playlist from the track list
    //*********************************************************************
    private void expandPlaylistFromTrackList() {
        // Builds the empty shape of the playlist (path, manual source, sequential shuffle, repeat
        // off, item class) and passes it to the manager through the static setCurrentPlaylist. The
        // intent then names the four resource arrays the tracks come from.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39493_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast39493/podcast_playlist_407387_214224_39493";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493_Episode";
        Podcast39493_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39493_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39493_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39493_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39493_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39493_playlist.json");
        // The manager is asked to save after expanding. That is why the PLAYLIST_EXPANDED handler
        // does not call saveRemotePlaylist, unlike PLAYLIST_LOADED.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        startProgress();
    }

    //*********************************************************************
    //* Receives the results of setting a ringtone
    //*********************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both recognised actions are accepted without any change to the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                //Nothing to update
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action) ) {
                //Nothing to report
            }
        }
    }    

    //*********************************************************************
    //* A broadcast receiver that will monitor activity by the Audio Cache Service.
    //*********************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioCacheService broadcasts. Most of them only redraw the list, since each
            // row reads its download state from the cache attached to the adapter.
            String action = intent.getAction();

            //Track status changed
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            //Downloaded or already in the cache
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            //Audio cache item deleted
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The deletion toast appears only when the deleted uri belongs to this playlist,
                // because the cache is shared with other playlists.
                if ( fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1 ) {
                    Toast.makeText(Podcast39493.this, 
                            R.string.downloaded_file_deleted, 
                            Toast.LENGTH_LONG).show();
                }
            //Audio cache items have been loaded from a local file.
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Reacts only to the two cache files selected and merged in onStart and in the
                // cache connection. After a load, the track statuses are reconciled again and the
                // list is redrawn.
                if ( filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39493_cache.dat")) ) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null ) {
                        cacheStatusTask.execute();
                    }
                    
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            //Download was cancelled
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            //Error downloading
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Download errors are shown only when the message is non-empty.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ( message != null && message.length() > 0 ) {
                    Toast.makeText(Podcast39493.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    //*********************************************************************
    //* A broadcast receiver that will monitor activity by the Audio Service
    //*********************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles AudioService broadcasts. Every message is dropped unless the service holds
            // this activity's playlist, so broadcasts about another playlist cannot move this
            // screen's progress bar or status.
            String action = intent.getAction();

            //Ignore all messages if the current playlist is not playing
            if (!isCurrentPlaylistPlaying() ) {
                return;
            }

            //The service has assumed a new state e.g. music has started playing.
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);

                // A state change only triggers a redraw, because rows draw their playing state
                // from the playlist and cache.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            //The elapsed playing time has changed
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                if ( progressBar != null ) {
                    // The new position comes in SEEK_POSITION (default 0) and updates both the bar
                    // and the time text.
                    int progress = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    setTimeText( TimeFormatter.format(progress) );
                }
                
            //Now playing text changed
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Not needed
                
            //Track changed
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action) ) {
                // Service errors replace the track title text through setStatus, which also keeps
                // them for recreation.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if ( message != null ) {
                    setStatus(message);
                }
            }
        }    

    }

    //*********************************************************************
    //* A broadcast receiver that will monitor activity by the Playlist Manager
    //*********************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handles Playlist manager broadcasts. LOADED and EXPANDED both install the new
            // playlist, while NOT_LOADED switches to expanding from the resource arrays.
            String action = intent.getAction();

            //The playlist was loaded from remote data.
            boolean reloadWhilePlaying = false;
            if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old playlist. True when the service has no playlist or holds this
                // same one.
                reloadWhilePlaying = audioService != null 
                        && (audioService.getPlaylist() == null 
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot. Repeat is always reset
                // to OFF and shuffle set from getShuffleMode.
                Playlist newPlaylist = Podcast39493_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    //Update audio service if there is one
                    updateServicePlaylist(playlist);

                    refreshList();
                    
                    saveRemotePlaylist();
                    
                    if ( reloadWhilePlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    
                    supportInvalidateOptionsMenu();
                }
                
            //The playlist wasn't loaded, so expand it from the track list
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylistFromTrackList();
                
            //The playlist was expanded
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, which the expand request already
                // asked the manager to do.
                reloadWhilePlaying = audioService != null 
                        && (audioService.getPlaylist() == null 
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39493_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    //Update audio service if there is one
                    updateServicePlaylist(playlist);

                    refreshList();
                    
                    if ( reloadWhilePlaying ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
    
                    supportInvalidateOptionsMenu();
                }
                
                // Runs even when the manager returned no playlist, so the refresh indicator never
                // stays spinning after an expansion.
                stopProgress();
                
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            
            } else if ( "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if ( statusText != null ) {
                    // Enum.valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything: it stops the
                    // refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch ( status ) {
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

    /**
     * Creates the adapter on first use (this activity is its click, context-menu and cache
     * listener) or updates the existing one, restores the scroll position, and then handles
     * auto-play.
     */
    private void refreshList() {

        if ( recyclerView == null ) {
            return;
        }
        
        if ( recyclerView.getAdapter() == null ) {
            // The cache service may still be null here. The cache connection attaches it to this
            // adapter later.
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, this.playlist, audioCacheService, R.layout.podcast_list_row_podcast39493);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(playlist);
                if ( audioCacheService != null ) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        
        restoreScrollPosition();

        //Automatically start playing the requested track or the first track
        if ( playlist != null && audioService != null ) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist. If it is paused on this same playlist, the user's paused track is left
            // alone. autoPlayTrack is cleared either way so it is used at most once.
            if ( autoPlayTrack >= 0 ) {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame);
                if ( autoPlay ) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no requested track, track 0 plays only when autoPlayFirst is set. onCreate
                // sets it to false, so by default nothing starts.
                if ( !autoPlayFirst ) {
                    return;
                }
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean autoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame);
                if ( autoPlay ) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }
    
    /**
     * Yields SEQUENTIAL, which is used for every playlist built or loaded by this activity.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void restoreScrollPosition() {
        // getPreferences is private to this activity. With nothing saved the index defaults to 0,
        // the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveScrollPosition() {
        if ( layoutManager != null ) {
            // The first fully visible row is saved. NO_POSITION, for example with an empty list or
            // only partly visible rows, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor e = prefs.edit();
                if ( e != null ) {
                    e.putInt(KEY_LIST_INDEX, index);
                    if ( playlist != null ) {
                        // Besides the scroll index, this also records the playback state name and
                        // current track index. commit writes synchronously, so the values are on
                        // disk before onPause returns.
                        e.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        e.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }
    
    //*********************************************************************
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds the same playlist, whether or not it is actually playing
        // at the moment.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    
    //******************************************************************
    private boolean canWriteSettings() {
        // Before Android M, write-settings access comes with installation, so only M and later
        // need Settings.System.canWrite.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) { 
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    
    //-----------------------------------------------------------------
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on a
        // device with no phone radio, returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    //-----------------------------------------------------------------
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //-----------------------------------------------------------------
    //Repeat mode
    //-----------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service and to the playlist, and stores its enum name under
        // REPEAT_MODE in a named preferences file. The toast appears only for a non-empty message,
        // so options-menu changes, which pass null, are silent.
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    //-----------------------------------------------------------------
    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if ( index < 0 ) {
            return;
        }

        // Opens the episode screen for this index with CLEAR_TOP. The playlist goes through the
        // manager's static slot, and the launch goes through AdLoader.showInterstitial, which is
        // given an IntentLauncher.
        Intent intent = new Intent(this, Podcast39493_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        
        Podcast39493_PlaylistManager.setCurrentPlaylist(playlist);
        
        AdLoader.showInterstitial( this, new IntentLauncher(this, intent) );
    }
    
    //-----------------------------------------------------------------
    @Override
    protected void onPositionChanged(int prevTrackIndex, int currTrackIndex) {
        // Keeps the last real index. A -1 previous index does not overwrite it.
        if ( prevTrackIndex != -1 ) {
            savedTrackIndex = prevTrackIndex;
        }
    }
    
    //-----------------------------------------------------------------
    //Context menu for a specific item
    //-----------------------------------------------------------------
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int index) {
        // Builds the per-track menu. Every entry uses the track index as its item id for
        // onContextItemSelected. If the cache service is not bound (before binding or after
        // onStop), only Share can appear.
        if ( playlist == null || !playlist.isValidIndex(index) ) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        if ( item != null ) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if ( audioCacheService != null  ) {
            // First branch: remote, downloadable tracks with no local copy. These get download,
            // cancel, stream, pause, stop and rewind options. Everything else (local files, cached
            // tracks, non-downloadable items) falls to the simpler play branch.
            if ( item != null && item.isDownloadable() 
                    && !item.isLocalFile()
                    && !audioCacheService.hasLocalFile(item.uri)) {

                if ( showDownloadOptions ) {
                    String uri = item.uri;
                    CacheItem.CacheStatus status;
                    // Downloading is offered unless the track is already queued, downloading,
                    // downloaded or playing. For example, NONE offers both Download and
                    // Download-and-play, while STREAMING offers only Download, because of the
                    // check below.
                    boolean canDownload = audioCacheService != null 
                            && (status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                
                    if ( canDownload ){
                        //Download the entire file and then play it
                        if ( audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(GROUP_PLAYER_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        }
                        //Just download in the background
                        menu.add(GROUP_PLAYER_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                }

                String uri = item.uri;
                // Cancel appears only while the status is DOWNLOADING.
                boolean canCancelDownload = audioCacheService != null 
                        && audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                if ( canCancelDownload ) {
                    menu.add(GROUP_PLAYER_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                }
                
                //Stream using the media player
                String itemUri = item.uri;
                CacheItem.CacheStatus cacheStatus;
                // Streaming is offered unless the track is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = audioCacheService != null 
                        && (cacheStatus = audioCacheService.getStatus(itemUri)) != CacheItem.CacheStatus.STREAMING 
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                        && cacheStatus != CacheItem.CacheStatus.PLAYING;
                if ( canStream){
                    menu.add(GROUP_PLAYER_STREAM, index, 0, R.string.audio_context_menu_stream);
                }

                // A track counts as active only when the service holds this playlist and this
                // index is current. Pause needs it to be playing, and Stop needs it to be playing
                // or paused.
                boolean isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if ( isActiveTrack && audioService.isPlaying() ) {
                    menu.add(GROUP_PLAYER_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }
                if ( isActiveTrack && (audioService.isPlaying() || audioService.isPaused()) ) {
                    menu.add(GROUP_PLAYER_STOP, index, 0, R.string.audio_context_menu_stop);
                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add(GROUP_PLAYER_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if ( audioCacheService.getProgress(item.uri) > 0 ) {
                    menu.add(GROUP_PLAYER_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }

            } else {
                //Play with the media player
                boolean isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                // This branch uses the playlist's own playbackState, which updateServicePlaylist
                // copies from the service, instead of asking the service. Play is offered unless
                // this is the active track and it is Playing.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if ( !isActiveTrack || playbackState != AudioService.PlaybackState.Playing ) {
                    menu.add(GROUP_PLAYER_PLAY, index, 0, R.string.audio_context_menu_play);
                }
                if ( isActiveTrack ) {
                    //Pause
                    if ( playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing ) {
                        menu.add(GROUP_PLAYER_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    //Stop
                    if ( playbackState != AudioService.PlaybackState.Stopped ) {
                        menu.add(GROUP_PLAYER_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    if ( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add(GROUP_PLAYER_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else if ( audioCacheService.getProgress(item.uri) > 0 ) {
                    menu.add(GROUP_PLAYER_REWIND, index, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache has a local file for the uri.
                if ( item != null && audioCacheService.hasLocalFile(item.uri) ) {
                    menu.add(GROUP_PLAYER_DELETE, index, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added whenever canShare is set, even when the cache service is not bound.
        if ( canShare) {
            //Share
            menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    
    }

    //-----------------------------------------------------------------
    @Override
    protected boolean isHomeActivity() {
        return false;
    }

    //-----------------------------------------------------------------
    @Override
    public String[] getActivityClasses() {
        // The activity class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    //-----------------------------------------------------------------
    @Override
    protected String getActivityType() {
        return "Podcast";
    }
    //-----------------------------------------------------------------
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Podcast39493_activity_title);
    }
    //-----------------------------------------------------------------
    @Override
    protected boolean shouldShowAds() {
        // Delegates to the static gate with the key "none".
        return promptHelper.isAllowed(this, "none");
    }
    //-----------------------------------------------------------------
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }
    //-----------------------------------------------------------------
    @Override
    public void loadAds(){
        // The base class loads its ads first, then the banner is placed in contentAdLayout.
        super.loadAds();
        AdLoader.loadBanner( this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    //-----------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access was granted and a request is still
        // pending, it re-enters setRingtoneWithPermission, which now moves on to the
        // storage-permission step. Otherwise the pending request is dropped. super always gets the
        // result too.
        switch ( requestCode ) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if ( canWriteSettings() ) {
                    if ( pendingRequestCode != -1 && pendingTrackIndex != -1 ) {
                       setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------------------------------------------
    @Override
    public void onBackPressed() { 
        super.onBackPressed();
    } 

    //-----------------------------------------------------------------
    @Override
    public void onClick(View view) {
        
        // Each player button works only once the service is bound. If not, the tap is silently
        // ignored, except for prev and next, which work on the playlist alone.
        if ( view == null ) {
            return;
        }
        
        int id = view.getId();
        
        //---------------------------------------------------------
        //The play button
        //---------------------------------------------------------
        if ( id == R.id.play ) {
            // Play hands over the playlist and asks for its current index, or 0 if there is no
            // playlist.
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);
                
                Analytics.logEvent( "Podcast", "Play", "Podcast39493");
            }

        //---------------------------------------------------------
        //The pause button
        //---------------------------------------------------------
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
    
        //---------------------------------------------------------
        //The stop button
        //---------------------------------------------------------
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
    
        //---------------------------------------------------------
        //The previous button
        //---------------------------------------------------------
        } else if ( id == R.id.prev ) {
            // Previous and next go through the service only when it holds this playlist. Otherwise
            // only the playlist's current index moves and the list is redrawn, and with no
            // playlist a toast is shown.
            if ( isCurrentPlaylistPlaying() ) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
    
        //---------------------------------------------------------
        //The next button
        //---------------------------------------------------------
        } else if ( id == R.id.next ) {
            if ( isCurrentPlaylistPlaying() ) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
    
        //---------------------------------------------------------
        //The shuffle mode indicator
        //---------------------------------------------------------
        } else if ( id == R.id.indicator_shuffle ) {
    
        //---------------------------------------------------------
        //The repeat mode indicator
        //---------------------------------------------------------
        } else if ( id == R.id.indicator_repeat ) {
            //Toggle
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast at each step. A
            // missing playlist is treated as OFF, so the first tap selects ONE_TRACK.
            switch ( repeatMode ) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }

    }

    //-----------------------------------------------------------------
    //A context menu item has been selected for a specific item
    //-----------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index. An id of -1 means the entry was not built by
        // onCreateItemContextMenu, so it goes to super.
        final int itemIndex = menuItem.getItemId();
        if ( itemIndex == -1 ) {
            return super.onContextItemSelected(menuItem);
        }
        
        int menuOption = menuItem.getGroupId();
        //Set when playback was started, so that it can be tracked
        boolean startedPlaying = false;
        
        switch ( menuOption ) {

            //---------------------------------------------
            //Set ringtone
            //---------------------------------------------
            case GROUP_RINGTONE: {
                // Each sound case needs its capability flag. If write-settings access is already
                // granted it goes straight to the storage-permission step, and otherwise the user
                // is sent to system settings first.
                if ( canSetRingtone ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(REQUEST_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE, itemIndex);
                    }
                }
                break;
            }

            //---------------------------------------------
            //Set notification sound
            //---------------------------------------------
            case GROUP_NOTIFICATION: {
                if ( canSetNotification ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION, itemIndex);
                    }
                }
                break;
            }

            //---------------------------------------------
            //Set alarm sound
            //---------------------------------------------
            case GROUP_ALARM: {
                if ( canSetAlarm ) {
                    if ( canWriteSettings() ) {
                        setRingtoneWithPermission(REQUEST_ALARM, itemIndex);
                    } else {
                        requestWriteSettings(REQUEST_ALARM, itemIndex);
                    }
                }
                break;
            }
            
            //---------------------------------------------------------
            //Show track information
            //---------------------------------------------------------
            case GROUP_PLAYER_TRACK_INFO:
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ( item != null ) {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // gettingTrackInfoItem to decide which fetch to start.
                        gettingTrackInfoItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            
            //---------------------------------------------
            //Send share info to another app
            //---------------------------------------------
            case GROUP_SHARE: {
                if ( canShare ) {
                    if ( playlist != null ) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if ( item != null ) {
                            // If the description somehow comes out empty, the app name is shared
                            // in the same listening_to format instead.
                            String text = describeListening(item);
                            if ( text.length() == 0 ) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
                            }
                            
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            //-----------------------------------------------------
            //Player: stream, or play with the normal audio service
            //-----------------------------------------------------
            case GROUP_PLAYER_STREAM:
            // Stream and Play take the same path. The service decides how to get the audio.
            case GROUP_PLAYER_PLAY: {
                playTrackAt(itemIndex);
                startedPlaying = true;
                break;
            }

            //-----------------------------------------------------
            //Download and play as soon as the track is fully downloaded
            //-----------------------------------------------------
            case GROUP_PLAYER_DOWNLOAD_AND_PLAY: {
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                        // A fresh request code gives this track its own PendingIntent (see
                        // createPlayPendingIntent), so playback starts after the download. If the
                        // cache service is bound it is called directly, and otherwise a DOWNLOAD
                        // intent starting the service carries the autoplay flag and intent.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayPendingIntent = createPlayPendingIntent(this, playlist, itemIndex, item.title, requestCode);
                        if ( autoPlayPendingIntent != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.startDownloadWithAutoplay(item.uri, false, true, autoPlayPendingIntent);
                            } else {
                                final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            startedPlaying = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                }

                break;
            }

            //---------------------------------------------
            //Download
            //---------------------------------------------
            case GROUP_PLAYER_DOWNLOAD: {
                if ( playlist != null ) {
                    AudioItem item = playlist.getItem(itemIndex);
                    // Live streams and non-downloadable items are skipped without a message. As
                    // with download-and-play, the request goes to the bound service or to a
                    // started one.
                    if ( item != null && item.isDownloadable() && !item.type.isLiveStream() ) {
                        if ( audioCacheService == null ) {
                            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(item.uri, false);
                        }
                    }
                }
                break;
            }

            //---------------------------------------------
            //Cancel download
            //---------------------------------------------
            case GROUP_PLAYER_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service. Without it nothing happens.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if ( item != null ) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            //---------------------------------------------
            //Pause the currently playing audio track
            //---------------------------------------------
            case GROUP_PLAYER_PAUSE: {
                // Whether this is the current track is checked again at selection time, because
                // playback may have moved on since the menu was built.
                boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                if ( isCurrentTrack ) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            //---------------------------------------------
            //Stop the currently playing audio track
            //---------------------------------------------
            case GROUP_PLAYER_STOP: {
                boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                if ( isCurrentTrack ) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            //---------------------------------------------
            //Rewind
            //---------------------------------------------
            case GROUP_PLAYER_REWIND: {
                boolean didRewind = false;
                if ( audioService != null && playlist != null ) {
                    // For the current track, the service seeks to 0 and the saved position is
                    // cleared. For any other track only the saved position is cleared. Both paths
                    // need a bound service and a playlist, and only a rewind that happened redraws
                    // the list.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);

                    //If the selected track is the current track, use the audio service
                    if ( isCurrentTrack ) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if ( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        didRewind = true;
                    //Only reset the track time, not the playing service
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        didRewind = true;
                    }
                    if ( didRewind ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            //---------------------------------------------
            //Delete an audio cache file
            //---------------------------------------------
            case GROUP_PLAYER_DELETE: {
                // As with downloads, deletion is sent to the bound cache service or, if it is not
                // bound, to a started one.
                if ( playlist != null ) {
                    final AudioItem item = playlist.getItem(itemIndex);
                    if ( item != null ) {
                        if ( audioCacheService == null ) {
                            final Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            }
            default: return super.onContextItemSelected(menuItem);
        }

        if ( startedPlaying ) {
            Analytics.logEvent( "Podcast", "Play", "Podcast39493");
        }
        return true;
    }

    //-----------------------------------------------------------------
    //Activity Lifecycle
    //-----------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The recycler view and its layout manager are set up before the playlist arrives, so
        // refreshList can always find them.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setActivityTitle( R.string.Podcast39493_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Is the track info dialog being shown or its data being fetched?
        boolean trackInfoPending;
        // A pending fetch (a saved gettingTrackInfoItem) counts as track info in progress just
        // like a showing dialog. The restored status text is shown again at once.
        if ( savedInstanceState != null ) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if ( gettingTrackInfoItem != null ) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if ( statusText != null ) {
                setStatus(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = getIntent();
        if ( launchIntent != null ) {
            // A launch-time auto-play request. It is used once the playlist and service are both
            // available.
            autoPlayTrack = launchIntent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        
        // If the manager is already loading or expanding, a new request is not sent, and its
        // broadcast will deliver the playlist. Otherwise expandable playlists are loaded from the
        // saved file, and non-expandable ones are built from the resource arrays right here.
        if ( !Podcast39493_PlaylistManager.isLoadingOrExpanding(this) ) {
            //See if the service can load a previously expanded playlist file
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39493_track_types, R.array.Podcast39493_track_files);
            //Is remote playlist loading supported?
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // The maximum age is one day normally and 0 while the track-info dialog is being
                // restored.
                long maxAgeMilliSecs = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast39493/podcast_playlist_407387_214224_39493";
                // fromResources fills the tracks from the four resource arrays, and the same
                // settings as expandPlaylistFromTrackList are applied before the playlist is
                // built.
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Podcast39493_track_files, R.array.Podcast39493_track_titles, R.array.Podcast39493_track_descriptions, R.array.Podcast39493_track_types);
                trackBuilder.source = Playlist.PlaylistSource.MANUAL;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493_Episode";
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a manager run, expandability is worked out here. After
            // recreation the restored flags are kept. The refresh indicator is shown if an
            // expansion is running.
            if ( savedInstanceState == null ) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39493_track_types, R.array.Podcast39493_track_files);
            }
            if ( Podcast39493_PlaylistManager.isExpanding(this) ) {
                startProgress();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner( this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            displayRotation = display.getRotation();
        }
    }

    //-----------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The framework keeps each one until removeDialog, and
        // onPrepareDialog runs before every show.
        Dialog dialog;
        switch ( id ) {
            
            //Track information
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // rebuilt after the next recreation.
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
            }
            
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling works only while a fetch is running. removeDialog discards
                        // the managed dialog, so the next showDialog creates a new one.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    
                });
                break;
            }
            
        //Default handler
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
            
        }
        return dialog;
    }

    //-----------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        //Listen / share
        if ( showShareAction ) {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for expandable playlists and stored so startProgress can
        // expand it. A progress start requested earlier is applied now that the item exists.
        if ( refreshNeeded ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            //Start the progress indicator if necessary
            if ( progressRunning ) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    //-----------------------------------------------------------------
    @Override
    public void onDestroy() {

        //Cancel track info download, if required
        if ( trackInfoTask != null ) {
            // Cancelling the fetch and clearing the pending item stops a late result from showing
            // a dialog on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    //-----------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {

            //----------------------------------------------------------------------------
            //Refresh the current Podcast collection
            //----------------------------------------------------------------------------
            case R.id.refresh: {
                // The scroll position is saved first because refreshList restores it when the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylistFromTrackList();
                Analytics.logEvent( "Podcast", "Refresh", "Podcast39493");
                break;
            }
    
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
    
            //Listen / share
            case R.id.share: {
                String text = "";
                // While the service is active, the share text is its now-playing text, unless that
                // is the no_track string, followed by the current item's uri. Otherwise the
                // playlist's current item is described. With neither, the app name is used.
                if ( audioService != null && audioService.isActive() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals( getString(R.string.no_track) )) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    //Add URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null ) {
                        if ( text.length() > 0 ) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1 ) {
                    text = describeListening(playlist.getCurrentItem());
                }
                if ( text.length() == 0 ) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleRes));
                }
                
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            
            //---------------------------------
            //Open the current track
            //---------------------------------
            case R.id.goto_current_track: {
                if ( playlist != null && audioService != null ) {
                    //Is the current playlist playing?
                    boolean isCurrentPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    //What is the index of the current track? Could be -1!
                    int currentIndex = playlist.getCurrentIndex();
                    // Opens the episode screen only when the service holds this playlist and a
                    // track is current. The break inside the check skips the no-current-track
                    // toast.
                    if ( isCurrentPlaylistActive && currentIndex != -1 ) {
                        intent = new Intent(this, Podcast39493_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39493_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intentStop);
                }
                break;
            }
            
            // The shuffle items are not handled here and go to super.
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }    
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items pass a null message, so no toast appears. Without a playlist
                // they go to super.
                if ( playlist != null ) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if ( playlist != null ) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if ( playlist != null ) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position in onPause keeps it even if the process is stopped
        // afterwards.
        saveScrollPosition();
        configChanging = false;
    }

    //-----------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each show of a managed dialog. For the info dialog it fills the view, and
        // for the progress dialog it starts the fetch. This also runs when the framework rebuilds
        // a dialog after recreation.
        super.onPrepareDialog(id, dialog);
        
        switch ( id ) {
            
            //Track information
            case DIALOG_TRACK_INFO: {
                // A dialog the user already closed, or one whose view was never inflated, is left
                // as it is.
                if ( !showingTrackInfo ) {
                    return;
                }
                if ( trackInfoView == null ) {
                    return;
                }
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( titleText != null ) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) follows the same
                // rule: its heading, divider and text are visible only when the text is non-empty,
                // and are GONE otherwise.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                //Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( albumText != null ) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                //Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( yearText != null ) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                //Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                //Description
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descHeading != null ) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if ( descLine != null ) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if ( descText != null ) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        //Scroll to the last Y position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( descHeading != null ) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if ( descLine != null ) {
                        descLine.setVisibility(View.GONE);
                    }
                    if ( descText != null ) {
                        descText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem item = gettingTrackInfoItem;
                // With no item (for example a cancelled fetch restored by the framework), the
                // dialog is removed in a posted runnable rather than during its own prepare call.
                if ( item == null ) {
                    //Nothing to fetch: close the progress dialog
                    if ( handler != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    return;
                }
                // Live streams fetch stream metadata only when the uri differs from lastBad7Html.
                // Otherwise the dialog opens at once with empty metadata.
                if ( item.type.isLiveStream() ) {
                    if ( isChangedHtml(item.uri) ) {
                        //Fetch the stream metadata
                        gettingTrackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                startTrackInfo(item, trackInfo);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    startTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        startTrackInfo(item, trackInfo);
                    }
                };
                // Bundled assets are opened relative to the playlist folder. For example, folder
                // "f" and uri "t.mp3" open "f/t.mp3", while an empty or null folder uses the uri
                // as it is.
                if ( item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        //Assets are opened relative to the playlist folder
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        task.execute(getAssets().openFd(filename));
                    } catch (IOException ioe ) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if ( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is fetched from its uri by a RemoteInfoTask. All three tasks
                    // report through the same listener, which calls startTrackInfo.
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                break;
            }
        }
    }

    //-----------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);

        if ( gotoCurrentTrackMenuItem != null ) {
            // Goto-current-track is visible only when the service holds this playlist and it has a
            // current index.
            boolean enableGotoCurrentTrack = playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1;
            gotoCurrentTrackMenuItem.setVisible(enableGotoCurrentTrack);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    //If the permission is now granted, set the sound
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
            case REQUEST_RINGTONE: {
                // A request the user dismisses returns empty result arrays, which count as a
                // denial. Only a grant sets the sound, using the stored track index, and the
                // pending request is cleared in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. After an expansion they expand again from
        // the arrays, and after a save they load the saved file if it is at most a day old. Any
        // other status leaves the list as it is.
        if ( playlistExpandable ) {
            //Reload any new ads
            AdLoader.reset();
            
            PlaylistStatus playlistStatus = Podcast39493_PlaylistManager.readStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylistFromTrackList();
                return;
            }
            if ( playlistStatus == PlaylistStatus.SAVED ){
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
        
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        //Mark the activity as being recreated for a configuration change
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // The pending item is written only when present, so after recreation a missing key reads
        // back as null and no fetch resumes.
        super.onSaveInstanceState(outState);

        //Prepare to recreate the track info dialog on orientation change
        if ( gettingTrackInfoItem != null ) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBad7Html);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured from the live view only while the dialog is showing.
        // Otherwise the key is not written and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            //Track info dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    //-----------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();

        // The play mode preference is read again each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayMode(this);
        
        // The audio service is bound, not started, with a START action. Any later play intent
        // starts it with startService.
        if ( !serviceBound && !serviceStarted ) {
            serviceStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //Start the audio cache - only needed once
        if ( !audioCacheBound && !audioCacheStarted ) {
            audioCacheStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.audioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if ( audioCacheBound && audioCacheService != null ) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39493_cache.dat");
        }

        //Audio caching
        if ( audioCacheServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if ( audioCacheServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        
        //Audio service
        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        //Set ringtone
        if ( setRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        //Remote playlist
        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39493.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
    }

    //-----------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();

        //Save the playlist if it is expandable and not being saved or expanded
        if ( playlistExpandable && !Podcast39493_PlaylistManager.isSavingOrExpanding(this) ) {
            saveRemotePlaylist();
        }
        
        // The cache task is cancelled before the services are released, because it reads both of
        // them from a background thread.
        if ( this.cacheStatusTask != null ) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        
        // Both flags are cleared so the next onStart binds again.
        if ( serviceBound ) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        //Detach the cache from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ( adapter != null ) {
            adapter.setCache((CacheSnapshot) null);
        }

        //Save the audio cache - if requested
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if ( audioCacheBound ) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if ( audioCacheServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again on next use, and the refresh indicator is stopped.
        trackTitleView = null;
        progressBar = null;
        stopProgress();
    }
    
    //-----------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }
    
    //*********************************************************************
    //*
    //*    AudioCacheService 
    //*
    //*********************************************************************
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service is taken from the binder's serviceRef. It selects the shared cache and
            // merges this podcast's cache file, and LOADED broadcasts follow.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39493_cache.dat");

            // An audio service that holds this playlist is marked active once the cache is
            // available.
            if ( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) ) {
                audioService.setActive(true);
            }

            //Attach the cache to the playlist adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCache(audioCacheService);
            }
            
            //Now update the cache status of the tracks
            cacheStatusTask = new CacheStatusTask();
            if ( cacheStatusTask != null ) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On an unexpected disconnect the adapter stops using the cache.
            audioCacheBound = false;
            cacheStore = null;
            
            //Detach the cache from the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setCache((CacheSnapshot) null);
            }

        }
    };    

    //*********************************************************************
    //*
    //*    AudioService 
    //*
    //*********************************************************************
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service is taken from the binder's serviceRef. If no playlist has arrived yet,
            // this only updates the menu, and refreshList handles auto-play later.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            if ( playlist != null && audioService != null ) {
                Playlist currentPlaylist = audioService.getPlaylist();
                
                // If the service already holds this same, non-empty playlist, its object is
                // adopted so the activity and service share one current index and state. A
                // different non-empty playlist in the service is left alone. An empty or missing
                // one is replaced with this activity's playlist.
                if ( currentPlaylist != null && currentPlaylist.size() != 0 ) {
                    //Use the service's copy of the same playlist
                    if ( playlist.isSamePlaylist(currentPlaylist) ) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        
                        //Mark the current item in the UI
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    //Share the current playlist with the audioService (copy reference)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                //Now update the cache status of the tracks
                cacheStatusTask = new CacheStatusTask();
                if ( cacheStatusTask != null ) {
                    cacheStatusTask.execute();
                }
            
                //Automatically start playing the requested track or the first track
                if ( autoPlayTrack >= 0 ) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if ( autoPlayFirst ) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            
            // Rebuilds the options menu so goto-current-track reflects the new binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };    

    //*********************************************************************
    //* Bring the audio cache status of the playlist's tracks up to date
    //*********************************************************************
    final class CacheStatusTask extends AsyncTask {

        /**
         * Reconciles each track's cache entry with the files on disk and with the service's
         * playback. doInBackground returns whether any entry changed, and onPostExecute redraws
         * the list only then, and only if the task was not cancelled.
         */
        public CacheStatusTask() {
        }
        
        @Override
        protected void onPostExecute(Object result) {
            Boolean hasNotifyDataSetChanged = (Boolean)result;
            if ( !isCancelled() && hasNotifyDataSetChanged && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected Object doInBackground(Object[] params) {
            // The fields are read once at the start, because onStop may set them to null while
            // this runs.
            AudioCacheService audioCacheService = Podcast39493.this.audioCacheService;
            boolean hasNotifyDataSetChanged = false;
            
            if ( playlist != null && audioCacheService != null ) {
                // When external storage is unavailable, every cached file counts as missing, so
                // available entries become unavailable and downloaded ones fall back to NONE.
                boolean canUseLocal = StorageUtils.isExternalStorageAvailable();
                boolean restartDownloadAtStartup = StorageUtils.isDownloadAllowed();
                if ( audioService != null ) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentPlaylistItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    // The loop checks isCancelled on every pass so a cancel from onStop ends it
                    // early.
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if ( item == null ) {
                            continue;
                        }
                        
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentPlaylistItem);
                        if ( audioCacheService.isCached(uri) ) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // An entry marked available whose file is gone is marked unavailable.
                            // A DOWNLOADED entry that is not available becomes available if its
                            // file exists, and is reset to NONE if not. For example, an available
                            // entry for "x.mp3" after that file was deleted becomes unavailable,
                            // and the list is redrawn.
                            if ( cacheItem.available ) {
                                if ( !(canUseLocal && hasCachedFile(cacheItem.fileName)) ) {
                                    audioCacheService.setAvailable(uri , false);
                                    hasNotifyDataSetChanged = true;
                                }
                            } else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                if ( canUseLocal && hasCachedFile(cacheItem.fileName) ) {
                                    audioCacheService.setAvailable(uri , true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                hasNotifyDataSetChanged = true;
                            }
                            
                            CacheItem.CacheStatus status = cacheItem.status;
                            //Restart queued downloads
                            if ( restartDownloadAtStartup && status == CacheItem.CacheStatus.QUEUED ) {
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            //Items no longer playing are stopped
                            } else if ( (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isCurrentItem) ) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                hasNotifyDataSetChanged = true;
                            }
                        }
                            
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while it plays, depending on whether the service is streaming, and
                        // PAUSED while paused.
                        if ( isCurrentPlaylist && isCurrentItem ) {
                            if ( audioService.isPlaying() ) {
                                CacheItem.CacheStatus playingStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                audioCacheService.setStatus(uri, playingStatus);
                                hasNotifyDataSetChanged = true;
                            } else if ( audioService.isPaused() ) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                hasNotifyDataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only availability is reconciled. The continue
                    // statements skip entries that need no change, so the flag is set only when
                    // something changes.
                    int playlistSize = playlist.size();
                    for (int playlistIndex = 0; playlistIndex < playlistSize && !isCancelled(); playlistIndex++) {
                        AudioItem item = playlist.getItem(playlistIndex);
                        if ( item == null ) {
                            continue;
                        }
                        String uri = item.uri;
                        if ( audioCacheService.isCached(uri) ) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if ( cacheItem.available ) {
                                if ( canUseLocal && hasCachedFile(cacheItem.fileName) ) {
                                    continue;
                                }
                                audioCacheService.setAvailable(uri , false);
                            } else {
                                if ( cacheItem.status != CacheItem.CacheStatus.DOWNLOADED ) {
                                    continue;
                                }
                                if ( canUseLocal && hasCachedFile(cacheItem.fileName) ) {
                                    audioCacheService.setAvailable(uri , true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            hasNotifyDataSetChanged = true;
                        }
                    }
                }
            }
            
            return hasNotifyDataSetChanged;
        }
            
    }
}
