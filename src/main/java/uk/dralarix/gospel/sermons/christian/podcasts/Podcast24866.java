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

/**
 * The two service connections, the four broadcast receivers and CacheRefreshTask all read and
 * write the fields below. The playlist can arrive before or after either service binds, so each of
 * these paths tests the other fields for null rather than assuming an order.
 */
public class Podcast24866 extends AndromoActivity implements View.OnClickListener,
        EpisodeListeners.ItemClickListener,
        EpisodeListeners.ContextMenuListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterCacheListener {

    /**
     * Static, so every instance of this screen shares one gate; shouldShowAds asks it with the key
     * "none" each time ads are considered.
     */
    private static AndromoActivity.AdGate helper = new AndromoActivity.AdGate();

    /**
     * Static switch read only by onCreateItemContextMenu: while true, the download and
     * download-and-play entries may be offered for remote tracks that are not yet stored locally.
     */
    private static boolean downloadActionsEnabled = true;

    /**
     * Passed to AppUtils.getAppName when a share message has no track text, so the shared text
     * falls back to the app's name.
     */
    int appId = -1;
    /**
     * Kept separately from the title view so onSaveInstanceState can store it under "StatusText"
     * even when the view is not found, and onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * pendingType and pendingIndex hold a sound request (1 ringtone, 2 notification, 3 alarm) and
     * its row while a permission answer is awaited; -1 in either means nothing is pending. Every
     * path that finishes or abandons the request resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode streamMode = PlayMode.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next bind it can still refer to the last service even though audioServiceBound is
     * false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * One Toast is reused by setRepeatMode so rapid taps on the repeat control replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;
    private int unsetPositionA = -536870913;
    private int unsetPositionB = -536870913;

    /**
     * A Bound flag becomes true in onServiceConnected; its BindPending partner becomes true as
     * soon as bindService is called. onStart tests both so a second bind is not issued while the
     * first connection is still on its way, and onStop clears both after unbinding.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds only the most recently started refresh task; each place that starts one assigns a new
     * task here, and onStop cancels the one currently held.
     */
    private CacheRefreshTask expandTask;
    private LocalBroadcastManager localBroadcastManager;

    private boolean audioServiceBound = false;
    private boolean audioServiceBindPending = false;
    /**
     * These three switches gate context-menu groups 1, 2 and 3 in onContextItemSelected; while one
     * is false, choosing that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the per-row share entry (group 4) and lets it be handled; showShareAction
     * decides whether the toolbar share action stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Inflated fresh by getTrackInfoDialog and filled in onPrepareDialog for dialog 2;
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo and the trackInfo fields hold the content of the track-info dialog. They
     * are saved in onSaveInstanceState and restored in onCreate so a recreated activity can
     * rebuild the dialog with the same text and scroll offset.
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
     * The item whose details are being fetched. A non-null value means the progress dialog 3 is in
     * use; it is saved as a parcelable so onCreate can tell a fetch was under way.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running details fetch, stored before it starts so the progress dialog's cancel listener
     * and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Written from runnables posted after a live-stream fetch fails or is cancelled, and compared
     * by isNewHtml; when a stream's uri equals this value, dialog 3 skips the fetch and shows
     * basic details instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from PlaylistManager expansion rather than straight from
     * resource arrays. It decides whether onCreate loads or builds the list, whether onRestart
     * reloads or re-expands, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set and autoPlayTrack is -1, track 0 is played once both the playlist and the audio
     * service are present; updateList and onServiceConnected each clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is the toolbar refresh item, null while the menu has not been built or when
     * refresh is removed. refreshAnimating remembers a request to show refresh progress made
     * before the item existed, and needRefreshAction decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * The list on screen. PlaylistManagerReceiver replaces it, onServiceConnected may swap in the
     * service's own copy, and playTrack and onClick hand it to the audio service with setPlaylist.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int lastHeaderColor;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted here run on the main thread; the
     * details-fetch callbacks use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once by whichever of updateList or onServiceConnected first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection, the service is taken from the binder, then this screen's list is
        // reconciled with whatever list the service already holds.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service comes through a reference held by ServiceBinder; the null test below
            // covers a reference that yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                final Playlist current = audioService.getPlaylist();
                // If the service holds no list or an empty one, this screen's list becomes the
                // service's list. If it holds the same playlist, the service's copy is adopted
                // here and in the adapter so both show the object the service is advancing. A
                // different list is left playing untouched.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(current)) {
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        if (adapter instanceof PlaylistAdapter) {
                            ((PlaylistAdapter) adapter).setPlaylist(current);
                        }
                    }
                }
                // A fresh cache refresh runs so row states reflect what the newly bound service is
                // doing.
                expandTask = new CacheRefreshTask();
                if (expandTask != null) {
                    expandTask.execute();
                }
                // An explicit track from the intent wins over the generic pending flag. For
                // example, AutoPlayTrack 5 plays row 5 and clears both values, so rebinding later
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item's visibility depends on audioService, so the options
            // menu is rebuilt after binding.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old service object.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection, the shared cache is selected, this podcast's cache file is merged in, and
        // the adapter starts reading from the service.
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected before this podcast's own file is loaded and
            // merged; onStart repeats the same pair when the service is already bound.
            cacheService.selectCache("audio_cache.dat");
            cacheService.loadAndMerge("Podcast24866_cache.dat");
            if (audioService != null) {
                if (playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setActive(true);
                    }
                }
            }
            // Cast without a type check; updateList is the only place shown that sets an adapter,
            // and it sets a PlaylistAdapter.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setCache(cacheService);
            // Row states depend on the cache contents just merged, so a refresh task runs against
            // them.
            expandTask = new CacheRefreshTask();
            if (expandTask != null) {
                expandTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // The adapter is detached from the cache so rows stop reading from a disconnected
            // service.
            cacheServiceBound = false;
            cacheSnapshot = null;
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
            }
        }
    };

    /**
     * Each run toggles the time view. blinkVisible starts false, so the first run hides the view
     * and the second shows it, giving a blink when the runner is repeated.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service reports -1 when no position is known; the bar is then set to -1,
                    // which ProgressBar clamps to its minimum, and the time text is reset to 0:00.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself one second later only while the service is playing, so
                    // updates stop by themselves after a pause or stop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Podcast24866.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. Extras do not distinguish PendingIntents
     * and flag 0 reuses a matching one, so callers pass a fresh RequestCodes.next() value to keep
     * each track's play request separate.
     */
    static PendingIntent createPlayPendingIntent(final Context context,
                                                 final Playlist playlist,
                                                 final int index,
                                                 final String title,
                                                 final int requestCode) {
        return PendingIntent.getService(context,
                                        requestCode,
                                        createPlayIntent(context, playlist, index, title),
                                        0);
    }

    /**
     * Builds a PLAY intent for AudioService with the track index, player type 2, playlist id, the
     * manager's action prefix and an optional title. It also nests a PendingIntent for the
     * playlist manager's load of the saved playlist file, created with its own request code.
     */
    private static Intent createPlayIntent(final Context context,
                                           final Playlist playlist,
                                           final int index,
                                           final String title) {
        final Intent playIntent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", index);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_MANAGER_PREFIX", Podcast24866_PlaylistManager.getActionPrefix());
        // The title extra is added only when non-empty, so a blank title sends no extra at all.
        if (title != null && !title.isEmpty())
            playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TITLE", title);
        final Intent loadIntent = Podcast24866_PlaylistManager.createLoadIntent(context, "Podcast24866_playlist.json");
        playIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Collapses the refresh action view and clears the pending request, so a later
     * onCreateOptionsMenu does not restart the progress display.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * The intent carries only a file name; the list itself goes to the manager through the static
     * setCurrentPlaylist. That call must come before startService so the manager saves this list
     * and not an older one.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.action.SAVE", null, this, Podcast24866_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24866_playlist.json");
        Podcast24866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers translate pending type 3 to 4 before
     * reaching setAsSound.
     */
    private String soundTypeName(final int type) {
        final int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * True only when the primary external storage reports MEDIA_MOUNTED; a read-only mount gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) ? true : false;
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so this returns true; from M
     * on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having telephony. setAsSound uses it to refuse ringtones on devices
     * without a phone radio.
     */
    private boolean hasTelephony() {
        final TelephonyManager telman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telman != null) {
            if (telman.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis as the allowed age.
     * onCreate passes a day, or 0 when a dialog is being restored; onRestart passes a day when the
     * saved status is SAVED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.action.LOAD", null, this, Podcast24866_PlaylistManager.class);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24866_playlist.json");
        final String maxAgeKey = "uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.MAX_AGE_MILLISECS";
        intent.putExtra(maxAgeKey, maxAgeMillis);
        startService(intent);
    }

    /**
     * If the refresh item already exists its action view is expanded at once. Otherwise the
     * request is remembered in refreshAnimating, and onCreateOptionsMenu calls this again once the
     * item is found.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the separate
     * cancel listener covers back-press and outside touches.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list is the same
     * playlist; the prev/next buttons and AudioServiceReceiver use it to decide whether the
     * service or this screen acts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Callers copy the result into every playlist built or loaded here, alongside repeat mode OFF.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Builds the share text for one item: the title with artist, album and date in brackets where
     * present, then the uri, formatted into the listening_to string. For example, title "T",
     * artist "A", album "B" and no date give "T (A, B) u" for uri u.
     */
    private String buildTrackLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;
                // The bracket is opened only if at least one of artist, album or date is present,
                // and each part after the first is preceded by ", ".
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        // The date string is parsed by DateParser and shown as an abbreviated date
                        // without time, in the device's locale.
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                                                     DateUtils.FORMAT_ABBREV_ALL |
                                                                     DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasAlbum) {
                        title += album;
                        if (hasDate)
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                                                     DateUtils.FORMAT_ABBREV_ALL |
                                                                     DateUtils.FORMAT_SHOW_DATE);
                    } else {
                        if (hasDate)
                            title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
                                                              DateUtils.FORMAT_ABBREV_ALL |
                                                              DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                label = title.length() > 0 ? title + " " + item.uri : item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    label = item.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Runs on a background thread and returns a Boolean telling whether any cache entry changed;
     * onPostExecute then redraws the list. It reads the playlist, audioService and cacheService
     * fields of the activity while it runs.
     */
    final class CacheRefreshTask extends AsyncTask {

        public CacheRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] paramVarArgs) {
            // A local copy, so onStop setting the field to null during the loop does not affect
            // this run.
            AudioCacheService cacheService = Podcast24866.this.cacheService;
            boolean rc = false;
            if (playlist != null && cacheService != null) {
                // Storage and download permission are read once per run and applied to every
                // track.
                final boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
                final boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, a placeholder item is compared instead;
                    // isCurrentTrack only counts below together with playingThisPlaylist.
                    final AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfTracks = playlist.size();
                    for (int i = 0; i < numberOfTracks; i++) {
                        // Checked before each track, so cancelling from onStop ends the scan at
                        // the next item.
                        if (isCancelled()) break;
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);
                                // An entry marked available loses that mark if storage is not
                                // available, it has no file name, or its file is gone.
                                if (cacheItem.available) {
                                    if (!storageAvailable || cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() < 1 ||
                                            !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setAvailable(trackUri, false);
                                        rc = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setAvailable(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                    rc = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries start downloading while automatic download is
                                // allowed, but only for downloadable items that are not live
                                // streams.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.startDownload(item.uri, false);
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
                                        rc = true;
                                    }
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // entry as it is.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheStatus newStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                    cacheService.setStatus(trackUri, newStatus);
                                    rc = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
                                    rc = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only availability is reconciled. The continue
                    // statements skip rc for entries that need no change; for example, an
                    // available entry whose file exists is left alone, while one whose file is
                    // gone is marked unavailable and sets rc.
                    final int numberOfTracks = playlist.size();
                    for (int i = 0; i < numberOfTracks; i++) {
                        if (isCancelled()) break;
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            if (cacheService.isCached(trackUri)) {
                                CacheItem cacheItem = cacheService.getItem(trackUri);
                                if (cacheItem.available) {
                                    if (!storageAvailable || cacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() < 1 ||
                                            !new File(cacheService.getFilePath(cacheItem.fileName)).exists())
                                        cacheService.setAvailable(trackUri, false);
                                    else
                                        continue;
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        cacheService.setAvailable(trackUri, true);
                                    } else {
                                        cacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                rc = true;
                            }
                        }
                    }
                }
            }
            return rc;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            // The result is the Boolean returned by doInBackground; false means no entry changed
            // and no redraw is needed.
            final Boolean changed = (Boolean) paramObject;
            if (!isCancelled() && changed.booleanValue()) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results: LOADED and EXPANDED install the new list, NOT_LOADED falls
     * back to expanding, and ERROR may end the refresh display.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the old playlist; a service with no list at all also counts as playing this one.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode OFF and the shuffle mode from getShuffleMode are applied to every
                // loaded list, replacing whatever the stored list carried.
                final Playlist.RepeatMode idealRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode idealShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast24866_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = idealRepeatMode;
                    playlist.shuffleMode = idealShuffleMode;
                    // handOverToService compares the service's list with the playlist field, which
                    // now holds the loaded list, so an earlier copy of this list in the service
                    // has its current track carried over.
                    handOverToService(playlist);
                    updateList();
                    // A loaded list is saved back at once; the EXPANDED branch below does not
                    // save, because refreshPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so a fresh expansion from the resource arrays is
                // requested.
                refreshPlaylist();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode idealRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode idealShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast24866_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = idealRepeatMode;
                    playlist.shuffleMode = idealShuffleMode;
                    handOverToService(playlist);
                    updateList();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The refresh display ends once an expansion arrives, even if the manager's
                // current playlist turned out to be null.
                stopRefreshing();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name not in the enum. Only ERROR_EXPANDING ends
                // the refresh display.
                final String statusName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    // Passes a freshly loaded playlist to the audio service when the service is playing the same list.
    private void handOverToService(final Playlist loadedPlaylist) {
        // With no service or no loaded list nothing happens. When the service holds no list, the
        // loaded list is handed over directly. A list that the service holds for a different
        // playlist stops the hand-over early, so that list keeps playing.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // The service's index is kept only if the loaded list has the service's
                    // current item at the same place. Otherwise the item is looked up by equality
                    // and then by uri. For example, if index 3 was current and a new episode was
                    // added at the top, item 3 differs, indexOf finds 4, and index 4 is selected.
                    int selection = currentPlaylist.getCurrentIndex();
                    if (selection == -1 ||
                            !AudioItem.areSame(loadedPlaylist.getItem(selection), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selection = loadedPlaylist.indexOf(currentItem);
                            if (selection == -1)
                                selection = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            selection = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the loaded list's own
                    // selection unchanged.
                    if (loadedPlaylist.isValidIndex(selection)) {
                        loadedPlaylist.setCurrentIndex(selection);
                    }
                }
                // The playback state is copied so the loaded list reports the service's actual
                // state to the adapter and the context menu.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Turns cache-service broadcasts into row redraws, toasts and refresh runs for this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Any download status change redraws every row, because rows show cache state.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String caller = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                if (caller != null && caller.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(caller);
                    }
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.DELETED".equals(action)) {
                final String caller = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI");
                // A deletion toast is shown only when the deleted uri belongs to this playlist;
                // other podcasts' deletions pass silently.
                if (caller != null && caller.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(caller) != -1)
                        Toast.makeText(Podcast24866.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FILENAME");
                // Only loads of the shared cache file or this podcast's own cache file matter
                // here; they start a new reconciliation and redraw the rows.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24866_cache.dat"))) {
                    expandTask = new CacheRefreshTask();
                    if (expandTask != null)
                        expandTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors show the service's message as a long toast; an empty or missing
                // message shows nothing.
                final String errorMsg = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (errorMsg != null && errorMsg.length() > 0)
                    Toast.makeText(Podcast24866.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The text is stored even if the view cannot be found, so it can still be saved and restored.
     * The view is looked up lazily and cached; playTrack and onStop reset the cache so the next
     * call finds the view again.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looks the view up once and caches it; a layout without time_current makes this a no-op.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Selects the row in the playlist, then starts the service's play action for it and binds if
     * needed. Nothing plays without a bound audio service or an adapter item at that position;
     * only the selection changes.
     */
    private void playTrack(final int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            final Intent intent;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                // The play action and service class come from the bound service, and the intent
                // names the track by index in the list just handed over.
                intent = new Intent(audioService.getPlayAction(), null, Podcast24866.this, audioService.getClass());
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", position);
                // A saved progress of 0 or more is sent as SEEK_TO, so a partly heard episode
                // resumes where it stopped; a negative value means none is saved.
                if (cacheService != null) {
                    final int progress = cacheService.getProgress(item.uri);
                    if (progress >= 0)
                        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_TO", progress);
                }
                // Starting the service as well as binding keeps playback going after onStop
                // unbinds.
                startService(intent);
                titleView = null;
                if (!audioServiceBound) {
                    audioServiceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * False for null, and false when the value equals the last string stored after a failed or
     * cancelled stream fetch.
     */
    private boolean isNewHtml(final String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service and to the playlist, stores its name under REPEAT_MODE with
     * a synchronous commit, and shows text as a toast when text is non-empty. Options-menu callers
     * pass null, so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        final SharedPreferences prefs = getSharedPreferences("uk.dralarix.gospel.sermons.christian.podcasts.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }
        if (text != null && text.length() > 0) {
            final String statusText = text;
            if (statusText != null && statusText.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(Podcast24866.this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Dialog 2. Each creation inflates a new view and stores it in trackInfoView for
     * onPrepareDialog to fill. OK and cancel both clear showingTrackInfo so saved state no longer
     * reports the dialog as open.
     */
    private Dialog getTrackInfoDialog() {
        final LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
    }

    /**
     * Dialog 3, an indeterminate spinner. Cancelling it stops the running fetch, clears the
     * pending item and removes the dialog, but only if a task is still recorded.
     */
    private Dialog getGettingMetadataDialog() {
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    gettingTrackInfo = null;
                    removeDialog(3);
                }
            }
        });
        return dlg;
    }

    /**
     * May be called from a fetch task's callback, so the task fields are cleared at once and all
     * view work is posted to the main-thread handler. There, dialog 3 is replaced by dialog 2
     * filled from the item and, for streams, the server status.
     */
    private void prepareTrackInfo(final AudioItem trackInfo,
                                  final TrackInfo2 shoutcastInfo) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null)
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 removeDialog(3);
                                 String shoutcast = "";
                                 // Any non-empty TrackInfo2 adds the stream description to the
                                 // title and builds a status block of online state, listeners,
                                 // peak, max and bitrate, one per line.
                                 if (shoutcastInfo != null && shoutcastInfo != TrackInfo2.empty()) {
                                     final String lf = System.getProperty("line.separator");
                                     String title = trackInfo.title;
                                     // A song title reported by the stream is appended after two
                                     // line breaks; an empty one leaves the item title alone.
                                     if (shoutcastInfo.getSongTitle().length() > 0) {
                                         title += lf + lf + shoutcastInfo.getSongTitle();
                                     }
                                     trackInfoTitle = title;
                                     // online is an int, with any non-zero value shown as online.
                                     String broadcastStatus = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                                                                                                         : R.string.metadata_status_offline);
                                     shoutcast = broadcastStatus + lf;
                                     String listeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                                                  shoutcastInfo.uniqueListeners);
                                     shoutcast += listeners + lf;
                                     String peak = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                                     shoutcast += peak + lf;
                                     String max = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                                     shoutcast += max + lf;
                                     String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                                     shoutcast += bitrate;
                                 } else {
                                     trackInfoTitle = trackInfo.title;
                                 }
                                 // Artist, album and year are emptied so onPrepareDialog hides
                                 // those sections, and the scroll offset is reset so the
                                 // description opens at the top.
                                 trackInfoShoutcast = shoutcast;
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = trackInfo.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 final String checkHtml = trackInfo.uri;
                                 isNewHtml(checkHtml);
                             }
                         }
            );
    }

    /**
     * Creates the adapter on first use, otherwise hands the current playlist and cache to the
     * existing one, then restores the saved scroll. It also performs any pending auto-play once
     * both the playlist and the service exist. Without a RecyclerView it does nothing.
     */
    private void updateList() {
        if (recyclerView == null)
            return;
        final RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, cacheService,
                                                        R.layout.podcast_list_row_podcast24866));
        } else if (oldAdapter instanceof PlaylistAdapter) {
            final PlaylistAdapter palma = (PlaylistAdapter) oldAdapter;
            palma.setPlaylist(playlist);
            if (cacheService != null)
                palma.setCache(cacheService);
        }
        restoreScrollPosition();
        // Auto-play fires only if the service is stopped, or paused on another list, so returning
        // to this screen while an episode plays does not restart it. The pending values are
        // cleared whether or not playback starts.
        if (playlist != null && audioService != null) {
            boolean playingThisPlaylist;
            if (autoPlayTrack >= 0) {
                final Playlist serviceList = audioService.getPlaylist();
                playingThisPlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final Playlist serviceList = audioService.getPlaylist();
                playingThisPlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row stored under "listIndex" in this activity's preferences, or to row 0 when
     * none is stored.
     */
    private void restoreScrollPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
     * playback state name and current index. Called from onPause and before a refresh so the list
     * can scroll back afterwards.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int savedIndex = listIndex;
            if (savedIndex == RecyclerView.NO_POSITION)
                savedIndex = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", savedIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays a different list, so another podcast's
     * progress never moves this screen's seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist)
                return;
            // A state change only redraws the rows; the state and player type extras are read
            // without further use.
            if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.STATE");
                final int playerType = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need an existing seek bar; the time view is found lazily and
                // shown in the format TimeFormatter gives.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null)
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.format(position));
                }
            } else if ("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.ERROR".equals(action)) {
                // Playback errors replace the title text through setStatusText, so they are also
                // kept for saved state.
                final String message = intent.getStringExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.ERROR_MESSAGE");
                if (message != null)
                    setStatusText(message);
            }
        }
    }

    /**
     * Handles the transport controls. Play, pause and stop need a bound service. Prev and next go
     * to the service when it plays this list; otherwise they only move this list's selection and
     * redraw, or show an error toast when there is no list.
     */
    @Override
    public void onClick(final View view) {
        if (view == null)
            return;
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and starts at the playlist's current index, or
            // at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = 0;
                if (playlist != null)
                    startIndex = playlist.getCurrentIndex();
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.TRACK_INDEX", startIndex);
                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE", 2);
                startService(intent);

                Analytics.logEvent("Podcast", "Play", "Podcast24866");
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
        } else if (id == R.id.indicator_repeat) {
            // The repeat control cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
            // from OFF when there is no playlist, and toasts the new mode.
            Playlist.RepeatMode newRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newRepeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the episode screen for the tapped row. The intent carries only the index, so the
     * playlist is passed through the static setCurrentPlaylist, and the launch may first wait for
     * an interstitial ad. Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0)
            return;
        final Intent intent = new Intent(this, Podcast24866_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast24866_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * -1 means no header colour, so lastHeaderColor keeps the last one.
     */
    @Override
    protected final void applyThemeColors(final int headerColor, final int accentColor) {
        if (headerColor != -1)
            lastHeaderColor = headerColor;
    }

    /**
     * Builds the row menu. The item id is the row index and the group id is the action: 11
     * download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop,
     * 18 rewind, 19 delete, 4 share. onContextItemSelected decodes these two numbers.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null) {
                // True only when the service plays this list and this row is its current index.
                final boolean isCurrentTrack = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                // Remote downloadable items with no local copy get download and stream actions;
                // local files, non-downloadable items and items already stored get plain play
                // controls instead.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.hasLocalFile(item.uri)) {
                    if (downloadActionsEnabled) {
                        final String uri = item.uri;
                        boolean canDownload = cacheService != null;
                        if (canDownload) {
                            final CacheItem.CacheStatus status = cacheService.getStatus(uri);
                            // Download is offered unless the entry is queued, downloading,
                            // downloaded or playing. Download-and-play is also hidden while the
                            // entry streams; for example, a streaming row shows only the download
                            // entry.
                            canDownload = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    final String uri = item.uri;
                    boolean canCancel = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancel)
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    final String itemUri = item.uri;
                    boolean canStream = cacheService != null;
                    if (canStream) {
                        final CacheItem.CacheStatus status = cacheService.getStatus(itemUri);
                        // Stream is offered unless the entry is streaming, downloading, downloaded
                        // or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    // For the current track, stop is offered while playing or paused, and rewind
                    // while the position is past 0; other rows offer rewind when the cache holds
                    // saved progress.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (isCurrentTrack) {
                        // This branch reads the playlist's recorded playback state rather than
                        // asking the service; for example, a Preparing track offers play, pause
                        // and stop.
                        final AudioService.PlaybackState state = playlist.playbackState;
                        if (state != AudioService.PlaybackState.Playing) {
                            menu.add(15, index, 0, R.string.audio_context_menu_play);
                        }
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                        if (cacheService.getProgress(item.uri) > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only when the cache has a local file for the item.
                    if (item != null && cacheService.hasLocalFile(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added for every valid row while enabled, including rows with no cache
            // service.
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean isHomeActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final String[] getActivityClasses() {
        // The list of activity classes comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Podcast";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Podcast24866_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad gate decides per call, with this screen passing the key "none".
        return helper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // The parent loads its ads first, then a banner goes into the content ad area.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now held and a request is pending, it
     * continues to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    requestStoragePermission(pendingType, pendingIndex);
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the row index and the group id carries the action, as set up in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the parent; every known
     * group reports the item handled, even when its conditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            boolean cacheAllowed;
            boolean playlistNeedSave = true;
            switch (groupId) {
                case 1:
                    // Setting a sound first needs the write-settings grant, then storage
                    // permission; each step stores the pending type and row so the answer can
                    // resume the request.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Share text comes from buildTrackLabel, with the app name as fallback
                        // text; a missing item or playlist shows an error toast and starts
                        // nothing.
                        int error2Star = -1;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String message = buildTrackLabel(selectedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                error2Star = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Podcast24866.this, error2Star, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            error2Star = R.string.error_no_playlist;
                            Toast.makeText(Podcast24866.this, error2Star, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        // Showing dialog 3 triggers onPrepareDialog, which starts the details
                        // fetch for gettingTrackInfo.
                        if (selectedItem != null) {
                            gettingTrackInfo = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each download-and-play gets a new request code so its play
                            // PendingIntent is not merged with an earlier one. The request goes
                            // straight to the bound cache service, or is started as a DOWNLOAD
                            // intent with autoplay extras when none is bound.
                            final int playRequestCode = RequestCodes.next();
                            final PendingIntent playPendingIntent =
                                    createPlayPendingIntent(this, playlist, index, selectedItem.title, playRequestCode);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownloadWithAutoplay(selectedItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent serviceIntent =
                                            new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                       AudioCacheService.class);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(serviceIntent);
                                }

                                Analytics.logEvent("Podcast", "Play", "Podcast24866");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested by intent
                            // with autoplay off; otherwise the service is called directly. Live
                            // streams and non-downloadable items are skipped.
                            if (cacheService == null) {
                                final Intent intent =
                                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                   AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(selectedItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    // Stream and play both go through playTrack; whether the track is streamed or
                    // played from storage is left to the services.
                    playTrack(index);

                    Analytics.logEvent("Podcast", "Play", "Podcast24866");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the service's current track in
                        // this list; otherwise the selection is ignored.
                        cacheAllowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (cacheAllowed) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        cacheAllowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (cacheAllowed) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Rewind on the current track seeks the player to 0 and clears saved
                        // progress. On other rows it only clears saved progress. With no cache
                        // service there is nothing to reset, so no redraw happens.
                        cacheAllowed = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (cacheAllowed) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        } else {
                            playlistNeedSave = false;
                        }
                        if (playlistNeedSave) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Deletion goes straight to the bound cache service, or is sent as a
                            // DELETE intent when none is bound; a DELETED broadcast then shows the
                            // toast.
                            if (cacheService == null) {
                                final Intent intent =
                                        new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, and chooses how to obtain the playlist.
     * The services are bound later in onStart, so playlist broadcasts and service connections may
     * arrive in either order.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int dlg = 0;
        Intent intent = null;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast24866_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved gettingTrackInfo means a details fetch was in progress; dlg is then 3 and
            // affects the playlist load's age limit below.
            dlg = gettingTrackInfo != null ? 3 : 0;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            String text = "TrackInfoScrollY";
            trackInfoScrollY = savedInstanceState.getInt(text, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setStatusText(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            dlg = 0;
        intent = getIntent();
        if (intent != null) {
            // A row index from the launching intent is played automatically once the list and the
            // service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already working, an expandable list is loaded from its saved
        // file, allowing a day's age unless a dialog is being restored, in which case 0 is passed.
        // A non-expandable list is built at once from the resource arrays and shown.
        if (!Podcast24866_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Podcast24866_track_types,
                                          R.array.Podcast24866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && dlg == 0 ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Podcast24866/podcast_playlist_407387_214224_24866";
                final Playlist.PlaylistExpander resList = builder.fromResources(this,
                                                                  R.array.Podcast24866_track_files,
                                                                  R.array.Podcast24866_track_titles,
                                                                  R.array.Podcast24866_track_descriptions,
                                                                  R.array.Podcast24866_track_types);
                resList.source = Playlist.PlaylistSource.MANUAL;
                resList.shuffleMode = getShuffleMode();
                resList.repeatMode = Playlist.RepeatMode.OFF;
                resList.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866_Episode";
                playlist = resList.build();
                updateList();
            }
        } else {
            // The manager is already loading or expanding, so no new request is made; its result
            // arrives through the playlist receiver. On a fresh start expandability is recomputed,
            // and refresh progress shows while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24866_track_types,
                        R.array.Podcast24866_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast24866_PlaylistManager.isExpanding(this))
                startRefreshing();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress spinner shown while details are
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                return getTrackInfoDialog();
            case 3:
                return getGettingMetadataDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action, when enabled, is forced into the toolbar with its icon. The refresh item
     * is kept only when needed, and a refresh request made before the menu existed is replayed now
     * that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any details fetch so its callbacks do not post into a destroyed screen, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu; anything not handled here goes to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // Goes to the episode screen only when the service plays this list and a track is
                // selected; otherwise a no-current-track toast is shown.
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int selection = playlist.getCurrentIndex();
                    if (playingThisPlaylist && selection != -1) {
                        intent = new Intent(this, Podcast24866_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", selection);
                        Podcast24866_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh so updateList can return to it
                // when the expanded list arrives.
                saveScrollState();
                refreshPlaylist();

                Analytics.logEvent("Podcast", "Refresh", "Podcast24866");

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on: {
                break;
            }
            case R.id.shuffle_mode_off: {
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.share: {
                String message = "";
                // With an active service, its now-playing text (unless it is the no-track text)
                // plus the current item's uri are shared. Otherwise the label of this list's
                // selected item is shared, with the app name as fallback.
                if (audioService != null && audioService.isActive()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, text);
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null) {
                        if (message.length() > 0) message += " ";
                        message += selectedItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                        message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position and current track each time the screen leaves the foreground.
        super.onPause();
        saveScrollState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields or, for dialog 3, starts the details fetch for
     * gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Each section's heading, divider and text are shown only when its field is non-empty,
            // and hidden with GONE otherwise so no blank block remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    tv.setText(titleText);
                }
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewDivider = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDivider != null) viewDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDivider != null) viewDivider.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewDivider = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDivider != null) viewDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDivider != null) viewDivider.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewDivider = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDivider != null) viewDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDivider != null) viewDivider.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDivider != null) viewDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDivider != null) viewDivider.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewDivider = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) viewHeading.setVisibility(View.VISIBLE);
                    if (viewDivider != null) viewDivider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text has been laid out.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewHeading != null) viewHeading.setVisibility(View.GONE);
                    if (viewDivider != null) viewDivider.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams query the stream server with ShoutcastInfoTask unless this uri
                // matches the last failed response, in which case only the basic details are
                // shown.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        final TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                prepareTrackInfo(item, trackInfo);
                            }

                            public void onTrackInfoError(final Object metadata, final String html, final String errorMessage) {
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         removeDialog(3);
                                                         if (errorMessage != null && errorMessage.length() > 0) {
                                                             Toast.makeText(Podcast24866.this, errorMessage, Toast.LENGTH_LONG).show();
                                                         }
                                                         // A failed or cancelled stream fetch records its
                                                         // response string so the same stream is not queried
                                                         // again on the next request.
                                                         if (html != null)
                                                             lastBadHtml = html;
                                                     }
                                                 }
                                    );
                            }

                            public void onTrackInfoCancelled(final Object metadata, final String html) {
                                metadataTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         removeDialog(3);
                                                         if (html != null)
                                                             lastBadHtml = html;
                                                     }
                                                 }
                                    );
                            }
                        };
                        // The task is stored before it starts so cancelling the spinner can reach
                        // it.
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        prepareTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // For non-stream items a failed fetch still opens dialog 2 with the basic
                    // details, through prepareTrackInfo with an empty TrackInfo2.
                    gettingTrackInfo = item;
                    final TrackInfoTask.Listener receiver = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                            prepareTrackInfo(item, trackInfo);
                        }

                        public void onTrackInfoError(final Object metadata, final String html, final String errorMessage) {
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     removeDialog(3);
                                                     prepareTrackInfo(item, TrackInfo2.empty());
                                                 }
                                             }
                                );
                        }

                        public void onTrackInfoCancelled(final Object metadata, final String html) {
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    };
                    // Packaged assets are read through an asset file descriptor; other items are
                    // fetched by uri with RemoteInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(receiver);
                        metadataTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example, folder "f" and uri "a.mp3" open "f/a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                                 @Override
                                                 public void run() {
                                                     removeDialog(3);
                                                     prepareTrackInfo(item, TrackInfo2.empty());
                                                 }
                                             }
                                    );
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(receiver);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the spinner is removed through the handler rather than
                // left on screen.
                handler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     removeDialog(3);
                                 }
                             }
                    );
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Goto-current-track is visible only while the service plays this list and a track is
        // selected, matching the check in onOptionsItemSelected.
        MenuItem gotoCurrentReleaseItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentReleaseItem != null) {
            boolean playingThisPlaylist = false;
            int selection = -1;
            if (playlist != null && audioService != null) {
                playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                selection = playlist.getCurrentIndex();
            }
            gotoCurrentReleaseItem.setVisible(playingThisPlaylist && selection != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code equals the pending type, and type 3 (alarm) becomes sound type 4. The
        // pending request is cleared afterwards whatever the answer, including for codes handled
        // by the parent.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, returning to the screen resets the ad loader and re-reads the
        // manager's status: an EXPANDED list is expanded again, a SAVED one is reloaded with a
        // day's age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus loadStatus = Podcast24866_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (loadStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the details-fetch item, the last failed stream response, the dialog content and
        // the refresh state that onCreate reads back. The dialog's scroll offset is captured from
        // the live view only while the dialog shows.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
    public void onStart() {
        // Binds both services if not already bound and registers the local receivers. Each
        // receiver is registered only while its field is null, matching onStop, which unregisters
        // it and sets the field back to null.
        super.onStart();
        streamMode = PodcastPreferences.getPlayMode(this);
        // The audio service is only bound here, not started, with player type 2 in the intent;
        // playTrack and the play button start it.
        if (!audioServiceBound && !audioServiceBindPending) {
            audioServiceBindPending = true;
            final Intent startIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.audio.action.START", null,
                               this, AudioService.class);
            final int playerType = 2;
            final String key = "uk.dralarix.gospel.sermons.christian.podcasts.extra.PLAYER_TYPE";
            startIntent.putExtra(key, playerType);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound with BIND_IMPORTANT. When it is already
        // bound, the shared cache is reselected and this podcast's file merged again, as in
        // onServiceConnected.
        if (!cacheServiceBound && !cacheServiceBindPending) {
            cacheServiceBindPending = true;
            final Intent startIntent =
                    new Intent("uk.dralarix.gospel.sermons.christian.podcasts.AudioCache.action.START", null,
                               getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            final int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(startIntent, cacheServiceConnection, flags);
        } else {
            if (cacheServiceBound && cacheService != null) {
                cacheService.selectCache("audio_cache.dat");
                cacheService.loadAndMerge("Podcast24866_cache.dat");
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
            if (cacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.broadcast.STATE_CHANGED");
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
            final IntentFilter ringtoneFilter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        // Playlist manager results are received only between onStart and onStop, so a load
        // finishing while the screen is stopped is not delivered; onRestart checks the manager's
        // status for that case.
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, so a save
        // does not overlap a running manager job.
        if (playlistExpandable &&
            !Podcast24866_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindPending = false;
        }
        // The adapter is detached from the cache before the cache is saved and unbound, so rows do
        // not read from a service that is going away.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof PlaylistAdapter)
            ((PlaylistAdapter) adapter).setCache((CacheSnapshot) null);
        // The save request gets the service reference before it is cleared below; with no bound
        // service, null is passed.
        AudioCacheService.requestSaveCache(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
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
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookups find the views again, and any refresh
        // progress is stopped.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Records the request, then either asks for storage permission (showing a rationale first when
     * the platform advises it) or, if permission is already held, sets the sound at once. The
     * permission request code is the pending type, so onRequestPermissionsResult can resume the
     * request.
     */
    private void requestStoragePermission(final int permissionType, final int index) {
        this.pendingType = permissionType;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast24866.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
            }
            return;
        }
        // Pending type 3 (alarm) is passed on as sound type 4, the value soundTypeName and
        // SetRingtoneService receive; 1 and 2 pass unchanged.
        switch (pendingType) {
            case 1:
                setAsSound(pendingIndex, 1);
                break;
            case 2:
                setAsSound(pendingIndex, 2);
                break;
            case 3:
                setAsSound(pendingIndex, 4);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings page for this package with request
     * code 50. The pending request survives until onActivityResult resumes or drops it; cancel and
     * negative clear it at once.
     */
    private void requestWriteSettingsPermission(final int permissionType, final int index) {
        this.pendingType = permissionType;
        this.pendingIndex = index;
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:uk.dralarix.gospel.sermons.christian.podcasts"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone radio. Each failure shows its own toast; otherwise the item, playlist
     * folder and sound type go to SetRingtoneService.
     */
    private void setAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else {
                        if (!hasTelephony() && (soundType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save the result. A base
     * playlist carrying path, source, modes and item class is set as current before the service
     * starts, and progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void refreshPlaylist() {
        final Context context = getApplicationContext();
        final Intent intent =
                new Intent("uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866.PlaylistManager.action.EXPAND", null, context, Podcast24866_PlaylistManager.class);
        // The builder fields repeat those set in onCreate's direct build, so expanded and directly
        // built lists share path, source, shuffle, repeat and item class.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Podcast24866/podcast_playlist_407387_214224_24866";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemClassName = "uk.dralarix.gospel.sermons.christian.podcasts.Podcast24866_Episode";
        Podcast24866_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24866_track_files);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24866_track_titles);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24866_track_descriptions);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24866_track_types);
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.FILENAME", "Podcast24866_playlist.json");
        intent.putExtra("uk.dralarix.gospel.sermons.christian.podcasts.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

}
