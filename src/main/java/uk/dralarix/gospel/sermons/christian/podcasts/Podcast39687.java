/*
 * Shows one podcast's episode list and lets the user play episodes, download them and set them as
 * ringtones. The activity binds to AudioService for playback and to AudioCacheService for download
 * status. Both bindings are made in onStart and released in onStop, and the four local broadcast
 * receivers follow the same pairing. The playlist comes from one of two places: it is built
 * straight from bundled resource arrays, or it is loaded, expanded and saved through
 * Podcast39687_PlaylistManager, whose results arrive as PlaylistManager broadcasts. The playlist,
 * audioService and audioCacheService fields are shared by every handler and change over time, so
 * most methods check them for null. A CacheUpdateTask reconciles each track's cache status with
 * the files on disk and with the player state whenever either service connects or the cache
 * reloads.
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

public class Podcast39687 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * Each of these values is used three ways: it marks what pendingPermissionGroup is waiting
     * for, it is passed to requestPermissions as the request code, and onRequestPermissionsResult
     * switches on it to pick the sound type. REQUEST_WRITE_SETTINGS_PERMISSION is different: it is
     * only the startActivityForResult code for the system write-settings screen.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * These values are sent to SetRingtoneService as the RINGTONE_TYPE extra and are named by
     * soundTypeName, which throws IllegalArgumentException for any other value.
     * requestStoragePermission maps group 3 to type 4, so group ids and type values are not
     * interchangeable.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * This value is written into audioService.playerType, and into PLAYER_TYPE intent extras,
     * whenever this activity hands the service a playlist or sends it a command.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * These are managed dialog ids. ID_DIALOG_GETTING_TRACK_INFO is an indeterminate progress
     * dialog whose preparation starts a fetch. When the fetch ends, showTrackInfo removes that
     * dialog and shows ID_DIALOG_TRACK_INFO.
     */
    private static final int ID_DIALOG_TRACK_INFO = 2;
    private static final int ID_DIALOG_GETTING_TRACK_INFO = 3;

    // context menu group ids
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu entry takes one of these groups as its group id and the playlist index as
     * its item id. onContextItemSelected switches on the group and reads the index back from
     * getItemId.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * When false, onCreateItemContextMenu omits the Download and Download-and-play entries. The
     * Cancel-download and Stream entries are not affected.
     */
    private static boolean downloadOptionsEnabled = true;

    /**
     * A single static instance is shared by every instance of this activity. shouldShowAds asks it
     * whether ads are allowed.
     */
    private static AndromoActivity.AdGate accessChecker = new AndromoActivity.AdGate();

    /**
     * Holds the last text written to the title view, so onSaveInstanceState can store it and
     * onCreate can put it back after recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * audioCacheBound turns true when the connection callback runs; audioCacheBinding turns true
     * as soon as bindService is called. onStart checks both, so it does not issue a second bind
     * while the first is still pending. onStop clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the most recently started CacheUpdateTask, which onStop cancels.
     */
    private CacheUpdateTask cacheTask;
    private View trackInfoView;
    /**
     * These fields are filled by setTrackInfo, read by onPrepareDialog, and saved and restored
     * through the instance state, so an open track info dialog keeps its content and scroll offset
     * across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Holds the track whose information is being fetched. While it is non-null a fetch is
     * considered in flight, and onSaveInstanceState stores it under GettingTrackInfo so the fetch
     * is restarted after recreation.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track URL by isNewBadHtml before a live-stream info download starts. Its
     * value survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that Podcast39687_PlaylistManager must
     * expand. In that case onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point at which both the service and the playlist are available starts
     * track 0. This happens in onServiceConnected or refreshList, and the flag is then cleared.
     */
    private boolean startRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshProgressWaiting;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean trackInfoShowing;
    /**
     * This is the playlist shown in the list. It can be replaced by the service's own instance on
     * connect, or by a freshly loaded or expanded playlist from PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Holds the last index reported by onPositionChanged, ignoring -1.
     */
    private int pendingIndex;
    int appNameId = -1;
    /**
     * Together with pendingPermissionItem, this holds the permission request in progress; -1 in
     * both means nothing is pending. The item index cannot travel through the permission
     * callbacks, so it is parked here, and every outcome resets both fields.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayMode streamingMode = PlayMode.STREAM;
    /**
     * One Toast is reused, so repeated repeat-mode changes replace its text instead of queueing a
     * new toast for each tap.
     */
    private Toast statusToast = null;
    private int lastSeekPositionUnused = -536870913;
    private int lastDurationUnused = -536870913;
    /**
     * serviceBound turns true when the connection arrives; serviceStarting is set when bindService
     * is called. onStart and playTrack check these flags so the audio service is bound at most
     * once until onStop unbinds it and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These three flags gate the ringtone, notification and alarm handlers in
     * onContextItemSelected. With a flag false, that menu group does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareVisible controls the Share entry in the context menu and its handler. shareEnabled
     * controls whether the toolbar share action is pinned or removed.
     */
    private boolean shareVisible = true;
    private boolean shareEnabled = true;
    private boolean blinkOn = false;
    /**
     * The Handler is created with the activity, so it posts to the main thread. Track-info
     * callbacks use it to change dialogs from whatever thread they finish on.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Set from the AutoPlayTrack intent extra in onCreate. It is consumed once, by
     * onServiceConnected or refreshList, whichever first finds both the service and the playlist,
     * and then reset to -1.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference, so audioService can come back
            // null. Everything below checks it before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service already holds the same non-empty playlist,
                // that instance is adopted so the current index and playback state match what is
                // playing. If the service holds a different non-empty playlist, it is left alone.
                // If the service has nothing, it receives this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // the service has the same items as us so we take its track position
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);

                        // Points the list rows at the service's playlist instance, so the
                        // highlighted track follows the player.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has nothing to play, so hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                }
                // Runs after the playlists are reconciled, so the cache pass can mark the
                // service's current track as playing, streaming or paused.
                startCacheUpdate();

                // An explicit auto-play index takes priority over startRefresh. Whichever one
                // fires is cleared, so a later reconnect does not restart playback.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startRefresh = false;
                } else if (startRefresh) {
                    playTrack(0);
                    startRefresh = false;
                }
            }

            // Makes onPrepareOptionsMenu run again, so goto_current_track can appear now that
            // audioService is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // Tell service what cache file we want loaded
            audioCacheService.selectCache("audio_cache.dat");
            // The podcast's own cache file is merged into the shared audio_cache.dat. A LOADED
            // broadcast naming either file makes AudioCacheServiceReceiver refresh the list.
            audioCacheService.loadAndMerge("Podcast39687_cache.dat");

            // The player is reactivated only when the service is already holding this activity's
            // playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Gives the adapter the cache so each row can show its download status.
                adapter.setCache(audioCacheService);
            }

            // Each service connection starts a cache pass. Whichever connection arrives second
            // therefore runs a pass that sees both services and can fix playing and streaming
            // states.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            // Drops the snapshot and detaches the adapter, so no row reads from a cache service
            // that has gone away.
            cacheSnapshot = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible. blinkOn flips after
     * it is applied, so successive ticks alternate.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and time label. It reposts itself every 1000 ms
     * only while the service reports playing, so polling stops when playback pauses or stops. A
     * position of -1 is written to the bar as it is, and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Clearing the waiting flag here keeps a later onCreateOptionsMenu from restarting the
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressWaiting = false;
    }

    /**
     * The intent carries only the file name, so the playlist object is passed through the
     * manager's static setCurrentPlaylist before the service starts. Calling them in the other
     * order would let the service see an older playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.action.SAVE",
                null, this, Podcast39687_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39687_playlist.json");
        Podcast39687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Callers pass a fresh request code from RequestCodes.next(). PendingIntent matching ignores
     * extras and flag 0 reuses a match, so without distinct codes a later download-and-play could
     * fire with an earlier track's index and title.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService carrying the track index, player type, playlist id
     * and manager action prefix. It also carries, as PLAYLIST_LOAD_INTENT, a pending intent asking
     * the playlist manager to load Podcast39687_playlist.json. The title extra is added only when
     * it is non-empty.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent playIntent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
        if (playlist != null) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39687_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent intent = Podcast39687_PlaylistManager.createLoadIntent(context, "Podcast39687_playlist.json");
        PendingIntent pi = PendingIntent.getService(context, RequestCodes.next(), intent, 0);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", pi);
        return playIntent;
    }

    /**
     * Builds the share text. A titled track becomes its title, then the album, artist and
     * formatted date in parentheses (only the parts that are present), then a space and the URI.
     * For example, title "Sermon A", no album, artist "Speaker B" and a date give "Sermon A
     * (Speaker B, <abbreviated date>) <uri>". An untitled track gives just its URI, and a null
     * track gives an empty string. The result is always passed through the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String msg = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            // The date string is parsed by DateParser and shown with
                            // DateUtils.formatDateTime using FORMAT_SHOW_DATE and
                            // FORMAT_ABBREV_ALL. The same formatting appears in all three
                            // branches.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += track.uri;
                msg = title;
            } else {
                String src = track.uri;
                if (src != null && src.length() > 0) {
                    msg = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Asks the playlist manager to load Podcast39687_playlist.json, with maxAge passed as
     * MAX_AGE_MILLISECS. onCreate passes one day, or 0 when track info was showing; onRestart
     * passes one day. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.action.LOAD",
                null, this, Podcast39687_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39687_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back-press and outside taps; callers use it to reset pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Task callbacks can arrive on any thread, so only field resets happen here and all dialog
     * work is posted to the main thread. The posted work removes the progress dialog, fills the
     * info fields, resets the scroll offset to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, trackInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(ID_DIALOG_TRACK_INFO);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name under
     * REPEAT_MODE with a synchronous commit. The toast appears only when msg is non-empty: the
     * repeat button passes text, while the options menu items pass null and change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * With real info (non-null and not TrackInfo2.empty()), the title gets two line separators and
     * the stream's song title appended when that song title is non-empty. The stream text is five
     * lines: online status, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are always cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem track, TrackInfo2 trackInfo) {
        String trackInformation;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackTitle = trackInfo.getSongTitle().length() > 0
                    ? track.title + newLine + newLine + trackInfo.getSongTitle() : track.title;
            trackInformation = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackTitle = track.title;
            trackInformation = "";
        }
        trackShoutcast = trackInformation;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * Returns true for any non-null URL that differs from lastBadHtml. A null URL always returns
     * false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The service field is copied into a local once, because CacheUpdateTask calls this from a
     * background thread while onStop may null the field. The result is true only when the service
     * is bound, the name is non-empty and the file exists at the service's path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Three paths follow. If storage permission is already granted, the sound is set at once and
     * the pending state is cleared. If the system wants a rationale, a confirm dialog comes first.
     * Otherwise the permission is requested directly. In the last two cases the work continues in
     * onRequestPermissionsResult, which reads pendingPermissionItem.
     */
    private void requestStoragePermission(final int groupId, final int position) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it again
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group id is passed as the request code so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Podcast39687.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionGroup);
                                        break;

                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
            return;
        }
        // Maps permission groups to sound types: 1 to ringtone (1), 2 to notification (2), 3 to
        // alarm (4). Any other group sets nothing.
        switch (groupId) {
            case REQUEST_WRITE_PERMISSION_RINGTONE:
                setTrackAsSound(position, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                setTrackAsSound(position, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_PERMISSION_ALARM:
                setTrackAsSound(position, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The view lookup is cached. playTrack and onStop null titleView, so the next call looks the
     * view up again.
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

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds a playlist that neither equals the current one nor is the
                // same playlist as the new one, this returns early: the service keeps playing
                // another podcast untouched. When the service holds no playlist, it simply
                // receives the new one.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carries the playing position into the new list. The service's index is kept
                    // if the new list has the same item there; otherwise the service's current
                    // item is searched for by identity and then by URI. For example, if index 3 is
                    // playing and the refresh inserts one episode at the top, index 3 no longer
                    // matches, indexOf finds the episode at 4, and setCurrentIndex(4) is applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            currentIndex = newPlaylist.indexOf(serviceCurrent);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so the rows show the right play and pause
                // marks before any state broadcast arrives.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Opens the system screen where the user can let this package write system settings. The
     * answer returns through onActivityResult with code 50, which continues to the storage
     * permission step if writing is now allowed. Declining clears the pending state.
     */
    private void requestWriteSettingsPermission(final int groupId, final int position) {
        pendingPermissionGroup = groupId;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;

                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for the ringtone type only, the device has telephony. The
     * first failed check shows a toast and returns. On success the item, playlist folder and type
     * go to SetRingtoneService, whose results are broadcast as RINGTONE_SET or ERROR.
     */
    private void setTrackAsSound(final int position, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Moves the playlist cursor to the index, then plays only if the adapter yields a track and
     * the service is connected; otherwise the cursor move is the only effect. A saved cache
     * position of 0 or more is sent as SEEK_TO, so playback resumes where it stopped. The service
     * is started before it is bound, so it keeps running after onStop unbinds.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int positionMs = audioCacheService.getProgress(track.uri);
                if (positionMs >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", positionMs);
                }
            }
            startService(intent);
            // Nulling the cached title view makes the next setStatusText look the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns the display name of a sound type for messages, such as the live-stream and
     * no-storage toasts. Any value other than 1, 2 or 4 throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    /**
     * Looks the view up lazily, like setStatusText, and does nothing if the layout has no
     * time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each call creates and runs a fresh task. Only the task stored last is cancelled by onStop.
     */
    private void startCacheUpdate() {
        cacheTask = new CacheUpdateTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    /**
     * Builds an empty playlist skeleton (path, source, modes and item class) and hands it over
     * through setCurrentPlaylist. The intent then passes the four resource array ids so the
     * manager can fill it, and SAVE_AFTER_EXPANDING makes the result get saved. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39687_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast39687/podcast_playlist_407387_214224_39687";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687_Episode";
        Podcast39687_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39687_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39687_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39687_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39687_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39687_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and updates it on later calls; setCache is skipped
     * while the cache is unbound, leaving its cache unchanged. The scroll position is then
     * restored from preferences. Finally the pending auto-play request is handled, which needs
     * both the playlist and the service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast39687));
        } else {
            PlaylistAdapter ec = (PlaylistAdapter) recyclerView.getAdapter();
            if (ec != null) {
                ec.setPlaylist(playlist);
                if (audioCacheService != null) {
                    ec.setCache(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Start the requested track if the service is stopped, or paused on another playlist
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so a track starts only when the service is stopped, or
                // is paused on a different playlist. A service actively playing anything is never
                // interrupted here.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The auto-play index is cleared even when the track was not started, so the
                // intent extra applies at most once.
                autoPlayIndex = -1;
            } else {
                if (!startRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startRefresh = false;
        }
    }

    /**
     * The result seeds the shuffle mode of every playlist this activity builds, loads or expands.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Reads listIndex from this activity's private preferences, defaulting to the first row. It
     * does nothing before the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstCompletelyVisiblePos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisiblePos);
            }
        }
    }

    /**
     * Saves the first fully visible row for restoreScrollPosition, using 0 when no row is fully
     * visible (-1). It also stores the playlist's playback state name and current index. It runs
     * in onPause and before a refresh, so the list keeps its place across an expansion.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePos == -1) {
                firstCompletelyVisiblePos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePos);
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
     * True only when the service is connected and holds the same playlist as this screen. The
     * prev/next buttons and AudioServiceReceiver use it to decide whether the service is acting on
     * this list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; on older versions this returns true
     * without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio. setTrackAsSound uses this to refuse
     * setting a ringtone on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // if no telephony manager then we don't know what that means so assume we have it
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, the spinner is shown at once. Otherwise the request is remembered
     * and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressWaiting = false;
        } else {
            refreshProgressWaiting = true;
        }
    }

    /**
     * Opens the episode screen for the tapped row, passing the playlist through the manager's
     * static holder; negative indices are ignored. FLAG_ACTIVITY_CLEAR_TOP reuses an episode
     * screen already in the task instead of stacking another. The launch is wrapped in an
     * IntentLauncher and handed to AdLoader.showInterstitial.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39687_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast39687_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * -1 is treated as no position, so the last real index is kept.
     */
    @Override
    protected final void onPositionChanged(int index, int groupId) {
        if (index != -1) {
            pendingIndex = index;
        }
    }

    /**
     * Builds the menu for one row, and nothing when the index is invalid. Every entry's item id is
     * the row index. Without a bound cache service, only the Share entry can appear. Remote tracks
     * that are not on disk get download, cancel, stream and transport entries chosen from the
     * cache status. Other tracks get play, transport, rewind and delete entries chosen from the
     * playlist's playback state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if (track != null && track.isRemote() && !track.isLocalFile() && !audioCacheService.hasLocalFile(track.uri)) {
                    if (downloadOptionsEnabled) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(track.uri);
                        // Example: a STOPPED or NONE status adds both Download-and-play and
                        // Download. A STREAMING status passes this check but fails the next one,
                        // so only Download is added.
                        boolean addDownload = status != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (addDownload) {
                            if (audioCacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean addCancelDownload = audioCacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (addCancelDownload) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(track.uri);
                    boolean addStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (addStream) {
                        menu.add(MENU_GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // This branch reads live state from the service (isPlaying, isPaused). The
                    // local-file branch below uses playlist.playbackState instead.
                    boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingThisTrack && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop appears for the service's current track in this playlist while it plays
                    // or is paused. Rewind needs a position above 0. For any other track, Rewind
                    // depends on a saved cache position above 0.
                    if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playingThisTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!playingThisTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    if (playingThisTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(track.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for tracks whose file sits in the download cache.
                    if (track != null && audioCacheService.hasLocalFile(track.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added whether or not the cache service is bound.
            if (shareVisible) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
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
        return getString(R.string.Podcast39687_activity_title);
    }

    /**
     * Ad display is decided by the shared static accessChecker, queried with "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return accessChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the base ads first, then a banner into contentAdLayout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * This handles the return from the write-settings screen. If writing is now allowed and a
     * request is pending, it moves on to the storage-permission step, which may set the sound
     * right away. If writing is still refused, the pending request is dropped. Every result is
     * also forwarded to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            // coming back from the write settings screen, continue any pending request
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop need a connected service; Play hands
     * over this playlist and starts at its current index (0 without a playlist). Previous and next
     * go to the service only when it is playing this playlist; otherwise they just move the local
     * cursor and redraw, without starting playback. The repeat button cycles OFF, ONE_TRACK,
     * ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast39687");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            } else if (viewId == R.id.indicator_shuffle) {
            } else if (viewId == R.id.indicator_repeat) {
                // Without a playlist the cycle starts from OFF. Example: ONE_TRACK moves to
                // ALL_TRACKS and the toast shows repeating_all_songs.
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
    }

    /**
     * The item id carries the row index. An id of -1, or a group not listed here, is passed to the
     * base class. Handlers fetch the track from the playlist by that index themselves.
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        boolean handled = false;
        int pos = mi.getItemId();
        if (pos != -1) {
            handled = true;
            int groupId = mi.getGroupId();
            switch (groupId) {
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(pos);
                        if (track != null) {
                            pendingTrack = track;
                            showDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Setting a sound needs two grants, in order. First comes the system
                // write-settings permission; if it is missing, requestWriteSettingsPermission runs
                // and onActivityResult continues from there. Then comes the storage permission,
                // through requestStoragePermission. Only after both does setTrackAsSound run.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_PERMISSION_RINGTONE, pos);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, pos);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, pos);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_WRITE_PERMISSION_ALARM, pos);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, pos);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareVisible) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                String msg = describeTrack(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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

                // Only remote tracks that are not live streams qualify. A pending intent that
                // plays this index is attached to the download so playback starts when it
                // finishes. If the cache service is bound it is called directly; otherwise the
                // same request goes out as a DOWNLOAD intent to start the service.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, pos, item.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownloadWithAutoplay(item.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                Analytics.logEvent("Podcast", "Play", "Podcast39687");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same qualification and the same two routes as above, but with AUTOPLAY set to
                // false and no pending intent.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(item.uri, false);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Stream and Play both go through playTrack, which builds the same intent in
                // either case.
                case MENU_GROUP_STREAM:
                    playTrack(pos);
                    Analytics.logEvent("Podcast", "Play", "Podcast39687");
                    break;

                case MENU_GROUP_PLAY:
                    playTrack(pos);
                    Analytics.logEvent("Podcast", "Play", "Podcast39687");
                    break;

                // Pause and Stop act only when this row is the current track of the playlist the
                // service holds. A stale menu on another row does nothing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (playingTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (playingTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // For the track now playing, rewind seeks the player to 0 and clears the saved
                // cache position. For any other track it only clears the saved position, which
                // playTrack would otherwise send as SEEK_TO. Rows are redrawn only when something
                // changed.
                case MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        boolean rewound = false;
                        if (playingTrack) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(pos), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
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

                // Deletes the cached download, directly when the cache service is bound, otherwise
                // through a DELETE intent.
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(mi);
        }
        return handled;
    }

    /**
     * Sets up the list, restores dialog and menu state after recreation, reads the AutoPlayTrack
     * extra, then picks a playlist source. If the manager is already loading or expanding, only
     * the flags are recomputed, and only on a fresh start, so no second job is started. If the
     * playlist is expandable, the saved file is loaded and the list fills when the broadcast
     * arrives. Otherwise the playlist is built synchronously from resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39687_activity_title);

        // The rest of the class casts recyclerView.getAdapter() without checking recyclerView, so
        // the layout must contain the recycler view.
        recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean localTrackInfoShowing = false;
        if (savedInstanceState != null) {
            localTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = localTrackInfoShowing;
            // These keys must match the names written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info fetch counts as track info showing, which lowers the load's max
            // age below.
            if (pendingTrack != null) {
                localTrackInfoShowing = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgressWaiting = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startRefresh = false;
        if (!Podcast39687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39687_track_types, R.array.Podcast39687_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally the saved playlist may be up to one day old (DateUtils.DAY_IN_MILLIS).
                // When a track info dialog was showing or pending, 0 is passed instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (trackInfoShowing || localTrackInfoShowing) maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast39687/podcast_playlist_407387_214224_39687";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Podcast39687_track_files, R.array.Podcast39687_track_titles,
                        R.array.Podcast39687_track_descriptions, R.array.Podcast39687_track_types);
                loaded.source = Playlist.PlaylistSource.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687_Episode";
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // After recreation these flags were already restored from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast39687_track_types, R.array.Podcast39687_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running, for example one started before a rotation, gets its
            // spinner back.
            if (Podcast39687_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The screen rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Both OK and cancel clear trackInfoShowing.
     * Cancelling the progress dialog cancels the running fetch and removes the dialog, so the next
     * showDialog builds a fresh one and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case ID_DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case ID_DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If the fetch already failed and cleared trackInfoTask, cancelling leaves
                        // the dialog to the posted cleanup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The share action is either pinned to the toolbar with an icon or removed. The refresh action
     * is kept only when needRefreshAction is true; its MenuItem is captured for the spinner, and a
     * spinner request made earlier is replayed now. Without it, refreshMenuItem is nulled so the
     * spinner calls become no-ops.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressWaiting) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running info fetch and drops the references before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true without calling the base class; unhandled ones, including both
     * shuffle items and repeat items with no playlist, fall through to it. goto_current_track
     * opens the episode screen only when the service holds this playlist and it has a current
     * index; otherwise it shows no_current_track. Refresh saves the scroll position before
     * expanding, so the rebuilt list can return there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast39687_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast39687_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39687");
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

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

            case R.id.share: {
                String shareText = "";
                // When the service is active, the share text is its now-playing text (unless that
                // equals the no_track placeholder), followed by the current item's URI. For
                // example, now-playing "Sermon A" gives listening_to("Sermon A") + " " + uri.
                // Otherwise the playlist's current track is described, and the app-name message is
                // the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String np = audioService.getNowPlayingText();
                    if (np != null && np.length() > 0 && !np.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, np);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause so restoreScrollPosition finds it after any
     * return.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Refills managed dialogs each time they are shown. The info dialog shows the title, or
     * track_has_no_title, and shows each of the artist, album, year, stream and description
     * sections only when its text is non-empty. The progress dialog starts the fetch that fits the
     * track: Downloader for live streams not matching lastBadHtml, AssetInfoTask for bundled
     * assets, RemoteInfoTask for everything else. Each of them reports back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {

            case ID_DIALOG_TRACK_INFO:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View heading;
                    View line;
                    TextView valueText;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A section's heading, divider and value are shown or hidden together. The
                    // same pattern repeats for album, year, stream info and description.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (valueText != null) valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (valueText != null) valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (valueText != null) valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (valueText != null) valueText.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (valueText != null) {
                            valueText.setText(trackDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // earlier would have no content height to scroll within.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (valueText != null) valueText.setVisibility(View.GONE);
                    }
                }
                break;

            case ID_DIALOG_GETTING_TRACK_INFO:
                final AudioItem track = pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingTrack = track;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(track, trackInfo);
                                }
                            };
                            Downloader task = new Downloader(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            // A live stream whose URL equals lastBadHtml gets empty info, so only
                            // its title and description are shown.
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrack = track;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(track, trackInfo);
                            }
                        };
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = track.uri;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(track, null);
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(ID_DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no pending track, such as a restored progress dialog, there is nothing
                    // to fetch, so the progress dialog is removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the same condition as the goto_current_track handler, so the item is visible only
        // when it can act.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean currentVisible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && currentIndex != -1) {
                    currentVisible = true;
                }
            }
            item.setVisible(currentVisible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries only the request code, so the track index comes from
     * pendingPermissionItem. An empty grantResults array, as happens when the request is
     * interrupted, counts as a denial. The pending state is cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionItem, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Runs only for expandable playlists. If the manager's saved status is EXPANDED, the playlist
     * is expanded again from the resources. If it is SAVED, it is reloaded with a one-day max age.
     * Any other status leaves the current playlist in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus playlistStatus = Podcast39687_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This callback runs during configuration changes; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // pendingTrack is written only when non-null, so onCreate reads null for it on restore.
        if (pendingTrack != null) {
            state.putParcelable("GettingTrackInfo", pendingTrack);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is not written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshProgressWaiting);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Re-reads the play mode and reconnects the services this screen needs. The audio service is
     * only bound here; playTrack starts it. The cache service is both started and bound, with
     * BIND_IMPORTANT. When the cache is already bound, its cache files are selected and merged
     * again instead. The four receivers are registered only if absent, and onStop unregisters each
     * one, so registrations stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamingMode = PodcastPreferences.getPlayMode(this);

        // serviceStarting prevents a second bind while the first connection is still on its way.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Tell service what cache file we want loaded
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39687_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            audioFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * pass and unbinds the audio service. The adapter is detached from the cache before
     * requestSaveCache, which runs while audioCacheService is still set; the cache binding and
     * field are released only after that. Receivers are unregistered, cached views are dropped,
     * and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast39687_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        PlaylistAdapter ec = (PlaylistAdapter) recyclerView.getAdapter();
        if (ec != null) {
            ec.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * current playlist with repeat set to OFF and the current shuffle mode, sync it to the service
     * and refresh the list. LOADED also saves it, and EXPANDED also stops the spinner. NOT_LOADED
     * falls back to an expansion. An ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This is decided against the old playlist before it is replaced. A service
                    // with no playlist counts as this screen's, so it receives the new playlist
                    // below.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        servicePlayingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39687_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean servicePlayingThisPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        servicePlayingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast39687_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (servicePlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshProgress();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name, because Enum.valueOf
                // throws IllegalArgumentException for anything else.
                String strval = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (strval != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strval);
                    switch (status) {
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

    /**
     * Keeps the rows in step with the download cache. STATUS_CHANGE redraws. DELETED shows a toast
     * only when the URI belongs to this playlist. LOADED for either of this screen's cache files
     * starts a new cache pass and redraws. ERROR shows its message when one is present.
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
                String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (from != null && from.length() > 0 && playlist != null) {
                    playlist.indexOfUri(from);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (from != null && from.length() > 0 && playlist != null && playlist.indexOfUri(from) != -1) {
                    Toast.makeText(Podcast39687.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                if (fileName != null
                        && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39687_cache.dat"))) {
                    startCacheUpdate();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast39687.this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so another
     * podcast's playback never touches this list. A state change redraws the rows, a position
     * change moves the seek bar when one exists, and an error message becomes the status text.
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
                    int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    // Brings the cache status of each playlist track in line with the files and the player state
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Runs off the main thread, copying the cache service into a local because onStop may null
         * the field. With the audio service connected, each cached track's availability is fixed
         * against the disk, queued downloads start when auto download is allowed, and stale
         * PLAYING or STREAMING marks turn into STOPPED. The current track then takes its state
         * from the player. Without the audio service, only availability is fixed. The Boolean
         * result tells onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            AudioCacheService audioCacheService = Podcast39687.this.audioCacheService;
            boolean cacheChanged = false;
            if (playlist != null && audioCacheService != null) {
                boolean hasSDCard = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean appIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, tracks are compared against
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentTrack = appIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // isCancelled is checked before every track, so a cancel from onStop ends the
                    // loop between tracks.
                    for (int trackNo = 0; trackNo < trackCount && !isCancelled(); ++trackNo) {
                        AudioItem track = playlist.getItem(trackNo);
                        if (track != null) {
                            String source = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (audioCacheService.isCached(source)) {
                                CacheItem cacheItem = audioCacheService.getItem(source);
                                if (cacheItem.available) {
                                    // Example: a download marked available whose file is gone, or
                                    // whose storage is unmounted, is marked unavailable. A
                                    // DOWNLOADED item that is not yet available becomes available
                                    // if its file exists, and is reset to NONE if it does not.
                                    if (!(hasSDCard && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setAvailable(source, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (hasSDCard && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(source, true);
                                    } else {
                                        audioCacheService.setStatus(source, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        audioCacheService.startDownload(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!appIsPlaying || !isCurrentTrack)) {
                                    audioCacheService.setStatus(source, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            if (appIsPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(source, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(source, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status, and continue skips marking a change.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(source, CacheItem.CacheStatus.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player there is no current track, so only availability and
                    // missing downloads are corrected here.
                    int trackCount = playlist.size();
                    for (int trackNo = 0; trackNo < trackCount && !isCancelled(); ++trackNo) {
                        AudioItem track = playlist.getItem(trackNo);
                        if (track != null) {
                            String source = track.uri;
                            if (audioCacheService.isCached(source)) {
                                CacheItem cacheItem = audioCacheService.getItem(source);
                                if (cacheItem.available) {
                                    if (hasSDCard && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setAvailable(source, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasSDCard && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setAvailable(source, true);
                                    } else {
                                        audioCacheService.setStatus(source, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread and redraws the rows only when the pass changed something
            // and was not cancelled.
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
