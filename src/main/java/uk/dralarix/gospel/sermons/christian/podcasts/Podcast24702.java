/*
 * Shows one podcast's episode list and drives playback and downloads for it through two bound
 * services: an audio service that plays the playlist and a cache service that downloads episodes
 * and tracks their status. The playlist is either built at once from resource arrays, or loaded or
 * expanded by the playlist manager service, which hands it back through a static slot and a local
 * broadcast picked up by PlaylistManagerReceiver. onStart binds both services and registers four
 * local broadcast receivers, and onStop undoes all of it, so service references are only usable
 * between those calls. List rows feed a context menu whose group id picks the action and whose
 * item id carries the track index. A background CacheSyncTask brings cache states in line with
 * storage and the player, and a two-dialog flow fetches and shows track information.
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
 * Activity that lists the episodes of a podcast, plays them through the audio service and manages their
 * downloads through the audio cache service.
 */
public class Podcast24702 extends AndromoActivity
        implements View.OnClickListener, EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {

    // Constants
    private static final String AUDIO_CLASS_PACKAGE = "uk.dralarix.gospel.sermons.christian.podcasts";
    /**
     * Copied into the static showDownloadOptions, which decides whether the context menu of a
     * remote, uncached episode offers the two download entries.
     */
    private static final boolean SHOW_DOWNLOAD_OPTIONS = true;
    private static final String TITLE_PART_1 = "Podcast";
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls:
     * DOWNLOADING_DIALOG is the indeterminate progress shown while track info is fetched, and
     * INFO_DIALOG shows the result.
     */
    private static final int INFO_DIALOG = 2;
    private static final int DOWNLOADING_DIALOG = 3;
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; passed as the maximum playlist age when a
     * fresh screen loads or the activity restarts, while a restored screen passes 0 instead.
     */
    private static final long REFRESH_AFTER_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * These three codes do double duty: they are stored in pendingPermissionType, used as the
     * requestCode of the storage permission request, and switched on in onRequestPermissionsResult
     * to pick the RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Keys in the activity's own getPreferences file, written by saveListPosition and read back
     * (the list index only) by restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Unlike the keys above, this one is written to the named preferences file opened in
     * setRepeatMode, not to the activity's own preferences.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_ACTION_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; renaming a value loses
     * that state across one recreation.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_TRACK_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
    private static final String STATE_START_REFRESH_ON_RESTORE = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Static, so a single gate is shared by every instance of this activity; shouldShowAds asks it
     * each time.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    private static boolean showDownloadOptions = SHOW_DOWNLOAD_OPTIONS;

    /**
     * Passed to AppUtils.getAppName to build the share text when no track description is
     * available.
     */
    int appIndex = -1;

    // Member variables
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleView;

    // play modes
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Last position reported through onPositionChanged; a -1 report leaves the previous value in
     * place.
     */
    private int seekPosition;

    /**
     * Created on first use and then reused, so each repeat-mode change updates the same Toast
     * instance.
     */
    private Toast toast = null;
    private int lastX = -536870913;
    private int lastY = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; CacheSyncTask also reads
     * it from its worker thread.
     */
    private AudioService audioService;
    private boolean serviceConnected = false;
    /**
     * True from the bindService call until onStop, so onStart does not issue a second bind while
     * the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * Non-null only between the cache connection callback and onStop, which sets it back to null
     * after unbinding.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Same role as serviceBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;
    /**
     * While these stay false, the ringtone, notification and alarm context-menu groups are
     * consumed without doing anything.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * showShare adds and handles the per-track Share context entry; showShareAction keeps the
     * share action in the toolbar with its icon, and otherwise removes it from the options menu.
     */
    private boolean showShare = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * Flipped on every blinkTimer tick; the time text takes the visibility that matches the value
     * before the flip.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the four
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity, so it posts to the thread that constructed the activity;
     * showTrackInfo and the dialog fetch path post their UI work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed either
     * by setupAdapter or by the audio connection callback, whichever finds both playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * The playlist is shared with the adapter, the audio service and the playlist manager's static
     * slot, and is replaced whenever the manager broadcasts a load or an expansion.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    /**
     * Only the most recently started sync task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * needRefreshAction keeps the refresh item in the options menu, startProgressWhenReady defers
     * the refresh progress until that item exists, and playlistExpandable marks a playlist that
     * goes through the manager's load, save and expand cycle.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Set true when the framework asks for a retained instance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh item was removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track-info dialog state, filled by fillTrackInfo, read by onPrepareDialog and carried
     * through the saved-instance bundle so an open dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a live stream's uri by isNewHtml; when they are equal, the info dialog skips
     * the download and shows empty info. Being volatile, a write on any thread is seen by the next
     * read on another.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to showStatus, saved so onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Episode whose info is being fetched; a non-null value restored from the bundle marks the
     * screen as recreated during a fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True only for a non-null value that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Asks the cache service to map the name to a path and checks that the file exists; returns
     * false while the service is unbound or the name is null or empty. CacheSyncTask calls it from
     * its worker thread.
     */
    private boolean isCachedFile(String uri) {
        boolean cached = false;
        // The field is read once into a local, so the check and the getFilePath call use the same
        // reference even if onStop sets the field to null in between.
        AudioCacheService service = audioCacheService;
        if (service != null && uri != null && uri.length() > 0) {
            File file = new File(service.getFilePath(uri));
            if (file.exists()) {
                cached = true;
            }
        }
        return cached;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Updates the seek bar and current time text with the current play position, if playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the service or the seek bar is gone, which is how onStop ends the
            // chain: it clears seekBar, and the next run stops reposting.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A -1 position is still passed to the seek bar, but the label shows 0:00
                    // instead of a formatted negative time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself one second later through the seek bar only while the service
                    // reports playing, so the loop stops by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE (after a rationale dialog
     * when the platform says one should be shown) or, when already granted, sets the sound at
     * once. A granted request comes back through onRequestPermissionsResult, which reads
     * pendingTrackIndex, so that field must be set before requesting.
     */
    private void checkStoragePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionType as the request code, so
                                        // onRequestPermissionsResult's switch picks the same sound
                                        // type that was asked for.
                                        ActivityCompat.requestPermissions(Podcast24702.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Both a declined dialog and any other button clear the
                                        // pending request so a later result cannot act on a stale
                                        // track.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: maps the request type onto the RingtoneManager type and
            // runs it now; a type outside the three codes does nothing but still clears the
            // pending state.
            switch (type) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the episode is not a live stream, then starts SetRingtoneService with the item, the
     * playlist's folder and the type. Each failed check ends in a toast instead of a service call;
     * the service answers with broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageAvailable()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the phone ringtone needs telephony; notification and alarm sounds
                        // are set on devices without a phone too, and hasPhone treats a missing
                        // TelephonyManager as having one.
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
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
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps one of the three RingtoneManager types to a display label; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeNameId);
    }

    /**
     * Looks up the time label lazily and writes into it only if the layout has one.
     */
    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    /**
     * Moves the playlist cursor to the track, takes the item from the adapter, and when the audio
     * service is bound hands it the playlist and starts the PLAY action for that index, binding
     * again if the connection is gone. Nothing plays when the adapter is missing, has no such
     * item, or the service is not yet bound.
     */
    private void playEpisode(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                Intent vaIntent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                vaIntent.putExtra(
                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                        trackIndex);
                if(audioCacheService != null){
                    // Resumes from the progress the cache service stored for this uri: for example
                    // 90000 is sent as SEEK_TO 90000, while a negative value sends no SEEK_TO
                    // extra.
                    int seekPosition = audioCacheService.getProgress(item.uri);
                    if (seekPosition >= 0) {
                        vaIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(vaIntent);
                // Cleared so showStatus looks the view up again.
                trackTitleView = null;
                // The service may have been unbound while audioService still holds a reference;
                // binding with the same intent restores the connection.
                if (!serviceConnected){
                    serviceBindRequested = true;
                    bindService(vaIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, stores it as the enum constant's name with
     * a synchronous commit, then optionally shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // A null or empty message suppresses the toast; the options-menu repeat entries pass null.
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds the "listening to" text for a track from its title, artist, album, date and uri.
     */
    private String describeTrack(AudioItem item) {
        // Builds "title (artist, album, date) uri" from the parts that are present and wraps it in
        // the listening_to string. For example title "Grace", album "Psalms" and a date give
        // "Grace (Psalms, <date>) <uri>"; with no title the text is just the uri, and with no
        // title and no uri it is empty.
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // The parenthesised part appears only when at least one of artist, album or date
                // is present; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // The date text is parsed with DateParser and reformatted as an
                            // abbreviated date for the device's locale.
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (!hasAlbum) {
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        details = details + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    title = details + ")";
                }
                message = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, which the callback reads once to
            // set audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                // If the service already plays a non-empty playlist that is the same as ours, ours
                // is replaced by the service's copy so the cursor and state match what is playing;
                // if the service has no playlist, it gets ours. A different, non-empty service
                // playlist is left alone.
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    if (playlist.isSamePlaylist(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                // Service state is known now, so cache statuses are resynced against what it is
                // playing.
                refreshCacheStatus();
                // An explicit auto-play track wins over autoPlayPending, which starts from track
                // 0; both flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playEpisode(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playEpisode(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so goto_current_track's visibility reflects the new connection.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder type as the audio connection; serviceRef yields the cache service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Order matters: the shared cache file is selected first, then this podcast's own
            // cache file is merged into it. onStart repeats the pair when the service is already
            // bound.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24702_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // The adapter reads download states from the cache service, so it is reattached on
            // each connection.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            refreshCacheStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the snapshot and detaches the adapter from the cache so rows stop reading
            // cache state.
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; nothing happens while the
     * label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }

        }
    });

    /**
     * Shows the refresh progress on the refresh action, or remembers to show it once the action exists.
     */
    private void showRefresh() {
        // Expanding the refresh item's action view shows the progress; before the menu exists the
        // request is only remembered, and onCreateOptionsMenu calls this again once the item is
        // there.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else{
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the refresh progress on the refresh action.
     */
    private void hideRefreshProgress() {
        // The flag is cleared even when no item exists, so a menu created later does not start the
        // progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the cache status of each playlist item in line with the audio service's state and with the files
     * on external storage, on a background thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Created anew for every sync; an AsyncTask instance can be executed once only.
         */
        public CacheSyncTask() {

        }

        /**
         * Runs on a worker thread. For each cached episode it marks files that vanished as
         * unavailable, revives or resets DOWNLOADED entries, restarts QUEUED downloads when
         * downloading is allowed, and demotes PLAYING or STREAMING entries that the service is no
         * longer playing. The episode the service is on then gets STREAMING, PLAYING or PAUSED.
         * Returns true if any status was written.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // A local copy, so the field being set to null in onStop on the main thread cannot
            // change the reference mid-loop.
            AudioCacheService audioCacheService = Podcast24702.this.audioCacheService;
            boolean bgChanged = false;
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageAvailable = StorageUtils.isExternalStorageAvailable();
                boolean canDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    // When the service is on another playlist, AudioItem.empty() becomes the
                    // comparison target instead of the service's current item.
                    boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem whatServiceIsPlaying
                            = serviceHasPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked per episode, so cancel(true) from onStop ends the loop at the
                        // next episode.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingThisItem =
                                    item.isSameAs(whatServiceIsPlaying);
                            if (audioCacheService.isCached(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.available) {
                                    // With storage unmounted the file counts as missing, so every
                                    // available entry is marked unavailable.
                                    boolean fileExists = externalStorageAvailable && isCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(key, false);
                                        bgChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable && isCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setAvailable(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    bgChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // QUEUED entries are restarted only for remote, non-live episodes
                                // and only when StorageUtils allows downloading.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status on an episode the service is
                                    // not playing is stale, so it becomes STOPPED.
                                    if (!serviceHasPlaylist || !isPlayingThisItem) {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                        bgChanged = true;
                                    }
                                }
                            }
                            // Applied whether or not the episode has a cache entry, so a streamed
                            // episode also gets a status; when the service is neither playing nor
                            // paused nothing is written.
                            if (serviceHasPlaylist && isPlayingThisItem) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setStatus(key, status);
                                    bgChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    bgChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; play-related
                    // statuses are left untouched.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCacheService.isCached(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);
                                if (cacheItem.available) {
                                    boolean fileExists = externalStorageAvailable && isCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        audioCacheService.setAvailable(key, false);
                                        bgChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = externalStorageAvailable && isCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        audioCacheService.setAvailable(key, true);
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    bgChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Object because the task is declared raw; onPostExecute
            // unboxes it.
            return bgChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the worker wrote a status.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * A cancelled sync leaves the adapter as it is; status changes already written through the
         * service stay written.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each call starts a new task without cancelling an earlier one; the field keeps only the
     * latest, which is the one onStop cancels. execute uses AsyncTask's default serial executor,
     * so queued syncs run one after another.
     */
    private void refreshCacheStatus() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Persists the current playlist through the playlist manager.
     */
    private void savePlaylist() {
        // The playlist itself travels through the manager's static current-playlist slot, set
        // before the service is started; the intent carries only the action and the file name. The
        // manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.action.SAVE",
                null, this, Podcast24702_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24702_playlist.json");
        Podcast24702_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, which adopts the saved playlist, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist; onCreate passes 0 as the age when the
     * screen is being restored.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.action.LOAD",
                null, this, Podcast24702_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24702_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Wraps the play intent in a service PendingIntent. With flags 0, an equal existing
     * PendingIntent (same request code and intent, extras ignored) is returned with its old
     * extras, so callers pass a fresh RequestCodes.next() value to keep each one distinct.
     */
    static PendingIntent playIntentPending(Context context, Playlist playlist, int trackIndex,
                                           String message, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, message);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds the PLAY intent the cache service fires after an auto-play download: track index,
     * player type, playlist id, the manager's action prefix, the optional title, and a nested
     * PendingIntent that starts the manager's load of this podcast's playlist file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex,
                                          String message) {
        Intent intent = new Intent(
                "uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast24702_PlaylistManager.getActionPrefix());
        if (message != null && !message.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", message);
        }
        Intent loadPlaylist = Podcast24702_PlaylistManager.createLoadIntent(context, "Podcast24702_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylist, 0));
        return intent;
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean value = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            value = Settings.System.canWrite(this);
        }
        return value;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only a reported PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the playlist manager to expand the playlist from its resources.
     */
    private void expandPlaylist() {
        // Publishes a playlist skeleton (resource path, manual source, shuffle and repeat modes,
        // episode class) through the manager's static slot, then asks the manager to fill it from
        // the four resource arrays and save it. The result arrives as PLAYLIST_EXPANDED or ERROR
        // in PlaylistManagerReceiver, which stops the progress started here.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast24702_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24702/podcast_playlist_407387_214224_24702";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702_Episode";
        // Must be set before startService, since the manager takes the skeleton from this slot
        // rather than from the intent.
        Podcast24702_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast24702_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast24702_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast24702_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast24702_track_types);

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast24702_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefresh();
    }

    /**
     * Creates or updates the list adapter and starts any pending auto-play.
     */
    private void setupAdapter(){

        // Called from onCreate and from the playlist broadcasts; without a list view there is
        // nothing to attach.
        if(recyclerView == null){
            return;
        }

        // The first call creates the adapter with the current playlist and cache; later calls swap
        // the playlist into the existing adapter and reattach the cache when bound.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24702));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // Scrolls back to the row saved by saveListPosition on the last pause.
        restoreListPosition();

        // Auto-play waits until both the playlist and the service exist; if the service is not
        // bound yet, the flags survive for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on a different
                // playlist. Example: autoPlayTrack 3 with the service paused on this same playlist
                // does not restart anything, but the request is still cleared.
                boolean mustPlayNow = audioService.isStopped()
                        || audioService.isPaused() && !isCurrent;
                if (mustPlayNow)
                {
                    playEpisode(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mustPlayNow = audioService.isStopped()
                        || audioService.isPaused() && !isCurrent;
                if (mustPlayNow)
                {
                    playEpisode(0);
                }
            }
            // Cleared whenever the service was available, even when no track was started.
            autoPlayPending = false;
        }
    }

    /**
     * Yields SEQUENTIAL: the local is initialised to it, and the fallbacks run only when it is
     * null.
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
     * Defaults to index 0, the top of the list, when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected final String getActivityType()
    {
        return TITLE_PART_1;
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Podcast24702_activity_title);
    }

    @Override
    protected final boolean isHomeActivity()
    {
        return false;
    }

    @Override
    protected final boolean shouldShowAds()
    {
        // The gate decides per call; the "none" argument is passed as given.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();

        // Loads the banner into the content ad container after the base class's own ad loading.
        AdLoader.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void onPositionChanged(int position, int duration)
    {
        // -1 reports are ignored so the last known position is kept.
        if (position != -1) {
            this.seekPosition = position;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set before the intent is sent, so the service plays from
                    // this playlist even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24702");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Only when the service holds this playlist does it step tracks; otherwise the
                // cursor moves locally and the list is redrawn, with no playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast; with no playlist the cycle starts from OFF.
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping state for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast24702_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list view itself, so RecyclerView can skip a relayout on
        // each adapter notification.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isFullyRotated = false;
        // A restored instance gets back the info-dialog fields, status text and refresh flags
        // saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem
                    = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_ITEM);
            // A pending info fetch at save time means the screen is being recreated rather than
            // opened fresh.
            isFullyRotated = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the last status message back into the track title view.
            if (statusText != null) {
                showStatus(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_REFRESH_ON_RESTORE);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no auto-play; a value here is picked up by setupAdapter or the audio
            // connection, whichever comes first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading or expanding, no new load is started. On a fresh
        // start the refresh flags come from the resources; on a restore they already came from the
        // bundle. An expansion in progress shows the refresh progress.
        if (Podcast24702_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Chained assignment: both flags get the same result of Playlist.isExpandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Podcast24702_track_types,
                        R.array.Podcast24702_track_files);
            }

            if (Podcast24702_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }
        else
        {
            // Expandable playlists are loaded through the manager asynchronously; the adapter is
            // set up later, when PLAYLIST_LOADED arrives.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Podcast24702_track_types,
                    R.array.Podcast24702_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                boolean isFullyNewScreen = !showingTrackInfo && !isFullyRotated;
                // A fresh screen passes one day as the maximum age; a recreation with the info
                // dialog open or an info fetch pending passes 0.
                loadPlaylist(isFullyNewScreen ? REFRESH_AFTER_MILLISECS : 0);
            }
            else
            {
                // A fixed playlist is built synchronously from the four resource arrays and shown
                // right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24702/podcast_playlist_407387_214224_24702";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Podcast24702_track_files, R.array.Podcast24702_track_titles,
                        R.array.Podcast24702_track_descriptions, R.array.Podcast24702_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName
                        = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702_Episode";
                playlist = loaded.build();

                setupAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Records the display rotation at creation time.
            rotation = display.getRotation();
        }
    }

    /**
     * Overridden with an empty body, so the base class's version does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start so a preference changed elsewhere takes effect when the user comes
        // back.
        playMode = PodcastPreferences.getPlayMode(this);
        // The requested flag stops a second bind while the first connection callback has not
        // arrived yet.
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            // bindService does not deliver this intent to onStartCommand; the service sees its
            // action only through onBind.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is also started, so it keeps running after onStop unbinds;
            // BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast24702_cache.dat");
        }
        // Each receiver is registered only if it is not already; onStop unregisters and nulls
        // them, so every start registers a fresh set. These are local broadcasts from within the
        // app process.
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
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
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
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are saved, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Podcast24702_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the worker at its next episode check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        // Detached before the cache service is unbound so rows stop reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // Called before unbinding, while the service reference is still set.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Clearing both flags lets the next onStart bind again.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        // Clearing seekBar ends progressUpdater's repost chain on its next run.
        seekBar = null;
        // Also clears startProgressWhenReady so a later menu does not restart the progress.
        hideRefreshProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition returns to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
        // SAVED one reloads with a one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast24702_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(REFRESH_AFTER_MILLISECS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops an info fetch so its listener does not post to a destroyed activity; unbinding
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share item is either forced into the action bar with its icon or removed from the
        // menu.
        if (showShareAction) {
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

        // The refresh item is kept only when needed; a progress request that arrived before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's createOptionsMenu helper with the same inflater and
        // menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isPlayingCurrentTrack = false;
        MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackMenuItem != null) {
            if (playlist != null && audioService != null) {
                // Go-to-current is visible only when the service holds this playlist and a current
                // index is set.
                isPlayingCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != -1;
            }
            gotoCurrentTrackMenuItem.setVisible(isPlayingCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        boolean processed = false;
        String toastMessage;
        switch (itemId) {
            // The three repeat entries act only with a playlist; without one they stay unprocessed
            // and go to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;

            // Opens the episode screen for the current track, reusing an existing one thanks to
            // CLEAR_TOP; the playlist goes through the manager's static slot, not the intent.
            case R.id.goto_current_track:
                boolean playing = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (playing && trackIndex != -1) {
                    Intent intent = new Intent(this, Podcast24702_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", trackIndex);

                    Podcast24702_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
                else
                {
                    toastMessage = getString(R.string.no_current_track);
                    Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // The list position is saved before the expansion replaces the playlist, so
            // setupAdapter can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24702");
                processed = true;
                break;

            // Prefers the service's now-playing text (unless it is the no_track placeholder) plus
            // the current item's uri while the service is active; otherwise describes this
            // playlist's current track; an empty result falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String titleOverride = audioService.getNowPlayingText();
                    if (titleOverride != null && titleOverride.length() > 0
                            && !titleOverride.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleOverride);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                processed = true;
                break;

            // Both shuffle entries leave processed false, so they fall through to the base class.
            case R.id.shuffle_mode_off: {
                break;
            }

            case R.id.shuffle_mode_on: {
                break;
            }

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                processed = true;
                break;

        }

        // Ids not handled here, or left unprocessed, go to the base class.
        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast24702_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        // The episode screen takes its playlist from this static slot, so it is set before the
        // launch.
        Podcast24702_PlaylistManager.setCurrentPlaylist(playlist);

        // The launch is handed to AdLoader.showInterstitial wrapped in an IntentLauncher.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Every entry uses the track index as its item id and the action as its group id;
        // onContextItemSelected decodes them the same way.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service the menu gets only its header and, when enabled, Share.
        if (audioCacheService != null)
        {
            // True only when the service holds this playlist and this row is its current track.
            boolean isPlayingThisPlaylistAndTrack = audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
            // Remote, non-local episodes with no cache entry get download and stream entries;
            // local or cached episodes go to the play branch below.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.uri))
            {
                if (showDownloadOptions)
                {
                    String uri = item.uri;
                    boolean isDownloadable = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
                        // Downloadable unless already queued, downloading, downloaded or playing;
                        // for example NONE or STOPPED qualifies, DOWNLOADING does not.
                        isDownloadable = (status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (isDownloadable)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        boolean isStreaming = status == CacheItem.CacheStatus.STREAMING;
                        // An episode that is streaming can still be downloaded, but
                        // download-and-play is not offered for it.
                        if (!isStreaming)
                        {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                String uri = item.uri;
                boolean isDownloading = false;
                if (audioCacheService != null)
                {
                    isDownloading = audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                }
                if (isDownloading)
                {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                String itemUri = item.uri;
                boolean isStreamable = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(itemUri);
                    // Stream is offered unless the episode is already streaming, downloading,
                    // downloaded or playing.
                    isStreamable = (status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING);
                }
                if (isStreamable)
                {
                    menu.add(MENU_GROUP_STREAM, trackIndex, 0,
                            R.string.audio_context_menu_stream);
                }
                // This branch asks the service directly whether it is playing, unlike the cached
                // branch, which reads the playlist's stored state.
                if (isPlayingThisPlaylistAndTrack && audioService.isPlaying())
                {
                    menu.add(MENU_GROUP_PAUSE, trackIndex, 0,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingThisPlaylistAndTrack
                        && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(MENU_GROUP_STOP, trackIndex, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // For a track that is not current, Rewind appears when the cache holds a saved
                    // position above 0.
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            }
            else
            {
                // The playlist's playbackState is copied from the service by
                // applyPlaylistToPlayer.
                AudioService.PlaybackState state = playlist.playbackState;
                // Play is offered unless this exact track is in Playing state; a paused current
                // track gets Play, Stop and maybe Rewind, but not Pause.
                if (!isPlayingThisPlaylistAndTrack
                        || state != AudioService.PlaybackState.Playing)
                {
                    menu.add(MENU_GROUP_PLAY, trackIndex, 0,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingThisPlaylistAndTrack)
                {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing)
                    {
                        menu.add(MENU_GROUP_PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(MENU_GROUP_STOP, trackIndex, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    int seekTo = audioCacheService.getProgress(item.uri);
                    if (seekTo > 0) {
                        menu.add(MENU_GROUP_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null)
                {
                    // Delete appears only for episodes that have a cache entry.
                    if (audioCacheService.isCached(item.uri))
                    {
                        menu.add(MENU_GROUP_DELETE, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
        }

        // Share is added regardless of cache state.
        if (showShare) {
            menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        // The item id carries the track index; -1 means the entry was not added by this screen's
        // context menu and goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            int requestCode;
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (allowRingtone) {
                        // On Android 6.0 and above the write-settings grant comes first;
                        // onActivityResult then continues with the storage permission check.
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, trackIndex);
                        } else {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION,
                                    trackIndex);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_ALARM:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            checkStoragePermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        } else {
                            checkWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, trackIndex);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_SHARE:
                    if (showShare) {
                        // An item or playlist lookup failure shows a toast and shares nothing; an
                        // empty description falls back to the app name.
                        String message = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                message = describeTrack(trackItem);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                message = null;
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            message = null;
                        }
                        if (message != null) {
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, appIndex));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(shareIntent);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Only remote, non-live episodes are downloaded; a fresh request code
                        // keeps this play PendingIntent separate from earlier ones.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            requestCode = RequestCodes.next();
                            PendingIntent playIntent = playIntentPending(this, playlist, trackIndex, trackItem.title, requestCode);
                            if (playIntent != null) {
                                // Calls the bound cache service directly; unbound, the same
                                // request is sent as a DOWNLOAD intent carrying the auto-play
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(trackItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast24702");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                            // Plain download without auto-play, again direct when bound or by
                            // intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false);
                            } else {
                                intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; unbound, the entry is consumed without
                    // effect.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    processed = true;
                    break;
                // Stream and Play share one path; playEpisode receives only the track index.
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                    playEpisode(trackIndex);
                    Analytics.logEvent("Podcast", "Play", "Podcast24702");
                    processed = true;
                    break;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and Stop act only on the track the service is on in this playlist,
                        // and mark the service active again first.
                        boolean isPlayingThisPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isPlayingThisPlaylistAndTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isPlayingThisPlaylistAndTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    processed = true;
                    break;
                // For the current track Rewind seeks the player to 0 and clears the saved
                // progress; for any other track it only clears the saved progress, so the next
                // play starts from the beginning. The list is redrawn afterwards.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylistAndTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isPlayingThisPlaylistAndTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            processed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            processed = true;
                        }
                        if (processed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                intent = new Intent(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    processed = true;
                    break;
                case MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Stores the episode and opens the progress dialog; onPrepareDialog
                            // starts the actual fetch.
                            pendingTrackItem = trackItem;
                            showDialog(DOWNLOADING_DIALOG);
                        }
                    }
                    processed = true;
                    break;
                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Menu group ids; each must stay distinct from the others, since onContextItemSelected
     * dispatches on the group alone.
     */
    private static final int MENU_GROUP_PLAY = 0x0f;
    private static final int MENU_GROUP_DOWNLOAD = 0x0c;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 0x0d;
    private static final int MENU_GROUP_STREAM = 0x0e;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 0x0b;
    private static final int MENU_GROUP_PAUSE = 0x10;
    private static final int MENU_GROUP_STOP = 0x11;
    private static final int MENU_GROUP_DELETE = 0x13;
    private static final int MENU_GROUP_REWIND = 0x12;
    private static final int MENU_GROUP_RINGTONE = 0x01;
    private static final int MENU_GROUP_NOTIFICATION = 0x02;
    private static final int MENU_GROUP_SHARE = 0x04;
    private static final int MENU_GROUP_INFO = 0x06;
    private static final int MENU_GROUP_ALARM = 0x03;

    /**
     * Stores the text for saving across recreation and writes it into the track title view, looked
     * up lazily.
     */
    private void showStatus(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Reconciles a new playlist with what the service is playing before handing it over. When the
     * service's playlist does not match the current field, it must at least be the same playlist,
     * or the method returns without touching the service. The cursor is then aligned with the
     * service's current item, and the playback state is copied.
     */
    private void applyPlaylistToPlayer(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepare();
                if (!playlistFromService.matches((Object) this.playlist)) {
                    // A different playlist in the service is left alone entirely; the new playlist
                    // is not handed over.
                    if (!playlistFromService.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Start where left off, as long as same file
                    int trackIndex = playlistFromService.getCurrentIndex();
                    // Keeps the service's index when the new playlist has the same item there;
                    // otherwise searches by item, then by uri. Example: the service is on index 4,
                    // but a new episode was added at the top, so that item is now at 5; the lookup
                    // finds 5 and moves the cursor there.
                    if (trackIndex == -1
                            || !AudioItem.areSame(playlist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An item that is no longer in the new playlist gives -1, and the cursor is
                    // then left where it was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, or when its playlist matched or was the
            // same.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the pending request and offers the system write-settings screen; the answer comes
     * back through onActivityResult with REQUEST_ACTION_WRITE_SETTINGS.
     */
    private void checkWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI built from AUDIO_CLASS_PACKAGE points the
                                // settings screen at that package's entry.
                                intent.setData(Uri.parse("package:" + AUDIO_CLASS_PACKAGE));
                                startActivityForResult(intent, REQUEST_ACTION_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // The grant is checked with canWriteSettings rather than resultCode; when granted, the
        // flow continues to the storage permission with the stored type and track, and otherwise
        // the pending request is dropped.
        if (requestCode == REQUEST_ACTION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // Always passed on to the base class, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // An empty grantResults array, which the platform sends when the request is interrupted,
        // counts as denied.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener
    )
    {
        // One click listener serves both buttons and tells them apart by the button argument;
        // dismissing with back goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case INFO_DIALOG:
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel keeps a recreated
                                // screen from reopening the dialog.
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
            case DOWNLOADING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next showDialog creates a fresh one; with no task running nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DOWNLOADING_DIALOG);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, so the info view is refilled and each fetch is started here
        // rather than in onCreateDialog.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case INFO_DIALOG:
                // Only filled while showingTrackInfo is set; otherwise the view keeps its previous
                // content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        String title = trackInfoTitle;
                        // An empty title is replaced by the track_has_no_title text.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackTitleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream stats, description) shows its
                    // heading, rule and text only when its value is non-empty, and hides all three
                    // otherwise.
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
                                final Runnable scrollTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                // Posted so the saved scroll offset is applied after the scroll
                                // view has laid out the new text.
                                scrollView.post(scrollTask);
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
                break;
            case DOWNLOADING_DIALOG:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams download their page through Downloader unless the uri equals
                    // lastBadHtml, in which case empty info is shown straight away.
                    if (item.type.isLiveStream()) {
                        String uri = item.uri;
                        if (isNewHtml(uri)) {
                            pendingTrackItem = item;

                            final Podcast24702DownloadListener
                                    downloadListener = new Podcast24702DownloadListener(
                                    this, item);
                            final Downloader downloader = new Downloader(downloadListener);
                            trackInfoTask = downloader;

                            downloader.execute(uri);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        // Other episodes fetch metadata with a listener: assets through
                        // AssetInfoTask on a file descriptor, anything else through RemoteInfoTask
                        // on the uri.
                        pendingTrackItem = item;
                        Podcast24702InfoListener fetcher = new Podcast24702InfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fetcher);
                            this.trackInfoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset path; for example folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    uri = audioFolder + "/" + uri;
                                }
                                // openFd throws for a missing or compressed asset, which lands in
                                // the catch below.
                                AssetFileDescriptor descr = getAssets().openFd(uri);
                                assetTask.execute(descr);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the task and pending item are cleared, and a
                                // Podcast24702InfoRunnable for the item is posted to the handler.
                                this.trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Podcast24702InfoRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask taskListener
                                    = new RemoteInfoTask(fetcher);
                            this.trackInfoTask = taskListener;
                            taskListener.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Podcast24702ErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Called by the fetch listeners with the result. The task and pending item are cleared at
     * once, and the dialog work is posted to handler so it runs on the activity's thread: remove
     * the progress, fill the fields, reset the scroll and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 TrackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DOWNLOADING_DIALOG);
                    fillTrackInfo(item, TrackInfo);
                    // A new result always starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * The empty TrackInfo2 is recognised by identity with TrackInfo2.empty(); only real info adds
     * the song title and a stream summary of status, listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 TrackInfo) {
        String shoutcast;
        if (TrackInfo != null && TrackInfo != TrackInfo2.empty()) {
            String seperator = System.getProperty("line.separator");
            // Example: item title "Live" with song title "Hymn" gives "Live", a blank line, then
            // "Hymn"; an empty song title leaves just "Live".
            trackInfoTitle = TrackInfo.getSongTitle().length() > 0
                    ? item.title + seperator + seperator + TrackInfo.getSongTitle()
                    : item.title;

            shoutcast =
                    getString(TrackInfo.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + seperator
                            + getString(R.string.metadata_current_listeners,
                            TrackInfo.currentListeners, TrackInfo.uniqueListeners) + seperator
                            + getString(R.string.metadata_peak_listeners,
                            TrackInfo.peakListeners) + seperator
                            + getString(R.string.metadata_max_listeners,
                            TrackInfo.maxListeners) + seperator
                            + getString(R.string.metadata_bitrate,
                            TrackInfo.bitrate);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is in progress; its presence after restore
        // marks the screen as recreated during a fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_PENDING_TRACK_ITEM, pendingTrackItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
                }
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_REFRESH_ON_RESTORE, startProgressWhenReady);
        outState.putBoolean(STATE_NEEDS_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts;
     * onReceive has an empty body, so both are received without any change to the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Dispatches on the manager's broadcasts: a loaded playlist is adopted and saved again, a
     * missing one triggers an expansion, an expanded one is adopted and ends the refresh progress,
     * a saved one needs nothing, and an ERROR_EXPANDING error ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded =
                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            .equals(action);
            if (playlistLoaded) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one.
                boolean isPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist
                        = Podcast24702_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat mode is reset to OFF on every load, and shuffle comes from
                    // getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must run before setupAdapter so the cursor and playback state are aligned
                    // with the service before the rows are drawn.
                    applyPlaylistToPlayer(playlist);
                    setupAdapter();
                    // The loaded playlist is written back through the manager after being adopted.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else {
                boolean notLoaded
                        = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action);
                if (notLoaded) {
                    expandPlaylist();
                }
                else {
                    boolean expanded
                            = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            .equals(action);
                    // Same adoption as a load, without the save, since the expand request already
                    // set SAVE_AFTER_EXPANDING; the refresh progress stops even when the manager
                    // returns no playlist.
                    if (expanded) {
                        boolean isPlayingThisPlaylist = audioService != null
                                && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist newPlaylist
                                = Podcast24702_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null)
                        {
                            playlist = newPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyPlaylistToPlayer(playlist);
                            setupAdapter();
                            if (isPlayingThisPlaylist)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                            supportInvalidateOptionsMenu();
                        }
                        hideRefreshProgress();
                    } else {
                        boolean saved
                                = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.PLAYLIST_SAVED"
                                .equals(action);
                        if (saved) {
                            // No action
                        } else {
                            boolean error =
                                    "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24702.PlaylistManager.broadcast.ERROR"
                                            .equals(action);
                            if (error) {
                                String statusLabel = intent.getStringExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                                if (statusLabel != null) {
                                    // valueOf throws IllegalArgumentException for a label that is
                                    // not a PlaylistStatus constant; only ERROR_EXPANDING changes
                                    // anything here.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusLabel);
                                    switch (status) {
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
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes and cache loads redraw the
     * rows, a deletion of one of this playlist's files shows a toast, and an error with a message
     * is toasted.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean statusChanged = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE"
                    .equals(action);
            if (statusChanged) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                boolean downloaded =
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action);
                boolean alreadyInCache =
                        "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE"
                                .equals(action);
                if (downloaded || alreadyInCache) {
                    String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                    // Downloaded and already-cached notices look the uri up in the playlist, and
                    // nothing else is done for them.
                    if (uri != null && uri.length() > 0 && playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
                else {
                    boolean deleted = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED"
                            .equals(action);
                    if (deleted) {
                        String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                        if (uri != null && uri.length() > 0) {
                            if (playlist != null) {
                                // The toast appears only when the deleted uri belongs to this
                                // playlist.
                                int trackIndex = playlist.indexOfUri(uri);
                                if (trackIndex != -1) {
                                    Toast.makeText(
                                            Podcast24702.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        boolean loaded = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED"
                                .equals(action);
                        if (loaded) {
                            String filename = intent.getStringExtra(
                                    "uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                            if (filename != null) {
                                // Only the two cache files this screen selects and merges trigger
                                // a resync and redraw.
                                if (filename.equals("audio_cache.dat") ||
                                        filename.equals("Podcast24702_cache.dat")) {
                                    refreshCacheStatus();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        } else {
                            boolean cancelled =
                                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED"
                                            .equals(action);
                            if (cancelled) {
                                // Currently unused
                            } else {
                                boolean error = "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR"
                                        .equals(action);
                                if (error) {
                                    String message = intent.getStringExtra(
                                            "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                                    if (message != null && message.length() > 0) {
                                        Toast.makeText(Podcast24702.this, message, Toast.LENGTH_LONG).show();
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
     * Reacts to the audio service only while it holds this playlist: a state change redraws the
     * rows, a position change moves the seek bar and time, and an error is shown as the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            // Broadcasts about another playlist are dropped before the action is even checked.
            if (!playingThisPlaylist) {
                return;
            }
            boolean playStateChanged = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED"
                    .equals(action);
            if (playStateChanged) {
                String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                boolean positionChanged
                        = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action);
                if (positionChanged) {
                    if (seekBar != null) {
                        // A missing extra gives position 0, so the bar and time reset to the
                        // start.
                        int seekPosition = intent.getIntExtra(
                                "uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    }
                }
                else {
                    boolean nowPlayingTextChanged
                            = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED"
                            .equals(action);
                    if (nowPlayingTextChanged) {
                        // Nothing to update
                    }
                    else {
                        boolean trackChanged
                                = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action);
                        if (trackChanged) {
                            // Nothing to update
                        }
                        else {
                            boolean error = "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action);
                            if (error) {
                                String message = intent.getStringExtra(
                                        "uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                                if (message != null) {
                                    showStatus(message);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
