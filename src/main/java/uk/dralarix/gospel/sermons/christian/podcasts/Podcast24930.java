/*
 * Shows one podcast's episode list and controls playback of it. The screen binds to AudioService
 * for playback and to AudioCacheService for downloads, gets its Playlist, and keeps the list rows
 * in step with both through local broadcasts and a background CacheSyncTask. onStart binds the
 * services and registers four receivers; onStop saves an expandable playlist, cancels the sync,
 * unbinds and unregisters, so the service fields are normally usable only between those two calls.
 * An expandable playlist arrives later from Podcast24930_PlaylistManager as a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcast; a non-expandable one is built from resource arrays during onCreate.
 * Setting a track as a ringtone, notification or alarm sound first passes the write-settings check
 * and then the storage permission check before SetRingtoneService is started.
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
 * The activity is its own listener for the transport buttons and for the adapter's row clicks,
 * context menus and cache callbacks, so every user action arrives in one of the handlers below.
 */
public class Podcast24930 extends AndromoActivity implements View.OnClickListener, EpisodeListeners.ItemClickListener, EpisodeListeners.ContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterCacheListener {
    /**
     * These dialog ids go to showDialog, removeDialog, onCreateDialog and onPrepareDialog. The
     * progress dialog (3) starts the info fetch, and prepareTrackInfo later swaps it for the
     * result dialog (2).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * startActivityForResult code for the system write-settings screen. onActivityResult looks for
     * it to resume a pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    // Request codes for setting a track as a sound.
    private static final int RINGTONE = 1;
    /**
     * The same three values serve as runtime permission request codes, so
     * onRequestPermissionsResult can map a result straight back to a RingtoneManager type.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    // Context menu groups.
    private static final int SET_RINGTONE_GROUP = 1;
    /**
     * Each context menu item carries one of these as its group id and the track position as its
     * item id. onContextItemSelected switches on the group and acts on the position.
     */
    private static final int SET_NOTIFICATION_GROUP = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int PLAY_AND_DOWNLOAD_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_NOT_CACHED_GROUP = 14;
    private static final int PLAY_CACHED_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int REWIND_GROUP = 18;
    private static final int DELETE_GROUP = 19;
    /**
     * The first three keys go into the activity's private preferences in saveScrollPosition;
     * LIST_INDEX is read back in restoreScrollPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * These keys name entries in the saved instance state Bundle written by onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * This podcast's own cache index file. It is merged into the shared audio_cache.dat whenever
     * the cache service is bound or rebound.
     */
    private static final String CACHE_FILENAME = "Podcast24930_cache.dat";
    private static final String PLAYLIST_FILENAME = "Podcast24930_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This is the maximum age passed to the playlist
     * manager when loading the saved playlist.
     */
    private static final long MAX_AGE_MILLISEC = (24 * 60 * 60 * 1000);
    /**
     * Static, so every instance of this screen shares it. It gates the download entries built in
     * onCreateItemContextMenu.
     */
    private static boolean canDownload = true;
    /**
     * Static, so the ad decision in shouldShowAds is made through one gate object for all
     * instances.
     */
    private static AndromoActivity.AdGate startupGate = new AndromoActivity.AdGate();
    /**
     * The last text shown by showStatus. It is saved in the Bundle so a recreated screen shows the
     * same status line.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is set once the connection callback runs; cacheBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a bind is in flight.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started sync task. onStop cancels it so a background pass does not outlive
     * the bound cache service.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track info fields hold the text shown in the track info dialog. setTrackInfo fills them,
     * onPrepareDialog reads them, and they go through the Bundle so a rotated dialog keeps its
     * content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null while the progress dialog is up, and
     * it is saved as a Parcelable so the fetch restarts after recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTaskRunner;
    /**
     * Uri of the last live stream whose info fetch failed. onPrepareDialog skips a new network
     * fetch for that same uri. The field is written from a task callback, and volatile makes that
     * write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from expandable sources. This decides whether the playlist is
     * loaded or expanded asynchronously, saved in onStop and refreshed in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready. It is cleared
     * wherever that play is attempted.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshAction;
    /**
     * Remembers that the refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation when it sees this flag.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh item in the options menu. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
     * and cancel listeners and restored from the Bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSnapshot cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last valid track index reported through onPositionChanged; -1 reports are ignored.
     */
    private int pendingTrackIndex;
    /**
     * Passed to AppUtils.getAppName when a share text has to fall back to the app name.
     */
    int selectedPosition = -1;
    /**
     * Together with pendingTrackAction, this carries a sound request through the confirm dialog,
     * the settings screen and the permission prompt, which all answer later in separate callbacks.
     * -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackAction = -1;
    private PlayMode playerType = PlayMode.STREAM;
    private Toast toast = null;
    private int shuffle = -536870913;
    private int repeat = -536870913;
    /**
     * serviceBinding goes true when bindService is called, and serviceBound goes true in
     * onServiceConnected. onStart checks both so the audio service is bound once per start.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean canShowShareMenu = true;
    /**
     * Flipped on every blinker tick, so the time label alternates between visible and invisible.
     */
    private boolean titleVisible = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation read at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either when the service connects or in refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * When the service connects, this adopts the service's playlist if it is the same list, or
     * hands over ours if the service has none. It then starts a cache sync and runs any pending
     * auto play.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder wraps a reference to the service. The checks below guard against
                // getting null from it.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A non-empty playlist already in the service means something may be playing.
                    // If it is the same list, its instance replaces ours so the current index and
                    // playback state shown match the service. If it is a different list, the
                    // service is left alone.
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(audioServicePlaylist)) {
                            playlist = audioServicePlaylist;
                            // The player type 2 used here matches the PLAYER_TYPE extra sent in
                            // every intent from this class; keep the values the same.
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    } else {
                        // The service has no usable playlist, so this screen's list becomes the
                        // service's list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // Runs only when both playlist and service exist, so the row statuses can be
                    // matched against the track the service now holds.
                    startCacheSync();
                    // An explicit track from the intent wins over the generic pending play. Both
                    // are cleared so the play happens once, even if refreshList runs later.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Rebuilds the menu so onPrepareOptionsMenu can recompute whether "go to current
                // track" is visible now that the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
    /**
     * On connect, this points the cache service at the shared index, merges this podcast's entries
     * and gives the adapter the cache so rows can show download state. On disconnect, it takes the
     * cache away from the adapter.
     */
    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // Selecting the shared cache must come before merging this podcast's file so the
                // merge goes into the selected cache; onStart repeats the same pair when it is
                // already bound.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_FILENAME);
                // Re-marks the audio service active only if it is playing this very list.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache(audioCacheService);
                }
                // The cache is now reachable, so stale statuses can be reconciled against the
                // files on disk.
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // The adapter's cache is cleared at the same time, so no row reads status from a
                // cache service that has gone.
                cacheStatus = null;
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setCache((CacheSnapshot) null);
                }
            }
        };
    /**
     * Each tick applies the current titleVisible value to the time label and then flips it, making
     * the elapsed time blink. Nothing happens until the label has been looked up.
     */
    private BlinkTimer blinker =
        new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (titleVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleVisible = !titleVisible;
                    }
                }
            });
    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later, but only while the service is playing. After a pause or stop the loop ends
     * until something posts it again.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosition = audioService.getPosition();
                        // A position of -1 means the service has no position; the label shows 0:00
                        // instead of formatting -1.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(formatTime(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Collapses the action view on the refresh item, which ends the spinner, and clears
     * startProgress so onCreateOptionsMenu will not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshAction != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshAction);
        }
        startProgress = false;
    }

    /**
     * Save the playlist through the playlist manager service.
     */
    private void savePlaylist() {
        // The playlist object itself goes through the manager's static current-playlist slot, and
        // the intent carries only the file name. setCurrentPlaylist must therefore run before
        // startService.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.action.SAVE", null, this, Podcast24930_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast24930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each caller passes a new request code from RequestCodes.next(). With flags 0, PendingIntents
     * with the same code and an equal intent would be shared, so the distinct codes keep one play
     * request from standing in for another.
     */
    static PendingIntent createPlayPendingIntent(final Context context, Playlist playlist, int index, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
    }

    /**
     * Builds a PLAY command for AudioService with the track index, player type, playlist id and
     * manager action prefix. It also embeds a PendingIntent that asks the playlist manager to load
     * PLAYLIST_FILENAME. An empty or null title adds no TITLE extra.
     */
    private static Intent createPlayIntent(final Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24930_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        }
        Intent loadIntent = Podcast24930_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds share text as title, an optional parenthesised artist, album and formatted date, then
     * the uri, all wrapped in R.string.listening_to. Example: title "Faith", artist "Speaker", no
     * album, date present gives "Faith (Speaker, <short date>) <uri>". With an empty title only
     * the uri is used, and a null item gives an empty string inside the wrapper.
     */
    private String buildTrackDescription(final AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title != null ? item.title : "";
            if (title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;
                // The parentheses appear only when at least one of artist, album or date is
                // present. The nested branches decide where ", " separators go, so the first
                // present part never gets a leading comma.
                if (haveArtist || haveAlbum || haveDate) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveDate) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveDate) {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (haveDate) {
                        Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                desc = title;
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            } else {
                desc = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * Load the saved playlist if it exists and is not older than the given age.
     *
     * @param maxAge the age beyond which the saved playlist is not used
     */
    private void loadPlaylist(final long maxAge) {
        // The result does not come back from this call. The manager answers with PLAYLIST_LOADED,
        // or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist.
        // onCreate passes 0 instead of a day when a track info dialog is being restored.
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.action.LOAD", null, this, Podcast24930_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The same listener is used for both buttons, so callers must tell OK from Cancel by the which
     * argument. Closing the dialog any other way reaches cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Called by the track info tasks; shows the track info dialog in place of the progress dialog.
    private void prepareTrackInfo(final AudioItem track, final TrackInfo2 trackInfo) {
        // The task fields are cleared at once, so a later cancel of the progress dialog finds no
        // task. The dialog swap is posted to the handler so it runs on the main thread after the
        // task callback returns.
        trackInfoTaskRunner = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(track, trackInfo);
                    // A fresh result starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Set the repeat mode and save it for the next time the application starts.
     *
     * @param repeatMode the repeat mode to set
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        // Applies the mode to the service and to this playlist, then stores its enum name under
        // REPEAT_MODE in the shared preferences file. A non-empty message is also shown in a
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (messageText != null && messageText.length() > 0) {
            if (messageText != null && messageText.length() > 0) {
                // Put up a toast to say what the repeat button does.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(messageText);
                    toast.show();
                }
            }
        }
    }

    /**
     * When real info is present, the title becomes the track title, a blank line and the song
     * title, and the stream section lists online state, listeners, peak, maximum and bitrate on
     * five lines. Artist, album and year are always set empty, so onPrepareDialog hides those
     * sections.
     */
    private void setTrackInfo(AudioItem track, TrackInfo2 trackInfo) {
        String shoutcast;
        // The comparison is by identity with TrackInfo2.empty(), which callers pass when a fetch
        // fails.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? track.title + nl + nl + trackInfo.getSongTitle() : track.title;
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * True for a non-null uri that differs from the last failed stream uri; onPrepareDialog uses
     * it to avoid refetching a stream that just failed.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called from the background sync task. The field is copied to a local once so that the null
     * check and the use see the same service reference. It answers false when there is no cache,
     * no file name, or no file at the cache's path.
     */
    private boolean isCachedFileAvailable(String filename) {
        AudioCacheService audioCacheService = this.audioCacheService;
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Records the request first, because the rationale dialog and the permission prompt answer
     * later in other callbacks that read the pending fields. With storage permission already
     * granted, it goes straight to setTrackAsSound and clears the pending state.
     */
    private void handleStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackAction = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the sound kind (1 to 3), so
                                    // onRequestPermissionsResult knows which type to set.
                                    ActivityCompat.requestPermissions(Podcast24930.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackAction = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackAction = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackAction = -1;
                        }
                    };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            return;
        }
        // Permission already granted, so continue.
        switch (requestCode) {
            case RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackAction = -1;
    }

    /**
     * Remembers the text for state saving and looks up the title view lazily. playTrack and onStop
     * null the view, which forces a fresh lookup here.
     */
    private void showStatus(final String textStatus) {
        statusText = textStatus;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(textStatus);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track if it is the same playlist.
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        // Hands the freshly loaded list to the service, carrying over the current track. If the
        // service plays a different list, it returns without touching the service. Otherwise the
        // index is kept if the same item is there, else found by item, else by uri. Example: the
        // service plays item X at index 4, and a refresh inserts a new episode at the top. Index 4
        // no longer holds X, indexOf finds X at 5, and 5 becomes current.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the current track in the loaded playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so list rows show play or pause correctly for the new
                // instance.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Shows a confirm dialog. OK opens the system screen that lets this package write settings,
     * and its result comes back to onActivityResult under WRITE_SETTINGS_REQUEST. Cancel, or any
     * other way out, clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackAction = trackIndex;
        DialogInterface.OnClickListener dialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackAction = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackAction = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackAction = -1;
                }
            };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Refuses, with a toast, when external storage is not mounted, there is no playlist, the index
     * is invalid, or the track is a live stream. A ringtone is also refused on a device with no
     * phone radio. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        // Android will not set the alarm or notification sound unless the sound is in external storage.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasMobileNetwork() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Play the selected track, resuming where it left off if its progress is known.
     *
     * @param index the index of the track to be played
     */
    private void playTrack(final int index) {
        // Sets the playlist's current index, hands the playlist to the service and sends a play
        // command. If the cache has saved progress of 0 or more for the track, SEEK_TO is added so
        // playback resumes there. Nothing is sent when the adapter has no item at that index or
        // the service is not connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(track.uri);
                if (progress >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Clearing the cached view forces showStatus to look it up again.
            trackTitleView = null;
            // Binds with the same intent if not yet bound, so the service connection callback also
            // runs for this play.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Loaded and expanded playlists receive this mode in PlaylistManagerReceiver, so a new list
     * starts with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * A new task is made on every call, and only the latest is kept for onStop to cancel. Calls
     * come from both service connections and from the cache LOADED broadcast.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays and save it
     * afterwards. The template playlist, with path, source, modes and episode class, goes through
     * the static slot before the service starts. The refresh spinner runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast24930/podcast_playlist_407387_214224_24930";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930_Episode";
        Podcast24930_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24930_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24930_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24930_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24930_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Load the list with the current playlist items and start a pending auto play.
     */
    private void refreshList() {
        // The first call creates the adapter with the current playlist and cache, and later calls
        // swap data into the same adapter. A pending auto play then fires only if the service is
        // stopped, or is paused on a different list; because && binds tighter than ||, a service
        // paused on this same list is not restarted.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24930));
        } else {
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
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared in both branches, including when autoPlayTrack was used, so the generic
            // start cannot follow an explicit one.
            autoPlayPending = false;
        }
    }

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
     * Scrolls to the row index saved by saveScrollPosition; with nothing saved, the default 0
     * keeps the list at the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible
     * (RecyclerView.NO_POSITION). It also saves the playlist's playback state name and current
     * index. Nothing is written before the layout manager exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and playing the same list as this screen. The transport
     * buttons and the audio receiver use it to decide whether service commands or messages apply.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Check the Settings.System.canWrite(this) status on API 23 and up.
     * @return the result of the check, or always true before API 23.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reports a phone radio unless the phone type is PHONE_TYPE_NONE. It also answers true when no
     * TelephonyManager is returned.
     */
    private boolean hasMobileNetwork() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item exists, its action view is expanded now. Otherwise startProgress is
     * left true so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean start;
        if (refreshAction != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshAction);
            start = false;
        } else {
            // Start the animation once the refresh action is ready.
            start = true;
        }
        startProgress = start;
    }

    /**
     * Negative positions are ignored. Otherwise this opens the episode screen for the tapped row,
     * behind an interstitial, clearing any copies of it above in the task. The playlist goes
     * through the manager's static slot because the intent carries only the index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast24930_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast24930_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * The service can report -1 while moving between tracks. That value is dropped so the last
     * real index is kept.
     */
    @Override
    protected final void onPositionChanged(int trackIndex, int extra) {
        if (trackIndex != -1) {
            pendingTrackIndex = trackIndex;
        }
    }

    /**
     * Builds the long-press menu from the track's cache status and whether it is the service's
     * current track. The first branch covers remote tracks without a local copy, and the second
     * covers local or already cached ones. Example: a remote track whose status is DOWNLOADING
     * gets only "cancel download", plus pause, stop or rewind when they apply, and share.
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
                // Download entries appear only while the item is not queued, downloading,
                // downloaded or playing. "Download and play" is also left out while it is
                // streaming.
                if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.hasLocalFile(item.uri)) {
                    if (canDownload) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(PLAY_AND_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    // Streaming is offered only when the track is not already streaming,
                    // downloading, downloaded or playing.
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                        menu.add(PLAY_NOT_CACHED_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, rewind depends on the live service position; for any
                    // other track, it depends on the progress saved in the cache.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    // For cached tracks, the state comes from the playlist's stored playbackState
                    // rather than from querying the service. Pause is offered while playing or
                    // preparing, and stop in any state other than stopped.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(PLAY_CACHED_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                    if (item != null && audioCacheService.hasLocalFile(item.uri)) {
                        menu.add(DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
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
        return getString(R.string.Podcast24930_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return startupGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles only the return from the write-settings screen. If writing is now allowed and a
     * request is pending, it goes on to the storage permission step. If not, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackAction != -1) {
                    // Run the request to set a ringtone, alarm or notification.
                    handleStoragePermission(pendingRequestCode, pendingTrackAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play sends the playlist's current index, or 0 with no
     * playlist. Pause and stop are sent only when the service exists. Previous and next go to the
     * service when it plays this list; otherwise they move the local index and redraw rows. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast24930");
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
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through: None, Repeat Track, Repeat List.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 goes to the
     * superclass. Every handled group returns true, and unknown groups fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int result = item.getItemId();
        if (result == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Shows the progress dialog; onPrepareDialog for that dialog starts the actual fetch
            // for gettingTrackInfo.
            case TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(result);
                    if (track != null) {
                        gettingTrackInfo = track;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // The three sound groups share one flow: the write-settings check comes first, then
            // the storage permission, and the request code names the sound kind.
            case SET_RINGTONE_GROUP:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE, result);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, result);
                    }
                }
                break;
            case SET_NOTIFICATION_GROUP:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION, result);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION, result);
                    }
                }
                break;
            case SET_ALARM_GROUP:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM, result);
                    } else {
                        requestWriteSettingsPermission(ALARM, result);
                    }
                }
                break;
            case SHARE_GROUP:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(result);
                        if (track != null) {
                            String desc = buildTrackDescription(track);
                            // Falls back to the app name if the description comes back empty.
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppUtils.getAppName(this, selectedPosition));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Creates a play PendingIntent with a fresh request code, then starts a download that
            // fires it when done. With the cache service bound, it is called directly. Otherwise
            // the cache service is started with the same request as extras, so it still works
            // before binding completes.
            case PLAY_AND_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(result);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playerPlease = createPlayPendingIntent(this, playlist, result, track.title, requestCode);
                        if (playerPlease != null) {
                            // Start the download immediately and play it when done.
                            if (audioCacheService != null) {
                                audioCacheService.startDownloadWithAutoplay(track.uri, false, true, playerPlease);
                            } else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playerPlease);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast24930");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without auto play, through the bound cache service or by starting it with
            // a DOWNLOAD intent when not bound. Live streams and non-remote tracks are skipped.
            case DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(result);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(track.uri, false);
                        }
                    }
                }
                break;
            case CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(result);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both play groups use playTrack. Whether the source is cache or stream is left to the
            // service.
            case PLAY_NOT_CACHED_GROUP:
            case PLAY_CACHED_GROUP:
                playTrack(result);
                Analytics.logEvent("Podcast", "Play", "Podcast24930");
                break;
            // Pause and stop act only on the service's current track of this same list, so a stale
            // menu cannot stop another list's playback.
            case PAUSE_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(result)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(result)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // On the playing track, this seeks the service to 0 and clears saved progress. On any
            // other track, it only clears the cache's saved progress. Rows are redrawn only if
            // something was reset.
            case REWIND_GROUP:
                if (audioService != null && playlist != null) {
                    boolean resetProgress = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(result)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(result), 0);
                        }
                        resetProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(result), 0);
                        resetProgress = true;
                    }
                    if (resetProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache is bound, or sends a DELETE intent
            // otherwise; the DELETED broadcast then triggers the toast in
            // AudioCacheServiceReceiver.
            case DELETE_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(result);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", track.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and status state from the Bundle, reads the auto play
     * index, then obtains the playlist. If the manager is idle, an expandable list is loaded
     * asynchronously and a fixed one is built from resources and shown at once. If the manager is
     * already busy, its broadcast will bring the list and only flags and the spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24930_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A fetch in progress counts as restoring track info too, which changes the max age
            // passed to loadPlaylist below.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                showStatus(statusText);
            }
            startProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // The busy check avoids starting a second load or expansion while one from an earlier
        // instance is still running.
        if (!Podcast24930_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the playlist if the source of the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24930_track_types, R.array.Podcast24930_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? MAX_AGE_MILLISEC : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the built-in playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast24930/podcast_playlist_407387_214224_24930";
                Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Podcast24930_track_files, R.array.Podcast24930_track_titles, R.array.Podcast24930_track_descriptions, R.array.Podcast24930_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930_Episode";
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start, both flags are computed here. On recreation they came from the
            // Bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24930_track_types, R.array.Podcast24930_track_files);
            }
            if (Podcast24930_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the two dialogs. The info dialog inflates trackInfoView, which onPrepareDialog fills
     * in, and OK or cancel mark it closed. Cancelling the progress dialog cancels the running
     * fetch and removes the dialog, so a late result is not shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  showingTrackInfo = false;
                              }
                          })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  showingTrackInfo = false;
                              }
                          })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTaskRunner != null) {
                                trackInfoTaskRunner.cancel(true);
                                trackInfoTaskRunner = null;
                                gettingTrackInfo = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Inflates the options menu. Share is pinned as an action when allowed and removed otherwise.
     * The refresh item is kept only for expandable lists, and a spinner asked for earlier starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (canShowShareMenu) {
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
        if (needRefreshAction) {
            refreshAction = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshAction = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any info fetch still running and drops the service reference; the binding itself was
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTaskRunner != null) {
            trackInfoTaskRunner.cancel(true);
            trackInfoTaskRunner = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. "Go to current track" opens the episode screen for the service's
     * current track of this list, or shows a toast when there is none. Refresh saves the scroll
     * position before expanding. Share builds text from the service's now-playing text and uri
     * when active, else from the current item, else from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (sameList && trackIndex != -1) {
                        Intent intent = new Intent(this, Podcast24930_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast24930_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast24930");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                String desc = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = buildTrackDescription(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppUtils.getAppName(this, selectedPosition));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(sendIntent);
                break;
            // Both shuffle items return false and are passed to the superclass by the final
            // return.
            case R.id.shuffle_mode_off: {
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                result = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                result = false;
                break;
        }
        // The superclass is consulted only for items this switch left unhandled.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position here so it survives the screen being left or destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream statistics, description) is
     * shown only when its text is non-empty and hidden together with its heading and rule. For the
     * progress dialog, a background task matching the track kind is started, and its callback
     * hands the result to prepareTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // scrolling earlier would be clamped to the unmeasured height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem track = gettingTrackInfo;
            if (track != null) {
                // A live stream whose uri just failed gets empty info at once instead of another
                // request. On error, the uri is recorded in lastBadHtml before empty info is
                // shown.
                if (track.type.isLiveStream()) {
                    // Check for a previous bad html error.
                    if (isNewBadHtml(track.uri)) {
                        gettingTrackInfo = track;
                        Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                prepareTrackInfo(track, trackInfo);
                            }

                            @Override
                            public void onError(String uri, int errorCode) {
                                lastBadHtml = uri;
                                prepareTrackInfo(track, TrackInfo2.empty());
                            }
                        };
                        StreamInfoTask taskRunner = new StreamInfoTask(callback);
                        trackInfoTaskRunner = taskRunner;
                        taskRunner.execute(track.uri);
                        return;
                    }
                    prepareTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                gettingTrackInfo = track;
                Downloader.DownloadListener2 callback = new Downloader.DownloadListener2() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        prepareTrackInfo(track, trackInfo);
                    }

                    @Override
                    public void onError(String uri, int errorCode) {
                        prepareTrackInfo(track, TrackInfo2.empty());
                    }
                };
                // Assets are opened by path under the playlist folder. Example: folder "media" and
                // uri "ep1.mp3" give "media/ep1.mp3", and an empty or null folder gives "ep1.mp3".
                // If opening fails, the info dialog is shown with empty info instead.
                if (track.isAsset()) {
                    AssetInfoTask taskRunner = new AssetInfoTask(callback);
                    trackInfoTaskRunner = taskRunner;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        taskRunner.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTaskRunner = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    setTrackInfo(track, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask taskRunner = new RemoteInfoTask(callback);
                trackInfoTaskRunner = taskRunner;
                taskRunner.execute(track.uri);
                return;
            }
            // No track to fetch, so the progress dialog is removed after the current callback.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    /**
     * Shows "go to current track" only when the service holds this same list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean hasCurrentTrack = false;
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                hasCurrentTrack = sameList && currentIndex != -1;
            }
            gotoCurrentTrack.setVisible(hasCurrentTrack);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 set the matching sound type when the first result is granted; an empty
     * result array means the prompt was cancelled. Pending state is cleared after every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackAction = -1;
    }

    /**
     * When the screen returns, an expandable list is refreshed according to the manager's saved
     * status: EXPANDED triggers a new expansion, and SAVED reloads with the one-day limit. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Load the saved playlist if there is one, otherwise expand the playlist.
            AdLoader.reset();
            PlaylistStatus status = Podcast24930_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISEC);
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
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the transient state like scroll position and open dialogs.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The dialog's scroll offset is read at save time, because the view is the only place it
        // is tracked while the dialog is open.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service. Starting the cache service
     * as well keeps it running after unbind. If the cache is already bound, the shared and podcast
     * caches are reselected and merged. Each receiver is registered only when its field is null,
     * and onStop nulls them, so registration happens once per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            // Set the binding flag true immediately so it cannot be entered a second time.
            serviceBinding = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this, AudioService.class);
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The application context is used, matching the cache service intents elsewhere.
            // BIND_IMPORTANT raises the cache service's priority while bound.
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            if (cacheBound && audioCacheService != null) {
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.loadAndMerge(CACHE_FILENAME);
            }
        }
        // Register the audio cache service receiver.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Register the audio service receiver.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        // Register the set ringtone service receiver.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register the playlist manager receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Save the playlist if it is expandable, then release the services and receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        AudioCacheService.requestSaveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Neither service result changes anything on this screen.
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded list replaces the current one, takes
     * the repeat and shuffle modes, is synced to the service and shown. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced. It is true when the service exists
                // and either has no list or holds the same list as before, and in that case the
                // new list is handed to the service afterwards.
                boolean isAnythingPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Some of the simple playlist attributes need to be copied into the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Podcast24930_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // A loaded list is saved again. An expanded one is not, since expandPlaylist
                    // already asked the manager to save after expanding.
                    savePlaylist();
                    if (isAnythingPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Enable the goto track menu item.
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAnythingPlaying = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlistCopy = Podcast24930_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (isAnythingPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }
            if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24930.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorCodeText = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (errorCodeText != null) {
                    // Enum.valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeText);
                    switch (errorCode) {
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
     * Reacts to cache broadcasts. Status changes redraw the rows. A reload of either cache file
     * starts a new sync and redraws. Deletions of this list's tracks show a toast, and errors with
     * a message show that message.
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
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    // Report that the file was deleted.
                    Toast.makeText(Podcast24930.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Both the shared cache file and this podcast's own file affect these rows, so a
                // load of either triggers the sync.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals(CACHE_FILENAME))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast24930.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this list. State changes redraw the
     * rows. Position changes move the seek bar if one is attached. Errors with a message replace
     * the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore audio messages targeted to other playlists.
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
                    int seekPosition = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatus(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache with the disk and the player in the background, and returns whether any
     * entry changed. Each item checks isCancelled, so onStop's cancel stops the pass between
     * items. onPostExecute redraws the list only for an uncancelled pass that changed something.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            AudioCacheService audioCacheService = Podcast24930.this.audioCacheService;
            boolean itemsChanged = false;
            if (playlist != null && audioCacheService != null) {
                boolean externalStorageMounted = StorageUtils.isExternalStorageAvailable();
                boolean isDownloadAllowed = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is compared against
                    // instead, so no row here is treated as the current track.
                    AudioItem currentStream = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentStream);
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cachedItem = audioCacheService.getItem(uri);
                                // Example: an entry marked available whose file was removed is set
                                // unavailable and the rows are redrawn. An unavailable DOWNLOADED
                                // entry becomes available again if its file is back; otherwise it
                                // returns to NONE and can be downloaded again.
                                if (cachedItem.available) {
                                    // Mark the item unavailable if its file no longer exists.
                                    if (!(externalStorageMounted && isCachedFileAvailable(cachedItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageMounted && isCachedFileAvailable(cachedItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        // Set the status back to none, so that the item can be downloaded again.
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheStatus status = cachedItem.status;
                                // Queued downloads are restarted only when StorageUtils allows
                                // downloads and the item is remote and not live. Any entry still
                                // marked PLAYING or STREAMING that is not the current track of
                                // this list is reset to STOPPED.
                                if (isDownloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    // Restart the queued download.
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isThisPlaylist || !isCurrentTrack)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The current track's entry copies the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // it as it is.
                            if (isThisPlaylist && isCurrentTrack) {
                                // Match the status of the current track to the audio service.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file availability is checked; play states are not
                    // touched because there is nothing to compare them with.
                    for (int i = 0, size = playlist.size(); i < size && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isCached(uri)) {
                                CacheItem cachedItem = audioCacheService.getItem(uri);
                                if (cachedItem.available) {
                                    if (!(externalStorageMounted && isCachedFileAvailable(cachedItem.fileName))) {
                                        audioCacheService.setAvailable(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cachedItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageMounted && isCachedFileAvailable(cachedItem.fileName)) {
                                        audioCacheService.setAvailable(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            if (!isCancelled() && itemsChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
