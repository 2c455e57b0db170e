/*
 * Shows one podcast's episode list and drives playback, downloads and ringtone setting from it.
 * The list is built from resource arrays or, when it is expandable, comes from a playlist manager
 * service that loads saved JSON or expands the track arrays and replies by local broadcast. The
 * result replaces the playlist field, goes through syncServicePlaylist to the audio service and is
 * drawn by refreshList. onStart binds the audio and cache services and registers four receivers,
 * and onStop saves, unbinds and unregisters them, so service calls here are guarded by null checks
 * on the service fields. Context-menu picks carry the action as group id and the list index as
 * item id, and PlaylistCacheTask reconciles cache entries with the files on disk and with what is
 * playing.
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
import android.media.MediaMetadataRetriever;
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
 * The listener interfaces let the PlaylistAdapter report row clicks, context-menu creation and
 * cache events back here. refreshList passes this activity to the adapter constructor three times
 * for these roles, together with the playlist and the cache service.
 */
public class Podcast39690 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Ids for the showDialog and onCreateDialog pair. DIALOG_GETTING_TRACK_INFO is the spinner
     * whose onPrepareDialog starts the metadata fetch. DIALOG_TRACK_INFO then shows whatever the
     * fetch gathered.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, so onActivityResult can tell that return
     * apart and resume a pending ringtone request.
     */
    private static final int WRITE_SETTINGS_CODE = 50;

    /**
     * Static, so every instance shares it. When it is false, onCreateItemContextMenu leaves out
     * the download entries but keeps cancel, stream and the playback entries.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * A single static gate, consulted by shouldShowAds, decides whether this screen may show ads.
     */
    private static AndromoActivity.AdGate adGate = new AndromoActivity.AdGate();
    /**
     * Last text given to showStatus. It is saved in the bundle so the status line comes back after
     * recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Inflated once per dialog creation in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. Each section is hidden when its string is null or empty,
     * and all of them travel through the saved bundle so an open dialog survives rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, or null when no fetch is pending. It is parcelled into
     * the bundle so onCreate can re-open the spinner, which restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. The spinner's cancel listener and onDestroy cancel it, and each
     * listener clears it on completion.
     */
    TrackInfoTask currentTask;
    /**
     * Volatile because it is read by isNewHtml. It is restored from and saved to the bundle under
     * the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes through the playlist manager rather than being built in place. It
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the list and the audio service exist. Either service
     * connection or refreshList consumes it, whichever runs last.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action view used as a progress indicator. It is null until the options menu is
     * built, or when needRefreshAction removed the entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested while refreshMenuItem was still null. onCreateOptionsMenu
     * honours it, and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh entry. It is set only for expandable playlists,
     * since only those can be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list on screen. The adapter, the audio service (via setPlaylist) and the manager's
     * static slot may all hold this same object, so changes to its current index or modes are seen
     * by all of them.
     */
    private Playlist playlist;
    /**
     * Cleared together with the adapter's cache when the cache service disconnects.
     */
    private CacheSnapshot cacheProvider;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Updated from applyThemeColors whenever the base class supplies a colour index other than -1.
     */
    private int currentTrackIndex;
    /**
     * Passed to AppUtils.getAppName to build the fallback share text when no track text is
     * available.
     */
    int sharedTrackIndex = -1;
    /**
     * The pending ringtone action: group 1 ringtone, 2 notification, 3 alarm, plus the list index.
     * Both stay -1 when no request is in flight, and every dialog outcome or permission result
     * resets them.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * One reused toast, so quick repeat-mode taps replace the message instead of queueing several
     * toasts.
     */
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastSeekTrack = -536870913;
    /**
     * The started flag is raised as soon as a bind is requested, so a second onStart before
     * onServiceConnected does not bind twice. onStop clears both flags when it unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * These flags gate context-menu groups 1 to 3 in onContextItemSelected. shareEnabled gates
     * both the share entry and group 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share action pinned to the bar or removes it.
     */
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main looper. Metadata callbacks
     * use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed at
     * most once by the service connection or by refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * The binder's reference is taken as the service, after which this activity either adopts the
     * service's playlist or hands over its own. Then it refreshes the cache status and fires any
     * launch auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through a reference whose get() may yield null, which
            // is why the block below also checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist en = audioService.getPlaylist();
                // The service already has a non-empty list. If it is the same playlist, this
                // activity switches to the service's object so both share one current index and
                // state. A different list is left untouched.
                if (en != null && en.size() != 0) {
                    if (playlist.isSamePlaylist(en)) {
                        // update playlist reference
                        playlist = en;
                        // Player type 2 is the value this activity always writes before it drives
                        // the service, and the same value goes into play intents as PLAYER_TYPE.
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(en);
                        }
                    }
                }
                else {
                    // audio service has no playlist, so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // The cache task needs the service to mark the playing item as PLAYING, STREAMING
                // or PAUSED, so it is re-run once the connection exists.
                startPlaylistCacheTask();
                // An explicit launch track wins over the pending play-from-start flag. Both are
                // cleared after use so launch auto-play fires once. refreshList has the matching
                // path for a list that arrives after this connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can re-evaluate the goto-current-track
            // entry now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference is kept until onDestroy nulls
            // it.
            audioServiceBound = false;
        }
    };

    /**
     * Binds the cache service that stores download state and playback progress per URI, and wires
     * it into the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, and this podcast's own file is then merged
            // with loadAndMerge. onStart repeats the same pair when it finds the service still
            // bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39690_cache.dat");
            // When the service already plays this playlist, auto-play is re-enabled on it.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                // ensure audio service auto-play is enabled
                audioService.setAutoPlay(true);
            }
            // Giving the adapter the cache lets rows show download status and saved progress.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // Now that a cache exists, the task can check each cached entry against the files on
            // disk.
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the cache consumers are cut off here: the adapter stops reading the lost
            // service and cacheProvider is dropped. The cacheService field itself is left for
            // onStop to clear.
            cacheServiceBound = false;
            cacheProvider = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each tick flips the current-time view. blinkVisible holds the state the next tick will
     * apply, so starting from false the first tick hides the text and the second shows it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second. The runnable re-posts itself through the
     * seek bar only while the service reports playing, so the loop ends by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null)
                return;
            int seek = audioService.getPosition();
            // A position of -1 means the service has no position, and the label then reads 0:00
            // instead of a formatted time.
            if (seek != -1) {
                seekBar.setProgress(seek);
                setCurrentTimeText(TimeFormatter.format(seek));
            }
            else {
                seekBar.setProgress(seek);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Podcast39690.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Collapses the refresh action view and clears the deferred-start flag, so the next
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * The manager reads the playlist from its static slot rather than from the intent, so
     * setCurrentPlaylist must run before startService. The file name matches the one used for
     * loading and expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.action.SAVE",
                null, this, Podcast39690_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39690_playlist.json");
        Podcast39690_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh RequestCodes value,
     * because PendingIntents with the same intent and request code are treated as one and reused,
     * which would mix up tracks.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int trackIndex,
                                                String defaultName,
                                                int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, defaultName), 0);
    }

    /**
     * Builds a PLAY command for AudioService carrying the track index, player type 2, the playlist
     * id when there is one, the manager's action prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String defaultName) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39690_PlaylistManager.getActionPrefix());
        // The title extra is added only when the name is non-empty, so the service never receives
        // an empty title.
        if (defaultName != null && !defaultName.isEmpty()) {
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", defaultName);
        }
        // Also attaches a PendingIntent that makes the manager reload this podcast's saved JSON,
        // so the service can get the list back when it starts from the intent alone.
        Intent loadIntent = Podcast39690_PlaylistManager.createLoadIntent(context, "Podcast39690_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text. With a title it gives "Sermon 1 (Album, Artist, date) uri", and each
     * missing part drops out with its comma: an artist-only item gives "Sermon 1 (Artist) uri",
     * and no metadata at all gives "Sermon 1 uri". Without a title only the URI is used, or an
     * empty string when that is missing too. The result is then wrapped in the listening_to
     * resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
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
                            // The item's date string is parsed and shown abbreviated in the
                            // device's date style. The same formatting appears in all three
                            // branches.
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        Date date = DateParser.parse(year);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // A non-empty title is always followed by one space and then the URI.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                String from = item.uri;
                if (from != null && from.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text still goes through the listening_to format.
        return getString(R.string.listening_to, text);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead. onCreate passes one day, or 0 when track info was on screen, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long cacheDuration) {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.action.LOAD",
                null, this, Podcast39690_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39690_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDuration);
        startService(intent);
    }

    /**
     * Both buttons share one listener that switches on the button id. The cancel listener covers
     * back or outside-touch dismissal, so every way out resets the caller's pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Clears the fetch state before posting, so a cancel arriving meanwhile finds no task. The
     * posted runnable closes the spinner and opens the info dialog.
     */
    private void scheduleTrackInfo(final AudioItem item, final TrackInfo2 info) {
        currentTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String sts;
                    // The empty placeholder is compared by identity, so only a real result fills
                    // the listener and bitrate lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lf = System.getProperty("line.separator");
                        // When stream info carries a song title, the dialog title becomes the item
                        // title, a blank line, and then the song title. Otherwise it is just the
                        // item title.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lf + lf + info.getSongTitle() : item.title;
                        // Five lines follow: online or offline, current and unique listeners,
                        // peak, maximum and bitrate. They are joined with the platform line
                        // separator.
                        sts = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        sts = "";
                    }
                    trackInfoShoutcast = sts;
                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them. The scroll position starts from the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the playlist and persists it under REPEAT_MODE. The
     * menu path passes a null message, so only the toolbar toggle shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
                // commit writes synchronously, so the mode is on disk before the toast shows.
                editor.commit();
            }
        }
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

    /**
     * False for a null URI or for one equal to lastBadHtml. For live streams, false means the
     * fetch is skipped and empty info is shown at once.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's path. It is false when the service is unbound
     * or the name is null or empty, which the cache task treats as the file being gone.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Second step of setting a ringtone, notification or alarm. The item is remembered first so
     * the permission callback can act on it later.
     */
    private void requestStoragePermission(int group, int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;
        // Without storage permission, the user either sees a rationale dialog or the system prompt
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The group number doubles as the permission request code, so
                                // onRequestPermissionsResult maps 1, 2 and 3 back to the ringtone
                                // type. The pending fields stay set until that callback clears
                                // them.
                                ActivityCompat.requestPermissions(Podcast39690.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionGroup);
                                break;
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            // Permission has not been refused before, so the system prompt is shown without a
            // rationale, again keyed by group.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            return;
        }
        // Permission is already held, so the action runs at once. Any other group number does
        // nothing.
        switch (group) {
            case 1:
                setRingtoneFromItem(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(item, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reset after acting, since no permission callback will follow on this path.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * The view lookup is cached. playTrack and onStop null it, so the next call finds it again.
     */
    void showStatus(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // points the audio service at the new playlist, keeping the track it is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service, or no new list, nothing happens. A service that has no list simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // The match is against the playlist field, which the broadcast receivers have
                // already set to newPlaylist. If the service's list differs and is not even the
                // same playlist, the method returns without handing it over, so a different
                // podcast keeps playing undisturbed.
                if (!audioPlaylist.matches((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the playing track in the new list. Example: the service is at index 3,
                    // but the refreshed list gained an episode at the top, so item 3 is no longer
                    // the same. indexOf then finds the track at 4, or indexOfUri matches it by
                    // URI.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An unresolved index of -1 fails isValidIndex, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so context-menu checks that read
                // playlist.playbackState stay correct.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * First step when the app cannot modify system settings. The positive button opens the system
     * screen, and onActivityResult continues with the storage step when the user returns.
     */
    private void requestWriteSettingsPermission(int group, int item) {
        pendingPermissionGroup = group;
        pendingPermissionItem = item;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // launch the settings screen for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system open this app's own entry instead of
                        // the full list.
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        Podcast39690.this.startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    }
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and finally the device has telephony, a check only the ringtone type needs. Any
     * failure shows a toast naming the reason. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtoneFromItem(int soundItemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(soundItemIndex) ? playlist.getItem(soundItemIndex) : null;
                if (ai != null) {
                    if (!ai.type.isLiveStream()) {
                        // Devices without telephony may still set notification and alarm sounds.
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", ai);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays a list row through the audio service. The playlist cursor moves first, so the service
     * sees the chosen track as current.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes through the adapter. Without an adapter it is null and nothing is
            // started.
            item = (AudioItem) adapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            // The action string comes from the service instance, so the intent targets whatever
            // class and prefix it uses.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Saved progress from the cache lets playback resume where it stopped. Negative
                // values mean none, so no seek is sent.
                int position = cacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Nulled so showStatus finds the title view again.
            trackTitleView = null;
            // Binding with the same play intent makes sure this activity connects even when the
            // service was started elsewhere.
            if (!audioServiceBound) {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Gives the display name for a RingtoneManager type. Callers only pass the ringtone,
     * notification or alarm constants, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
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

    /**
     * Same lazy lookup and caching as showStatus, for the elapsed-time label.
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
     * Creates a fresh task each time, because an AsyncTask can be executed only once. execute runs
     * it on the framework's default executor.
     */
    private void startPlaylistCacheTask() {
        playlistCacheTask = new PlaylistCacheTask();
        if (playlistCacheTask != null) {
            playlistCacheTask.execute();
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The reply comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast39690_PlaylistManager.class);
        // The expander describes the list (path, source, modes, episode class) and is stored in
        // the manager's static slot. The intent then carries only resource ids and the file name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast39690/podcast_playlist_407387_214224_39690";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690_Episode";
        Podcast39690_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39690_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39690_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39690_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39690_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME",
                "Podcast39690_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler, unlike
        // LOADED, does not call savePlaylist.
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the refresh spinner, or defers it until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Does nothing before the RecyclerView exists. The first call creates the adapter with the
     * current playlist and cache, and later calls swap them in.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39690));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not passed on, so a rebind race cannot blank the rows' cache
                // state.
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        // The scroll position is restored only after the adapter is attached, so the position it
        // names exists.
        restoreListPosition();
        // Second place where launch auto-play can fire, for when the list arrived after the
        // service connected. It plays only if the service is stopped, or is paused on a
        // different playlist, so a track the user already has running is not restarted. The flags
        // are cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    // the playlist wasn't ready when the service connected, so do it now
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode applied to every playlist this activity builds or receives.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode mode = defaultMode;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position only when a layout manager exists, along with the playback state and
     * current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // No fully visible row gives -1, which is stored as 0. Example: mid-scroll with two
            // half-shown rows saves the top of the list.
            int topVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisible == -1)
                topVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisible);
                    // Playback state and current track are stored beside the list index, under
                    // keys this activity does not read back itself.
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
     * Whether the bound service is playing this list. The prev and next buttons, the receivers and
     * the menus use it to pick between commanding the service and changing only the local cursor.
     */
    private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    /**
     * Before API 23 there was no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device that reports PHONE_TYPE_NONE
     * is refused.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED. Read-only storage counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before the menu exists, the request is only recorded in refreshAnimating for
     * onCreateOptionsMenu. Once it exists, the action view expands and the flag is cleared.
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

    /**
     * Opens the episode screen for the tapped row. A negative index, such as a row not bound to a
     * position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast39690_Episode.class);
        // CLEAR_TOP reuses an episode screen already on the stack instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The episode screen reads the playlist from the manager's static slot, so it is published
        // before launch.
        Podcast39690_PlaylistManager.setCurrentPlaylist(playlist);
        // An interstitial ad may show first. The launcher starts the episode screen afterwards.
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * The base class reports a colour index. -1 means none and leaves the stored index unchanged.
     */
    @Override
    protected final void applyThemeColors(int colorIndex, int pct) {
        if (colorIndex != -1) {
            currentTrackIndex = colorIndex;
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a cache service only the share entry is offered.
            if (cacheService != null) {
                // Remote, downloadable items with no local copy get download and stream entries.
                // Local or already downloaded items fall to the play, stop and delete branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (cacheMenuEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing. Download-and-play is also left out while the item
                        // is streaming.
                        boolean canDownload = cacheService != null
                                && (status = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while the download is running.
                    if (cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // Pause, stop and rewind act on the service, so they need this playlist to be
                    // the service's list with this row as current.
                    boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (isActive && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs a position past 0. A row that is not active can still be
                    // rewound when the cache holds progress for it.
                    if (isActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Same active test as above, but pause and stop follow the playlist's copied
                    // playbackState rather than the service's own flags.
                    boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered unless this very row is already playing.
                    if (!isActive || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isActive) {
                        // Pause is also offered while the track is still preparing.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only when a local downloaded file exists for the URI.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row, regardless of the cache branches above.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() { return false; }

    @Override
    public final String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected final String getActivityType() { return "Podcast"; }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast39690_activity_title);
    }

    /**
     * The ad gate is asked with the placement name none, under this activity.
     */
    @Override
    protected final boolean shouldShowAds() { return adGate.isAllowed(this, "none"); }

    @Override
    protected final void setContentLayout() { setContentView(R.layout.audio_main); }

    /**
     * Besides the base class ads, a banner is loaded into the content's ad container.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Return from the write-settings screen. If permission is now granted and a ringtone request
     * is still pending, the flow goes on to the storage step. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    requestStoragePermission(pendingPermissionGroup, pendingPermissionItem);
                }
            }
            else {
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
     * Transport buttons. Play re-sends the playlist and its current index to the service, and the
     * other buttons forward stop, pause, previous or next as service intents.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    // Plays from the playlist's current index, or from 0 with no playlist. Unlike
                    // playTrack, no saved seek position is added.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    Analytics.logEvent("Podcast", "Play", "Podcast39690");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, the service moves tracks. Otherwise only the
                // local cursor moves, and the list is redrawn to highlight it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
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
            else if (id == R.id.indicator_shuffle) {
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode. A missing playlist counts as OFF.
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
     * Dispatches a context-menu pick. The item id is the row index set in onCreateItemContextMenu,
     * and the group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Entries without a row index go to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the item and opens the spinner dialog, whose onPrepareDialog starts the
        // metadata fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(index);
                if (ai != null) {
                    pendingTrackItem = ai;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Ringtone, notification and alarm follow the same chain: the write-settings grant
                // if needed, then storage permission, then SetRingtoneService.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem en = playlist.getItem(index);
                        if (en != null) {
                            // The share text is built like the options-menu share and falls back
                            // to the app name when empty.
                            String text = buildNowPlayingText(en);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, sharedTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            // Download and play: the finished download fires a play PendingIntent for this row,
            // with a fresh request code so it does not merge with earlier ones.
            case 11:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayPendingIntent(this, playlist, index, ai.title, requestCode);
                        if (playIntent != null) {
                            if (cacheService != null) {
                                // A bound cache takes the call directly. Otherwise the same
                                // request goes as a DOWNLOAD intent, which also starts the
                                // service.
                                cacheService.startDownloadWithAutoplay(ai.uri, false, true, playIntent);
                            }
                            else {
                                Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", ai.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            Analytics.logEvent("Podcast", "Play", "Podcast39690");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download: the direct call when bound, otherwise an intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", ai.uri);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.startDownload(ai.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service, because no intent fallback exists for it.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            // Stream and play both use playTrack, which resumes from any saved cache progress.
            case 14:
            case 15:
                playTrack(index);
                Analytics.logEvent("Podcast", "Play", "Podcast39690");
                break;
            // Pause and stop apply only when this row is the service's current track in this
            // playlist, which prevents pausing another podcast.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind seeks the live player to 0 when this row is playing. For any other row it
            // only resets the saved progress, so the next play starts from the beginning. The list
            // is then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded copy directly or through a DELETE intent. The cache then
            // broadcasts DELETED, which shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(index);
                    if (ai != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", ai.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteItem(ai.uri);
                        }
                    }
                }
                break;
            default:
                // Groups with no case here go to the base class.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list view, restores dialog and refresh state, and picks how the playlist is
     * obtained. Services and receivers are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched first because onStart registers every receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Podcast39690_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean wasShowingTrackInfo;
        // Restores what onSaveInstanceState wrote, and those keys must stay identical. A pending
        // fetch item counts as track info being shown, so loading is not forced to refresh.
        if (savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            wasShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent can ask for a track to play automatically once list and service
            // are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the playlist is either requested from it (expandable) or built
        // directly from the resource arrays and shown at once.
        if (!Podcast39690_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39690_track_types,
                    R.array.Podcast39690_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved list up to one day old. When a track-info dialog
                // is being restored, 0 is passed instead.
                long maxAge = !showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast39690/podcast_playlist_407387_214224_39690";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Podcast39690_track_files,
                        R.array.Podcast39690_track_titles,
                        R.array.Podcast39690_track_descriptions,
                        R.array.Podcast39690_track_types);
                withResources.source = Playlist.PlaylistSource.MANUAL;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690_Episode";
                playlist = withResources.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy, so its broadcast will deliver the list. A fresh start
            // still needs to know whether the playlist is expandable, while a recreated activity
            // has it from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39690_track_types,
                        R.array.Podcast39690_track_files);
            }
            // An expansion already in progress shows the spinner, which the EXPANDED or ERROR
            // broadcast later stops.
            if (Podcast39690_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded when a display is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two dialogs. The track-info view is created here and kept in trackInfoView, so
     * onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancelling the spinner stops a running fetch and removes the dialog, so
                        // it is rebuilt, and the fetch restarted, next time. With no task running
                        // nothing is reset.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps share and refresh only when enabled. A spinner start requested earlier runs once the
     * refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible) {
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
        // The refresh item is kept only when the playlist can be re-expanded. Otherwise the
        // reference is nulled so the spinner helpers do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The running metadata task is cancelled so its callback does not post into a destroyed
     * activity, and the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the service's current track, but only when the service
            // plays this list. Otherwise a no-current-track toast appears.
            case R.id.goto_current_track: {
                Intent intent = null;
                if (playlist != null && audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isSame && trackIndex != -1) {
                        intent = new Intent(this, Podcast39690_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast39690_PlaylistManager.setCurrentPlaylist(playlist);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                result = true;
                break;
            }
            // The scroll position is saved first, because the expanded list replaces the adapter's
            // data and refreshList then restores it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Podcast", "Refresh", "Podcast39690");
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Share text prefers the service's now-playing text followed by the current URI,
            // skipping the no_track placeholder. It falls back to the playlist's current item, and
            // finally to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: with no active service and no current index the text stays empty and
                // becomes listening_to with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(this, sharedTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it survives the process being killed while in
     * the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the track-info dialog, or starts the metadata fetch behind the spinner. It runs on
     * every showDialog, including re-showing after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(text);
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
                            // out. Otherwise the saved offset would exceed the content height and
                            // be clamped.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // restore the saved scroll position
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
            // Chooses the fetcher by item kind: stream status for live streams, embedded tags for
            // assets, and a remote read for other URIs. Each path ends by closing the spinner and
            // showing DIALOG_TRACK_INFO.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 result) {
                                    currentTask = null;
                                    // A null result becomes the empty placeholder, and
                                    // scheduleTrackInfo then shows only the title and description.
                                    TrackInfo2 info = result instanceof TrackInfo2 ? result : TrackInfo2.empty();
                                    scheduleTrackInfo(item, info);
                                }
                            };
                            // The task is stored before execute, so a cancel that arrives at once
                            // can still stop it.
                            Downloader downloader = new Downloader(listener);
                            currentTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else {
                            scheduleTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 result) {
                                currentTask = null;
                                // A real result fills the title, artist, album and year, each
                                // falling back to empty. The title falls back to the item's own
                                // title.
                                if (result != null && result != TrackInfo2.empty()) {
                                    pendingTrackItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                String infoText = "";
                                                String title = result.title;
                                                if (title != null) {
                                                    infoText = title;
                                                }
                                                trackInfoTitle = infoText.length() > 0 ? infoText : item.title;

                                                infoText = "";
                                                String artist = result.artist;
                                                if (artist != null) {
                                                    infoText = artist;
                                                }
                                                trackInfoArtist = infoText;

                                                infoText = "";
                                                String album = result.album;
                                                if (album != null) {
                                                    infoText = album;
                                                }
                                                trackInfoAlbum = infoText;

                                                infoText = "";
                                                String year = result.year;
                                                if (year != null) {
                                                    infoText = year;
                                                }
                                                trackInfoYear = infoText;

                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;

                                                trackInfoShoutcast = "";
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                                else {
                                    // no metadata available
                                    pendingTrackItem = null;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoDescription = item.description;
                                                trackInfoShoutcast = "";
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Asset tracks sit under the playlist folder. Example: folder Podcast39690
                        // and uri ep1.mp3 open as Podcast39690/ep1.mp3, while an empty or null
                        // folder uses the uri alone.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(getAssets().openFd(path));
                            }
                            catch (IOException x) {
                                // A missing asset still ends in the info dialog, showing just the
                                // item's title and description.
                                x.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, for example after a cancel, the spinner just closes.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The goto-current-track entry shows only when the service plays this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isSame && trackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone groups passed in requestStoragePermission. A grant
     * sets the matching sound for the remembered item, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = pendingPermissionItem;
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = pendingPermissionItem;
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    itemIndex = pendingPermissionItem;
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared whatever the outcome, so a stale item cannot be used by a later
        // grant.
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Returning from the background re-syncs an expandable list. An EXPANDED manager status
     * triggers a fresh expansion, and SAVED reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Podcast39690_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress, until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key here must match the one onCreate reads. The dialog's scroll offset is read from the
     * live view only while it is showing, and the previous value is kept otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-establishes everything onStop releases: both service bindings and the four local
     * receivers.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound. Binding with START and player type 2 creates it if
        // needed.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent i = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound, so it keeps running after onStop unbinds it
        // and can finish downloads.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent intent = new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // Still bound from before, so the cache selection and merge are redone without a new
            // connection.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39690_cache.dat");
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it. This pairing stops a receiver from being registered twice.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved with its latest playback state, but only when the manager is not
        // already saving or expanding, to avoid racing its write.
        if (playlistExpandable && !Podcast39690_PlaylistManager.isSavingOrExpanding(this)) {
            // if there's no save/expand operation in progress, save the playlist with the latest playback status
            savePlaylist();
        }
        // The cache task is cancelled before the cache service is released.
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter drops the cache before the service is unbound, so rows do not read a
        // released service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheSnapshot) null);
        }
        // The save request is issued while cacheService is still set, since it is nulled just
        // below.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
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
        // These view references are nulled so the next start looks them up fresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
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
     * Handles playlist manager replies for this podcast: installs a loaded or expanded list, falls
     * back to expanding when loading fails, and stops the spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing ours
                // when it has no list or has the same one as the old field.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast39690_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // A loaded list gets repeat OFF and the activity's shuffle mode, then is
                    // synced, drawn and saved back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was on the old list, it is pointed at the new object, even
                    // if syncServicePlaylist returned early.
                    if (isPlaying) {
                        // audio service is playing the current playlist, so make sure it
                        // doesn't point to the discarded list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, for example a missing or too old file, so the list is
                // rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Podcast39690_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        // audio service is playing the current playlist, so make sure it
                        // doesn't point to the discarded list
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops after an expansion, whether or not a list came back.
                stopRefreshAnimation();
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.Podcast39690.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here. valueOf throws IllegalArgumentException for
                // a status name that is not a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect: it stops the spinner.
                String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Cache-service broadcasts: status changes redraw rows, deletions of this podcast's items show
     * a toast, a reload of either cache file re-runs the reconcile task, and errors show their
     * message.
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
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (from != null && from.length() > 0 && playlist != null) {
                    playlist.indexOfUri(from);
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                String from = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this podcast's list.
                if (from != null && from.length() > 0 && playlist != null && playlist.indexOfUri(from) != -1) {
                    Toast.makeText(Podcast39690.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only the two cache files this activity uses trigger the reconcile task and a
                // redraw.
                if (filename != null
                        && (filename.equals("audio_cache.dat") || filename.equals("Podcast39690_cache.dat"))) {
                    startPlaylistCacheTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast39690.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Playback broadcasts are ignored unless the service is playing this list, so another
     * podcast's progress never moves this seek bar.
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
            }
            else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 and is applied to the seek bar and the
                // time label.
                if (seekBar != null) {
                    int seek = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(TimeFormatter.format(seek));
                }
            }
            else if (!"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"uk.dralarix.gospel.sermons.christian.podcasts.broadcast.TRACK_CHANGED".equals(action)
                    && "uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Errors replace the status line with the service's message.
                String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Reconciles each cached entry with the file on disk and with the service's current item, off
     * the main thread. onPostExecute redraws the list only when something changed.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        public PlaylistCacheTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // The service is copied to a local once, so a concurrent onStop nulling the field
            // cannot break the loop midway.
            AudioCacheService cacheService = Podcast39690.this.cacheService;
            boolean dataChanged = false;
            if (playlist != null && cacheService != null) {
                // When external storage is unavailable every cache file counts as missing, so
                // available entries are marked unavailable.
                boolean canUseCache = StorageUtils.isExternalStorageAvailable();
                boolean allowDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean currentItemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The placeholder item stands in when the service plays another list, so
                    // isSameAs matches nothing below.
                    AudioItem currentItem = currentItemIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String from = item.uri;
                            // The loop checks isCancelled on each pass, so onStop's cancel stops
                            // it between items.
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.isCached(from)) {
                                CacheItem cacheItem = cacheService.getItem(from);
                                // An entry marked available whose file has vanished is flagged
                                // unavailable.
                                if (cacheItem.available) {
                                    // double check that the file is still available
                                    if (!(canUseCache && cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setAvailable(from, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not available becomes available
                                    // again if its file exists. Otherwise it is reset to NONE,
                                    // which makes download offerable again.
                                    if (canUseCache && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(from, true);
                                    }
                                    else {
                                        cacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are started here when downloads are allowed. Live
                                // streams and non-downloadable items stay queued.
                                if (allowDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // download next file
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!currentItemIsPlaying || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is stale and becomes STOPPED.
                                    cacheService.setStatus(from, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (currentItemIsPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                    cacheService.setStatus(from, status);
                                    dataChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(from, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only file availability is checked. Playback marks are left
                    // alone.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String from = item.uri;
                            if (cacheService.isCached(from)) {
                                CacheItem cacheItem = cacheService.getItem(from);
                                if (cacheItem.available) {
                                    // Available with its file present means nothing changed, so
                                    // the loop moves to the next item without touching
                                    // dataChanged.
                                    if (canUseCache && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAvailable(from, false);
                                }
                                else {
                                    // Entries that are neither available nor DOWNLOADED have no
                                    // file to check.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canUseCache && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setAvailable(from, true);
                                    }
                                    else {
                                        cacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            // True when any entry was rewritten, which tells onPostExecute to redraw.
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a task that was not cancelled and actually changed data, while the
         * RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Boolean res) {
            if (!isCancelled() && res && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
